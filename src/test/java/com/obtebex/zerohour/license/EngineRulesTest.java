/*
 * Checks, under Robolectric, how ZeroFrontSupport stores, normalises and resolves the default
 * engine against Vulkan support and the Android version. It also checks how
 * LicenseActivity.computeLicenseView turns a licence's start and end times into a trial flag,
 * rounded time-left labels, an ending-soon flag and a remaining fraction. The engine tests set
 * state by writing the "generalszh_setup" preferences directly and read it back through the
 * support methods. The SDK test puts Build.VERSION.SDK_INT back in a finally block.
 */
package com.obtebex.zerohour.license;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the engine choice and the licence card rest on (ZeroFrontSupport, LicenseActivity.computeLicenseView). */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Writes the raw value without going through setDefaultEngine, so a test can plant a value
	 * that method would refuse; commit makes the write finish before the next read.
	 */
	private static void storeDefault(String value) {
		app().getSharedPreferences("generalszh_setup", 0).edit().putString("zf_engine_default", value).commit();
	}

	@Test
	public void defaultEngineIsNormalisedAndResolvedOnlyWhenUsable() {
		Context c = app();
		assertEquals("ask", ZeroFrontSupport.getDefaultEngine(c));
		// A stored name the engine does not know, here "vulkan", reads back as "ask", and
		// resolving it gives null, meaning the user is asked.
		storeDefault("vulkan");
		assertEquals("ask", ZeroFrontSupport.getDefaultEngine(c));
		assertNull(ZeroFrontSupport.resolveDefaultEngine(c));
		// An unknown name passed to setDefaultEngine is stored as "ask", not as the raw text, as
		// the direct preference read below shows.
		ZeroFrontSupport.setDefaultEngine("junk", c);
		assertEquals("ask", c.getSharedPreferences("generalszh_setup", 0).getString("zf_engine_default", null));
		ZeroFrontSupport.setDefaultEngine("classic", c);
		assertEquals("classic", ZeroFrontSupport.resolveDefaultEngine(c));
		// Reforged is stored and reported as the default even when it cannot run; only
		// resolveDefaultEngine refuses it.
		ZeroFrontSupport.setDefaultEngine("reforged", c);
		assertEquals("reforged", ZeroFrontSupport.getDefaultEngine(c));
		assertNull("Reforged on a phone without Vulkan 1.1 is asked again", ZeroFrontSupport.resolveDefaultEngine(c));
	}

	@Test
	@Config(shadows = HomeJobsTest.ShadowVulkanDevice.class)
	public void reforgedUnavailableReasonsAndStoredChoiceOnACapablePhone() {
		Context c = app();
		assertNull(ZeroFrontSupport.getUnavailableReason(c));
		storeDefault("reforged");
		assertEquals("reforged", ZeroFrontSupport.resolveDefaultEngine(c));
		// isReforgedEngine reads "zf_engine", a different key from the stored default
		// "zf_engine_default".
		c.getSharedPreferences("generalszh_setup", 0).edit().putString("zf_engine", "reforged").commit();
		assertTrue(ZeroFrontSupport.isReforgedEngine(c));
		int sdk = Build.VERSION.SDK_INT;
		// Level 28 is below Android 10 (level 29), so Reforged becomes unavailable even with
		// Vulkan in place: a reason appears, the default no longer resolves and isReforgedEngine
		// is false despite the stored choice.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		try {
			assertEquals("Reforged needs Android 10 or newer", ZeroFrontSupport.getUnavailableReason(c));
			assertNull(ZeroFrontSupport.resolveDefaultEngine(c));
			assertFalse(ZeroFrontSupport.isReforgedEngine(c));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void noVulkanReasonInEitherLanguage() {
		Context c = app();
		assertEquals("Reforged: this phone has no Vulkan 1.1", ZeroFrontSupport.getUnavailableReason(c));
		// The "language_tag" preference alone switches the reason text to Russian.
		c.getSharedPreferences("generalszh_setup", 0).edit().putString("language_tag", "ru").commit();
		assertEquals("Reforged: на этом телефоне нет Vulkan 1.1", ZeroFrontSupport.getUnavailableReason(c));
	}

	/**
	 * The licence began an hour ago and ends hoursLeft from now, in seconds; a negative hoursLeft
	 * gives one that has already ended, and the cast truncates, so 2.5 hours becomes 9000 seconds.
	 */
	private static SubscriptionLabel view(LicenseActivity a, String key, double hoursLeft) {
		LicenseInfo info = new LicenseInfo();
		long now = System.currentTimeMillis() / 1000L;
		info.name = key;
		info.start = now - 3600L;
		info.end = now + (long) (hoursLeft * 3600);
		return a.computeLicenseView(info);
	}

	@Test
	public void licenceTimeLeftRoundsUpAndNamesTheUnit() {
		LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class).get();
		// Half an hour left rounds up to "1 h", and the key name "TRIAL" turns trialMode on.
		SubscriptionLabel trial = view(a, "TRIAL", 0.5);
		assertTrue(trial.trialMode && trial.endingSoon);
		assertEquals("1 h", trial.secondaryText);
		assertEquals("3 h left", view(a, "TRIAL", 2.5).tertiaryText);
		// Twelve hours give a fraction of 0.5, although the licence is only 13 hours long, so the
		// fraction is not measured from info.start.
		assertEquals(0.5f, view(a, "TRIAL", 12).remainingFraction, 0.01f);

		SubscriptionLabel sub = view(a, "ZF-AAAA-BBBB-CCCC", 36);
		assertFalse(sub.trialMode);
		// Thirty-six hours round up to two days, and that still counts as ending soon, while ten
		// days does not.
		assertEquals("2 d", sub.secondaryText);
		assertEquals("2 days left", sub.tertiaryText);
		assertTrue(sub.endingSoon);
		assertEquals("1 day left", view(a, "K", 12).tertiaryText);
		// An ended licence shows "0 days left" and a fraction of 0, not negative values.
		SubscriptionLabel ended = view(a, "K", -5);
		assertEquals("0 days left", ended.tertiaryText);
		assertEquals(0f, ended.remainingFraction, 0f);
		assertFalse(view(a, "K", 10 * 24).endingSoon);
		// Ten days left give a third, 45 days give a half and 120 days clamp to 1.
		assertEquals(1f / 3f, view(a, "K", 10 * 24).remainingFraction, 0.01f);
		assertEquals(0.5f, view(a, "K", 45 * 24).remainingFraction, 0.01f);
		assertEquals(1f, view(a, "K", 120 * 24).remainingFraction, 0f);

		// Setting the russian field directly switches the labels without touching preferences.
		a.russian = true;
		assertEquals("осталось 3 ч", view(a, "TRIAL", 2.5).tertiaryText);
		// Russian picks the noun from the last digits: 1 and 21 take "день", 3 and 22 take "дня",
		// and 5, 11, 12 and 111 take "дней", so the teens win over the last digit.
		String[][] plural = {{"1", "день"}, {"3", "дня"}, {"5", "дней"}, {"11", "дней"}, {"12", "дней"}, {"21", "день"},
				{"22", "дня"}, {"111", "дней"}};
		for (String[] p : plural) {
			int days = Integer.parseInt(p[0]);
			// Each case sets half a day below the whole count, so rounding up lands on it exactly;
			// for 3, 60 hours are 2.5 days, shown as 3.
			assertEquals("осталось " + days + " " + p[1], view(a, "K", days * 24 - 12).tertiaryText);
		}
		// The short secondary label abbreviates the Russian unit.
		assertEquals("5 дн.", view(a, "K", 5 * 24 - 12).secondaryText);
	}
}
