package com.obtebex.zerohour.license;

import java.io.File;

/**
 * Deletes {@code GameFileScanner.communityPatchWithModsFile} off the main thread and then posts the
 * outcome back to the main thread. Op {@code 0} starts the background thread; any other
 * op does the deletion there.
 */
public final class CleanupRunnable implements Runnable {
	public final byte op;
	public final LicenseActivity activity;
	public final Runnable callback;

	public CleanupRunnable(final LicenseActivity activity, final Runnable callback, final byte op) {
		this.op = op;
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public final void run() {

		final byte op = this.op;
		final Runnable callback = this.callback;
		final LicenseActivity activity = this.activity;

		switch (op) {
			// opcode 0: move to a background thread.
			case 0:
				// The worker gets op 1, so it runs the deletion branch and never spawns a further
				// thread.
				new Thread(new CleanupRunnable(activity, callback, (byte) 1), "zf-cp-off").start();

			break;

			// any other opcode: background body.
			default:
				// True when the file is gone afterwards.
				boolean deleted = true;
				try {
					final File file = GameFileScanner.communityPatchWithModsFile;
					// A file that is already missing counts as deleted; only a failed delete or a
					// SecurityException reports false.
					if (file.exists() && !file.delete()) {
						deleted = false;
					}
				} catch (final SecurityException e) {
					deleted = false;
				}

				// Posted through mainHandler so DialogTask, and with it callback, runs on the main
				// thread.
				activity.mainHandler.post(new DialogTask(activity, deleted, callback, (byte) 2));

			break;
		}
	}
}
