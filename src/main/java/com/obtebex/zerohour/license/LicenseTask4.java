/*
 * Runs one of twelve small jobs chosen by type, casting target and payload to whatever that job
 * expects. Jobs 3, 6 and 8 do their work and then post a follow-up to the activity's main handler.
 * The other jobs update scan state, preferences, views or toasts directly, stop a thread, or
 * unregister an audio callback.
 */
package com.obtebex.zerohour.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Набор задач экрана лицензии, выбираемых по type.
 */
public final class LicenseTask4 implements Runnable
{
	public final Object target;
	public final Object payload;
	/**
	 * type selects the case in run; target and payload must match the types that case casts them
	 * to, or run throws ClassCastException.
	 */
	public final byte type;

	public LicenseTask4(Object trg, Object pay, byte t)
	{
		super();
		this.type = t;
		this.target = trg;
		this.payload = pay;
	}

	/**
	 * Shortcut for type 8: the activity goes into payload and the context into target, the reverse
	 * of the argument order.
	 */
	public LicenseTask4(LicenseActivity a, Context ctx)
	{
		super();
		this.type = 8;
		this.payload = a;
		this.target = ctx;
	}

	@Override
	public final void run()
	{
		byte t = type;
		switch(t)
		{
			case 0:
				{
					Context ctx = (Context) target;
					ScanResult[] holder = (ScanResult[]) payload;
					// The result is kept in ModScanner2's shared field with a timestamp and also
					// in holder[0], the caller's one-slot array.
					ScanResult info = ModScanner2.scanResult = ModScanner2.scanForGameFiles(ctx);
					ModScanner2.lastScanTime = System.currentTimeMillis();
					holder[0] = info;
					return;
				}
			case 1:
				{
					LicenseActivity act = (LicenseActivity) target;
					LicenseInfo rec = (LicenseInfo) payload;
					LicenseActivity.STANDARD_EASING.getClass();
					act.openUrl("https://telegram.me/example_helpdesk?start=renew_" + rec.name);
					return;
				}
			case 2:
				{
					LicenseActivity act = (LicenseActivity) target;
					ScanResult info = (ScanResult) payload;
					LicenseActivity.STANDARD_EASING.getClass();
					act.scanResult = info;
					ModScanner2.scanResult = info;
					ModScanner2.lastScanTime = System.currentTimeMillis();
					act.scanRunning = false;
					act.lastScanTime = System.currentTimeMillis();
					PingTask callback = act.scanDoneCallback;
					// The field is cleared before the callback runs, so a callback that registers
					// a new one for a later scan does not lose it.
					act.scanDoneCallback = null;
					if(callback != null) callback.run();
					if(act.screenState == 6 && !act.isFinishing())
					{
						Runnable next = act.retryAction;
						// retryAction runs only while the activity is on state 6 and not
						// finishing, and only if no callback ran or bodyContainer is null.
						if(next != null && (callback == null || act.bodyContainer == null)) next.run();
					}
					return;
				}
			case 3:
				{
					LicenseActivity act = (LicenseActivity) target;
					File file = (File) payload;
					LicenseActivity.STANDARD_EASING.getClass();
					String result;
					try { result = act.extractArchive(file); }
					catch(Throwable ke) { result = String.valueOf(ke.getMessage()); }
					act.mainHandler.post(new LicenseTask(act, result, (byte) 4));
					return;
				}
			case 4:
				{
					Context ctx = (LicenseActivity) target;
					DialogTask i = (DialogTask) payload;
					LicenseActivity.STANDARD_EASING.getClass();
					// The tip_minimize flag is saved with apply before the dialog task runs.
					ctx.getApplicationContext().getSharedPreferences("gzh_lic", Context.MODE_PRIVATE).edit().putBoolean("tip_minimize", true).apply();
					i.run();
					return;
				}
			case 5:
				{
					ClippedBitmapView clipped = (ClippedBitmapView) target;
					Bitmap bm = (Bitmap) payload;
					LicenseActivity.STANDARD_EASING.getClass();
					clipped.setBitmap(bm, 0.5f, 0.5f);
					return;
				}
			case 6:
				{
					LicenseActivity activ = (LicenseActivity) target;
					LicenseStatus stat = (LicenseStatus) payload;
					LicenseActivity.STANDARD_EASING.getClass();
					ArrayList<ModCandidate> res;
					try
					{ res = ModScanner.findMods(stat.gamePath, stat.basePath); }
					catch(Throwable th)
					{ res = new ArrayList<ModCandidate>(); }
					activ.mainHandler.post(new StrayModTask(activ, res, (byte) 0));
					return;
				}
			case 7:
				{
					LicenseActivity l2 = (LicenseActivity) target;
					boolean[] decided = (boolean[]) payload;
					LicenseActivity.STANDARD_EASING.getClass();
					decided[0] = true;
					l2.pendingFolderRequest = null;
					l2.openSetupActivity("pick_base");
					return;
				}
			case 8:
				{
					LicenseActivity act6 = (LicenseActivity) payload;
					Context ctx2 = (Context) target;
					LicenseActivity.STANDARD_EASING.getClass();
					Handler mainHandler = act6.mainHandler;
					SharedPreferences prefs = LicenseGuard.getPrefs(ctx2);
					// однократно удаляем gx_gles_noopt.txt, если в нём только "thread"
					// resume_seen is the key ZeroFrontSupport.repairRenderThreadConfig writes (was "rt_seen", which nothing writes).
					if(prefs.getLong("resume_seen", 0) != 0 && !prefs.getBoolean("rt_cleaned", false))
					{
						String game = LicenseActivity.detectInstall(ctx2).gamePath;
						File fin = (game == null) ? null : new File(game, "gx_gles_noopt.txt");
						// The file is deleted only if readFileTail with limit 512 gives exactly
						// thread after trimming. rt_cleaned is set either way, so this check runs
						// once.
						if(fin != null && fin.isFile() && "thread".equals(ZeroFrontSupport.readFileTail(fin, 512).trim())) fin.delete();
						prefs.edit().putBoolean("rt_cleaned", true).apply();
					}
					// At most one follow-up is posted: action 13 when tryDropVulkan returns true,
					// otherwise action 14 if repairRenderThreadConfig does.
					if(ZeroFrontSupport.tryDropVulkan(ctx2)) mainHandler.post(new ActionRunnable(act6, (byte) 13));
					else if(ZeroFrontSupport.repairRenderThreadConfig(ctx2))
						mainHandler.post(new ActionRunnable(act6, (byte) 14));
					return;
				}
			case 9:
				Toast.makeText((Context) target, (String) payload, Toast.LENGTH_LONG).show();
				return;
			case 10:
				{
					boolean[] stopped = (boolean[]) target;
					Thread thread = (Thread) payload;
					// The stop flag is set before the interrupt, so the thread already sees it
					// when it wakes.
					stopped[0] = true;
					thread.interrupt();
					return;
				}
			default:
				{
					AudioManager am = (AudioManager) target;
					AudioDeviceLogger ADL = (AudioDeviceLogger) payload;
					// Any failure to unregister is ignored.
					try{am.unregisterAudioDeviceCallback(ADL);}catch(Throwable i4){}
					return;
				}
		}
	}
}
