package com.obtebex.zerohour.license;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Test side only: supplies the licence check's outcome for the jobs that sit behind it
 * (@Config(shadows = ShadowLicenseGuard.class)). Nothing in the app uses it.
 */
@Implements(LicenseGuard.class)
public class ShadowLicenseGuard {
	/** The licence the check reports; null means none is stored. */
	public static LicenseInfo license;

	/** A licence for the given key that runs from an hour ago for `hours` more hours. */
	public static void grant(String key, int hours) {
		LicenseInfo info = new LicenseInfo();
		long now = System.currentTimeMillis() / 1000L;
		info.name = key;
		info.start = now - 3600L;
		info.end = now + hours * 3600L;
		info.count = 30;
		license = info;
	}

	@Implementation
	protected static LicenseInfo loadLicense(Context context) {
		return license;
	}

	@Implementation
	protected static boolean isLicenseValid(Context context) {
		long now = System.currentTimeMillis() / 1000L;
		return license != null && now >= license.start && now < license.end;
	}

	@Resetter
	public static void reset() {
		license = null;
	}
}
