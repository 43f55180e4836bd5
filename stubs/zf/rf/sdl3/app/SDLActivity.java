/*
 * Stand-in for the SDL engine host (zf.rf.sdl3.app.SDLActivity) that ReforgedActivity extends. The
 * real host and its native libraries are not part of this project; this plain Activity loads no
 * native code. loadLibraries only records the library names it is given, and onCreate runs it the
 * way the host does: a failure marks the libraries broken, otherwise a plain view names the
 * libraries and arguments.
 */
package zf.rf.sdl3.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SDLActivity extends Activity {
    /** Set when loadLibraries failed; the native side is then never used. */
    public static boolean mBrokenLibraries = true;
    /** Set once onCreate has finished with the libraries loaded. */
    protected static boolean mActivityCreated;

    private final List<String> loaded = new ArrayList<String>();

    /** The library names, without "lib" and ".so", in load order. */
    protected String[] getLibraries() {
        return new String[0];
    }

    /** Records each library as loaded; nothing native is loaded here. */
    public void loadLibraries() {
        for (String name : getLibraries()) {
            loaded.add("lib" + name + ".so");
        }
    }

    /** The command-line arguments handed to the native main. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = true;
        String error = null;
        try {
            loadLibraries();
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError | Exception e) {
            error = String.valueOf(e);
        }
        TextView view = new TextView(this);
        if (mBrokenLibraries) {
            view.setText("SDL stand-in: the libraries did not load: " + error);
        } else {
            view.setText("SDL stand-in: libraries " + loaded + ", arguments "
                    + Arrays.toString(getArguments()));
            mActivityCreated = true;
        }
        setContentView(view);
    }
}
