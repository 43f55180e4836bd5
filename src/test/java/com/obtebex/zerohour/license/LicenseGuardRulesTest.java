/*
 * Calls LicenseGuard and ApiResponse directly, with no activity, to pin the rules for rejecting
 * tokens, for requiring an update or a licence, and for classifying HTTP status codes. token()
 * wraps JSON in URL-safe Base64, and parseToken must return null for each malformed or
 * inconsistent result. Values written straight into LicenseGuard's preferences move
 * isUpdateRequired and needsLicense across their boundaries.
 */
package com.obtebex.zerohour.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence rules the gate rests on. Only refusals are built and asserted: no token here is accepted. */
@RunWith(RobolectricTestRunner.class)
public class LicenseGuardRulesTest {
	/**
	 * Every token is read for this device ID; the foreign token names a different one.
	 */
	private static final String DEVICE = "0123456789abcdef";

	private static String token(String json) {
		// NO_WRAP keeps the Base64 on one line with no line breaks.
		return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
	}

	@Test
	public void parseTokenRefusesMalformedForeignAndNonsense() {
		long now = System.currentTimeMillis() / 1000L;
		assertNull(LicenseGuard.parseToken(null, DEVICE));
		assertNull(LicenseGuard.parseToken("", DEVICE));
		assertNull(LicenseGuard.parseToken("not a token!", DEVICE));
		// Text that is not Base64, and Base64 of a JSON array rather than an object, both give
		// null.
		assertNull(LicenseGuard.parseToken(token("[1,2]"), DEVICE));
		// Well formed, but issued for another device (or read with no device).
		String foreign = token("{\"key\":\"K\",\"device\":\"fedcba9876543210\",\"start\":" + (now - 60)
				+ ",\"end\":" + (now + 3600) + ",\"count\":30}");
		assertNull(LicenseGuard.parseToken(foreign, DEVICE));
		assertNull(LicenseGuard.parseToken(foreign, null));
		// Dates or check interval that make no sense, and no key.
		String d = "\"device\":\"" + DEVICE + "\"";
		// Start after end, zero start, equal start and end, zero count and a missing key are each
		// refused, one field wrong per token.
		assertNull(LicenseGuard.parseToken(token("{\"key\":\"K\"," + d + ",\"start\":200,\"end\":100,\"count\":30}"), DEVICE));
		assertNull(LicenseGuard.parseToken(token("{\"key\":\"K\"," + d + ",\"start\":0,\"end\":100,\"count\":30}"), DEVICE));
		assertNull(LicenseGuard.parseToken(token("{\"key\":\"K\"," + d + ",\"start\":100,\"end\":100,\"count\":30}"), DEVICE));
		assertNull(LicenseGuard.parseToken(token("{\"key\":\"K\"," + d + ",\"start\":100,\"end\":200,\"count\":0}"), DEVICE));
		assertNull(LicenseGuard.parseToken(token("{" + d + ",\"start\":100,\"end\":200,\"count\":30}"), DEVICE));
	}

	@Test
	public void updateAndTrialMarks() {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences p = LicenseGuard.getPrefs(ctx);
		assertFalse(LicenseGuard.isUpdateRequired(ctx));
		// The first stored minimum does not require an update and the next value up does, so the
		// comparison is strict at this boundary.
		p.edit().putLong("upd_min", 202611061601L).commit();
		assertFalse(LicenseGuard.isUpdateRequired(ctx));
		p.edit().putLong("upd_min", 202611061602L).commit();
		assertTrue(LicenseGuard.isUpdateRequired(ctx));
		// A fresh install may take the trial; a used trial or a stored key may not.
		assertTrue(LicenseGuard.needsLicense(ctx));
		// A true tu value alone is enough to make needsLicense false.
		p.edit().putBoolean("tu", true).commit();
		assertFalse(LicenseGuard.needsLicense(ctx));
		p.edit().putBoolean("tu", false).putString("k", "ZF-AAAA-BBBB-CCCC").commit();
		assertFalse(LicenseGuard.needsLicense(ctx));
		// Nothing stored reads as no licence.
		assertNull(LicenseGuard.loadLicense(ctx));
		assertFalse(LicenseGuard.isLicenseValid(ctx));
	}

	@Test
	public void apiResponseStatusRules() {
		ApiResponse r = new ApiResponse();
		int[] refused = {0, 199, 300, 403, 429, 500};
		// Only 200 through 299 count as success: 199 and 300 fail on either side, and both ends
		// are checked as passing.
		for (int code : refused) {
			r.statusCode = code;
			assertFalse(String.valueOf(code), r.isSuccess());
		}
		r.statusCode = 200;
		assertTrue(r.isSuccess());
		r.statusCode = 299;
		assertTrue(r.isSuccess());
		// A fresh response has an empty error, and getMessage falls back to the text it is given.
		assertTrue(r.getError().isEmpty());
		assertTrue("fallback".equals(r.getMessage("fallback")));
	}
}
