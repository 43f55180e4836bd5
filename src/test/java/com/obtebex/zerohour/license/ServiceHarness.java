package com.obtebex.zerohour.license;

import android.app.Application;
import android.content.Intent;

import com.obtebex.zerohour.stub.LicenseServiceStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Test side: starts the service stand-in (stubs/), points the code's API base at it through the
 * "zf.api.base" system property and makes HttpsURLConnection trust its self-signed key.
 */
public final class ServiceHarness {
	/** The build the code carries; as "latest" it offers no update. */
	public static final long BUILD = 202611061601L;

	private ServiceHarness() {
	}

	/** No update, no APK, no news. */
	public static LicenseServiceStub start() throws Exception {
		return start(BUILD, 0L, null, "{\"items\":[]}", Collections.<String, File>emptyMap());
	}

	public static LicenseServiceStub start(long latest, long min, File apk, String promoJson,
			Map<String, File> files) throws Exception {
		LicenseServiceStub service = new LicenseServiceStub(latest, min, apk, promoJson, files);
		service.start();
		System.setProperty("zf.api.base", service.baseUrl());
		HttpsURLConnection.setDefaultSSLSocketFactory(service.clientSocketFactory());
		return service;
	}

	/**
	 * The launcher intent, as Android would start the app. Robolectric knows no package for the
	 * app's uid until it is told, and Environment.isExternalStorageManager needs one, and shared storage.
	 */
	public static Intent launchIntent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Each test gets new app folders, while FileProvider keeps the roots it first read in a
		// static cache.
		java.lang.reflect.Field roots = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
		roots.setAccessible(true);
		synchronized (roots.get(null)) {
			((java.util.Map<?, ?>) roots.get(null)).clear();
		}
		ShadowEnvironment.addExternalDir(Files.createTempDirectory("sdcard").toString());
		Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Stops the service and puts the API base back to the code's default. */
	public static void stop(LicenseServiceStub service) {
		service.stop();
		System.clearProperty("zf.api.base");
	}
}
