/*
 * Runs the launcher end to end under Robolectric with native graphics. The service stub and launch
 * intent come from ServiceHarness; the activity is built and the main looper is settled for 3
 * seconds. Then the visible text and every request the stub received are printed, and the decor
 * view is drawn into target/start.png. settle is also what SetupJobsTest uses to wait for
 * background work after each click.
 */
package com.obtebex.zerohour.license;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtebex.zerohour.stub.LicenseServiceStub;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README: mvn -B test -Pstart), not a test: brings up the service stand-in,
 * starts the launcher through its launcher intent, lets the start threads finish, prints the
 * screen's text and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {
	@Test
	public void start() throws Exception {
		LicenseServiceStub service = ServiceHarness.start();
		Intent launch = ServiceHarness.launchIntent();
		LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class, launch).setup().get();
		settle(3000);
		View root = activity.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collectText(root, text);
		System.out.println("=== screen ===\n" + text + "=== requests ===");
		for (LicenseServiceStub.Request request : service.requests) System.out.println(request);
		// The bitmap takes the decor view's laid-out size, which is why it is drawn only after
		// settling.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		// Stopping also clears zf.api.base, so later tests in the same JVM get the code's default
		// base.
		ServiceHarness.stop(service);
	}

	/** Runs the main looper while the start threads post back to it. */
	static void settle(long millis) throws InterruptedException {
		// Idles the looper every 50 ms until the deadline, then once more so that messages posted
		// during the last sleep also run; settle(300) gives about six rounds.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void collectText(View view, StringBuilder out) {
		// An invisible view is skipped together with its whole subtree. Visible TextViews add
		// their non-empty text plus a newline, in depth-first order.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) out.append(text).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
		}
	}
}
