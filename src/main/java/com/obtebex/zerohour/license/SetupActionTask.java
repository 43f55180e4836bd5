/*
 * Performs one setup step on an activity, selected by mode, by calling activity methods by name
 * through Skin.invokeHidden. Mode 0 delivers the path as a result intent to onActivityResult. Mode
 * 1 saves the path to preferences and then calls onSelectBaseGeneralsFolder. Any other mode treats
 * the path as the name of a no-argument method to call.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.content.Intent;

public final class SetupActionTask implements Runnable {
    public final byte mode;
    public final String path;
    public final Activity context;

    public SetupActionTask(Activity activity, String path) {
        this.mode = 0;
        this.path = path;
        this.context = activity;
    }

    /**
     * Mode 0 and mode 1 are fixed steps; with any other value, targetPath must be a method name
     * rather than a folder.
     */
    public SetupActionTask(Activity activity, String targetPath, byte mode) {
        this.mode = mode;
        this.context = activity;
        this.path = targetPath;
    }

    @Override
    public final void run() {
        byte currentMode = this.mode;
        String currentPath = this.path;
        Activity currentContext = this.context;
        switch (currentMode) {
            case 0:
                Intent resultIntent = new Intent();
                resultIntent.putExtra("selected_path", currentPath);
                // Replays onActivityResult with request 1003 and RESULT_OK.
                Skin.invokeHidden(currentContext, "onActivityResult",
                        new Class[] {Integer.TYPE, Integer.TYPE, Intent.class},
                        new Object[] {1003, Activity.RESULT_OK, resultIntent});
                break;
            case 1:
                String cleanPath = currentPath;
                if (currentPath != null) {
                    // Strips every trailing slash: "/sdcard/Games//" becomes "/sdcard/Games", and
                    // "/" becomes an empty string.
                    cleanPath = currentPath.replaceFirst("/+$", "");
                }
                // A null path is stored as an empty string. Mode 0 is private mode, and apply
                // writes to disk asynchronously after updating the in-memory preferences.
                currentContext.getSharedPreferences("generalszh_setup", 0).edit().putString("zf_raptor_pick_from", cleanPath != null ? cleanPath : "").apply();
                Skin.invokeHidden(currentContext, "onSelectBaseGeneralsFolder", new Class[0]);
                break;
            default:
                // The path field is used as the method name here, and the method is called with no
                // arguments.
                Skin.invokeHidden(currentContext, currentPath, new Class[0]);
                break;
        }
    }
}
