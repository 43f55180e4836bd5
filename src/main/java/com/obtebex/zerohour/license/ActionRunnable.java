package com.obtebex.zerohour.license;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;

/**
 * A multi-action {@link Runnable} that performs one of several {@link LicenseActivity}
 * actions. One instance owns the activity reference; {@link #run()} switches on {@link #op}.
 */
public final class ActionRunnable implements Runnable {
	public final byte op;
	public final LicenseActivity activity;

	public ActionRunnable(final LicenseActivity activity, final byte op) {
		this.op = op;
		this.activity = activity;
	}

	@Override
	public final void run() {

		final byte op = this.op;
		final LicenseActivity o = this.activity;

		// Ops 11 and 18 fetch from the API before the switch and hand their results to the main
		// thread through mainHandler.
		if (op == 11) {

			// Fetch the latest and minimum builds, store them, then report on the main thread.
			final ApiResponse ar = ZeroFrontSupport.getJson("/v1/version?build=202611061601&d=" + o.archivePath);

			// On a failed response nothing is stored and no prompt is posted.
			if (ar.isSuccess()) {

				final long latest = ar.body.optLong("latest", 0);
				// Taken before the new limits are written, so it captures the state from before
				// this fetch.
				final boolean wasBlocked = LicenseGuard.isUpdateRequired(o);

				final SharedPreferences.Editor e = o.getApplicationContext()
				.getSharedPreferences("gzh_lic", Context.MODE_PRIVATE).edit()
				.putLong("upd_latest", latest)
				.putLong("upd_min", ar.body.optLong("min", 0));

				// Added to the same editor so that the versions and URLs land in a single apply.
				LicenseActivity.putUrls(e, ar.body);

				e.apply();

				o.mainHandler.post(new UpdatePromptTask(o, latest, wasBlocked));
			}

			return;

		}

		if (op == 18) {

			// Fetch the promo JSON, cache it, then hand it to the main thread.
			final ApiResponse ar = ZeroFrontSupport.getJson("/v1/promo?build=202611061601");

			if (ar.isSuccess()) {

				// The string that is cached is the same one passed to LicenseTask.
				final String jsonStr = ar.body.toString();

				o.getApplicationContext()
				.getSharedPreferences("gzh_lic", Context.MODE_PRIVATE).edit()

				.putString("promo_json", jsonStr)

				.apply();

				o.mainHandler.post(new LicenseTask(o, jsonStr, (byte) 1));
			}

			return;

		}

		switch (op) {
			// opcodes 0-4: help dialog
			case 0:
				HelpDialog.show(o, false);
			break;

			case 1:
				HelpDialog.show(o, false);
			break;

			case 2:
				HelpDialog.show(o, false);
			break;

			case 3:
				HelpDialog.show(o, false);
			break;

			case 4:
				HelpDialog.show(o, false);
			break;

			case 5:
				o.showChecking();
			break;

			case 6:
				o.showHome();
			break;

			// opcode 7: ask for all-files access; "Allow" runs opcode 19
			case 7:
				final boolean rs = o.russian;

				o.showMessageCard("lock",
						0xFFF0A830,
				rs ? "Нужен доступ ко всем файлам"
				: "All-files access needed",

				rs ? "Игра читает архивы .big из выбранной папки. "
				+ "Android попросит разрешение «Доступ ко всем файлам»."
				: "The game reads .big archives from the chosen folder. "
				+ "Android will ask for the \"All files access\" permission.",

				rs ? "Позже" : "Later",
				rs ? "Разрешить" : "Allow",

				new ActionRunnable(o, (byte) 19),
				null);

			break;

			case 8:
				// setupDoneTask is cancelled before leaving, so it cannot fire while the setup
				// screen is open.
				o.awaitingReturn = true;
				o.mainHandler.removeCallbacks(o.setupDoneTask);
				o.openSetupActivity("pick_base");
			break;

			case 9:
				o.awaitingReturn = true;
				o.mainHandler.removeCallbacks(o.setupDoneTask);
				o.openSetupActivity("pick_game");
			break;

			// opcode 10: open the Telegram bot link
			case 10:
				o.openUrl("https://telegram.me/example_helpdesk?start=mod_raptor");
			break;

			case 12:
				o.showUpdateRequired();
			break;

			// opcode 13: tell the user the game fell back from Vulkan to GLES
			case 13:
				// No card is shown once the activity is finishing or has no root layout.
				if (o.isFinishing() || o.rootLayout == null) return;
				final boolean rw = o.russian;
				o.showMessageCard("warning",
						0xFFF0A830,
				rw ? "Вернули обычную графику"
				: "Back to the standard graphics",

				rw ? "Игра дважды подряд вылетела с графикой Vulkan: на этом телефоне "
				+ "она работает неустойчиво. Включили обычную (GLES). Вернуть Vulkan "
				+ "можно в настройках игры → Графика."
				: "The game crashed twice in a row with Vulkan graphics, which is "
				+ "unstable on this phone. The standard graphics (GLES) are back on. "
				+ "You can turn Vulkan on again in the game settings → Graphics.",

				rw ? "Понятно" : "OK",
				rw ? "Играть" : "Play",

				new LicenseActionTask(o, (byte) 0), null);

			break;

			// opcode 14: tell the user safe graphics mode was turned on
			case 14:
				if (o.isFinishing() || o.rootLayout == null) return;
				final boolean rz = o.russian;
				o.showMessageCard("warning",
						0xFFF0A830,
				rz ? "Включили надёжный режим графики"
				: "Safe graphics mode is on",

				rz ? "Игра вылетела, когда вы в неё вернулись. Мы выключили ускоренную "
				+ "отрисовку Классики — это должно убрать такие вылеты; FPS может немного снизиться."
				: "The game crashed when you came back to it. We turned off the Classic "
				+ "engine's faster rendering, which should stop these crashes; FPS may "
				+ "drop a little.",

				rz ? "Понятно" : "OK",
				rz ? "Играть" : "Play",

				new LicenseActionTask(o, (byte) 2),
				null);

			break;

			case 19:
				o.awaitingReturn = true;
				StoragePerm.ensure(o);
			break;

			// opcode 20: open the "install unknown apps" settings page for this app,
			// falling back to the security settings.
			case 20:
				// Set before either start attempt and left set even if both fail.
				FileUtils.installRequested = true;
				try {
					// This settings action exists only from API 26; on older systems the start
					// throws, and the general security page is tried instead.
					o.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
							Uri.parse("package:" + o.getPackageName())));
				} catch (final Throwable err) {
					try {
						o.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
					} catch (final Throwable ignored) {}
				}
			break;

			case 21:
				o.buildSetupScreen(false);
			break;

			case 22:
				o.hideSnackbar();
			break;

			case 16:
				o.removeOverlay();
				o.openSetupActivity(null);
			break;

			case 17:
				o.showHome();
			break;

			case 15:
				o.removeOverlay();
				o.showModPicker(new LicenseRequest(false, "reforged", false, null, 1));
			break;

			// any other opcode: delete downloaded files whose number is not newer than this build
			default:
				try {
					final File[] files = FileUtils.updateDirectory(o).listFiles();
					// listFiles gives null when the directory is missing or unreadable.
					if (files != null) {
						for (final File file : files) {
							long build = 0;
							try {
								// All non-digits are stripped, so "gzh_202611061601.apk" yields
								// 202611061601; a name with no digits, or too many digits for a
								// long, throws and keeps build at 0.
								build = Long.parseLong(file.getName().replaceAll("[^0-9]", ""));
							} catch (final Exception ignored) {}
							// Equal to the current build also counts, so a file for this very
							// build is deleted too.
							if (build <= 202611061601L) {
								file.delete();
							}
						}
					}
				} catch (final Throwable ignored) {}
			break;
		}
	}
}
