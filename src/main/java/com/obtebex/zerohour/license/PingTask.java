/*
 * Runs one of several jobs chosen by taskType, casting three untyped arguments to fit each job.
 * Some jobs do network or file work and then hand their result to the UI thread through
 * runOnUiThread or mainHandler. The others run straight on the UI state: they update screens,
 * preferences or shared holders, then invoke a callback. Results come back as a DialogTask,
 * BackgroundTask2 or LicenseTask, which carry a success flag or an error string.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class PingTask implements Runnable {
   public final byte taskType;
   public final Object firstArg;
   public final Object secondArg;
   public final Object thirdArg;

   /**
    * The first parameter is stored in secondArg and the second in firstArg; each case casts them
    * with this order in mind.
    */
   public PingTask(Object secondArg, Object firstArg, Object thirdArg, byte taskType) {
      this.taskType = taskType;
      this.secondArg = secondArg;
      this.firstArg = firstArg;
      this.thirdArg = thirdArg;
   }

   /**
    * Always builds task type 7, which prepares a launch.
    */
   public PingTask(LicenseActivity activity, Context context, LicenseStatus status) {
      this.taskType = 7;
      this.firstArg = activity;
      this.secondArg = context;
      this.thirdArg = status;
   }

   @Override
   public final void run() {
      byte taskType = this.taskType;
      // Stays empty when sending the report throws before a response is read, or when the response
      // has no id.
      String reportId = "";
      String error = null;
      Object thirdArg = this.thirdArg;
      Object firstArg = this.firstArg;
      Object secondArg = this.secondArg;
      switch (taskType) {
      case 0: {
         Context context = (Context) secondArg;
         Activity activity = (Activity) firstArg;
         Consumer consumer = (Consumer) thirdArg;
         // Opened with append set to false, so each run replaces the previous archive in the cache
         // directory.
         File zipFile = new File(context.getCacheDir(), "zerofront-logs.zip");
         // Bundles the report and all available log files into one zip
         try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile, false))) {
            zip.putNextEntry(new ZipEntry("zerofront-report.txt"));
            // The report built with false comes first, followed by each log that exists; missing
            // files are skipped without an entry.
            zip.write(ZeroFrontSupport.buildFullReport(context, false).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            // Only the tail of each memory log is stored, with 65536 passed to readFileTail as the
            // limit.
            String[] memLogs = {"zf-mem.log", "zf-mem-prev.log"};
            for (int index = 0; index < 2; index++) {
               String name = memLogs[index];
               File log = new File(context.getFilesDir(), name);
               if (log.isFile()) {
                  zip.putNextEntry(new ZipEntry(name));
                  zip.write(ZeroFrontSupport.readFileTail(log, 65536).getBytes(StandardCharsets.UTF_8));
                  zip.closeEntry();
               }
            }
            String[] logFiles = ZeroFrontSupport.CRASH_LOGS;
            // Reads the first four names of CRASH_LOGS. A shorter array throws, and the catch
            // below records that as the error.
            for (int index = 0; index < 4; index++) {
               String name = logFiles[index];
               File log;
               // Crash logs are kept in internal storage, the others in external app storage
               if (name.startsWith("crash")) {
                  log = new File(context.getFilesDir(), name);
               } else {
                  File externalFilesDir = context.getExternalFilesDir(null);
                  if (externalFilesDir != null) {
                     log = new File(externalFilesDir, name);
                  } else {
                     log = null;
                  }
               }
               // The log is null when external storage is unavailable, and such names are skipped.
               if (log != null && log.isFile()) {
                  zip.putNextEntry(new ZipEntry(name));
                  try (FileInputStream input = new FileInputStream(log)) {
                     byte[] buffer = new byte[65536];
                     while (true) {
                        int read = input.read(buffer);
                        // End of stream returns -1, which ends the copy; the buffer is never
                        // empty, so a read never returns 0 before the end.
                        if (read <= 0) {
                           break;
                        }
                        zip.write(buffer, 0, read);
                     }
                  }
                  zip.closeEntry();
               }
            }
            ZeroFrontSupport.zipSupportFiles(context, zip);
            File javaCrashLog = new File(context.getFilesDir(), "zf-crash-java.log");
            if (javaCrashLog.isFile()) {
               zip.putNextEntry(new ZipEntry("zf-crash-java.log"));
               zip.write(ZeroFrontSupport.readFileTail(javaCrashLog, 65536).getBytes(StandardCharsets.UTF_8));
               zip.closeEntry();
            }
         } catch (Throwable e) {
            error = String.valueOf(e.getMessage());
         }
         // The try block has closed the zip by now, so the archive is complete before the result
         // is handed to the UI thread.
         activity.runOnUiThread(new BackgroundTask2(error, consumer, activity, zipFile, (byte) 0));
         return;
      }
      case 1: {
         Context context = (Context) secondArg;
         Activity activity = (Activity) firstArg;
         StatusConsumer callback = (StatusConsumer) thirdArg;
         boolean success;
         try {
            // Unlike the zip, this report is built with true and sent to the server under the
            // "support" category.
            String report = ZeroFrontSupport.buildFullReport(context, true);
            ApiResponse response = ZeroFrontSupport.sendReport(LicenseGuard.deviceFingerprint(context), LicenseGuard.getStoredKey(context), "support", report);
            success = response.isSuccess();
            reportId = response.body.optString("id", "");
            // The id and its send time are saved only when the send succeeded and the server
            // returned a non-empty id.
            if (success && !reportId.isEmpty()) {
               context.getApplicationContext().getSharedPreferences("gzh_lic", 0).edit()
                     .putString("rep_id", reportId).putLong("rep_at", System.currentTimeMillis()).apply();
            }
         } catch (Throwable e) {
            success = false;
         }
         // Returned through DialogTask type 0, which calls callback.accept(success, reportId) on
         // the UI thread.
         activity.runOnUiThread(new DialogTask(callback, success, reportId, (byte) 0));
         return;
      }
      case 2: {
         String[] holder = (String[]) secondArg;
         String value = (String) firstArg;
         Runnable[] callbacks = (Runnable[]) thirdArg;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         // The value is stored before the callback runs, so the callback reads the new value from
         // holder[0]; both arrays need at least one element.
         holder[0] = value;
         callbacks[0].run();
         return;
      }
      case 3: {
         LicenseActivity activity = (LicenseActivity) secondArg;
         ApiResponse response = (ApiResponse) firstArg;
         String key = (String) thirdArg;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         // Handles the server's answer to a key activation. The button stops loading first,
         // whichever way the answer turns out.
         LicenseButton button = activity.actionButton;
         if (button != null) {
            button.setLoading(false);
         }
         // A status code of 0 is treated as no connection, and no other checks run.
         if (response.statusCode == 0) {
            activity.setProgressMessage(activity.russian
                  ? "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз."
                  : "Can't reach the server. Check your connection and try again.", -2534577);
         } else {
            if (response.isSuccess()) {
               String token = response.body.optString("token");
               // A success status alone is not enough: the token must also pass parseToken for
               // this archivePath. If it fails, the response falls through to the failure handling
               // below.
               if (token != null && LicenseGuard.parseToken(token, activity.archivePath) != null) {
                  // Stores the key, the token and the time of activation under k, t and m.
                  LicenseGuard.getPrefs(activity).edit().putString("k", key).putString("t", token)
                        .putLong("m", System.currentTimeMillis()).apply();
                  activity.pendingMessage = activity.russian ? "Ключ активирован" : "Key activated";
                  activity.showHome();
                  return;
               }
            }
            // handleUpdateRequired returning true means the activity already dealt with the response.
            if (!activity.handleUpdateRequired(response)) {
               // For an expired key only the key is stored, not a token, and the status screen
               // gets a LicenseInfo whose name is the key.
               if ("expired".equals(response.getError())) {
                  LicenseInfo record = new LicenseInfo();
                  record.name = key;
                  activity.getApplicationContext().getSharedPreferences("gzh_lic", 0).edit()
                        .putString("k", key).apply();
                  activity.showKeyStatus(record, response.getMessage(""));
               } else {
                  // The server's own message is shown when it has one; otherwise the text shown
                  // says the response was invalid.
                  activity.setProgressMessage(response.getMessage(activity.russian
                        ? "Сервер вернул некорректный ответ."
                        : "The server returned an invalid response."), -2534577);
               }
            }
         }
         return;
      }
      case 4: {
         LicenseActivity activity = (LicenseActivity) secondArg;
         String key = (String) firstArg;
         JSONObject payload = (JSONObject) thirdArg;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         String deviceId = activity.archivePath;
         // An empty or null key is sent as null. The response is ignored, so a ping that fails has
         // no visible effect.
         ZeroFrontSupport.postJson("/v1/ping", key != null && !key.isEmpty() ? key : null, deviceId, payload);
         return;
      }
      case 5: {
         LicenseActivity activity = (LicenseActivity) secondArg;
         LicenseButton button = (LicenseButton) firstArg;
         String key = (String) thirdArg;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         // Asks for a trial with no key and no payload, identifying the device only by
         // archivePath.
         ApiResponse response = ZeroFrontSupport.postJson("/v1/trial", null, activity.archivePath, null);
         // The response is handed to the main thread with the button and key, so the UI is updated
         // there.
         activity.mainHandler.post(new BackgroundTask2(activity, button, response, key));
         return;
      }
      case 6: {
         LicenseActivity activity = (LicenseActivity) secondArg;
         String value = (String) firstArg;
         Runnable[] callbacks = (Runnable[]) thirdArg;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         // The default engine is set before callbacks[0] runs, so the callback sees the new
         // setting.
         ZeroFrontSupport.setDefaultEngine(value, activity);
         callbacks[0].run();
         return;
      }
      case 7: {
         LicenseActivity activity = (LicenseActivity) firstArg;
         Context context = (Context) secondArg;
         LicenseStatus status = (LicenseStatus) thirdArg;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         try {
            ZeroFrontSupport.prepareReforgedLaunch(context, status);
         } catch (Throwable e) {
            Log.e("ZFReforged", "prepare failed", e);
            // Uses the message when it is non-empty, otherwise the exception's toString. A
            // 900-character message is cut to its first 700 characters plus "…", giving 701.
            error = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : e.toString();
            if (error.length() > 700) {
               error = error.substring(0, 700).concat("…");
            }
         }
         // Posted on success as well, with error still null.
         activity.mainHandler.post(new LicenseTask(activity, error, (byte) 6));
         return;
      }
      case 8: {
         LicenseActivity activity = (LicenseActivity) secondArg;
         String failedPath = (String) firstArg;
         StringBuilder movedTo = (StringBuilder) thirdArg;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         // Nothing is shown once the activity is finishing.
         if (!activity.isFinishing()) {
            boolean russian = activity.russian;
            // A non-null failedPath means the folder could not be moved, so the user gets its
            // shortened path to move by hand.
            if (failedPath != null) {
               String title = russian ? "Не получилось вынести папку" : "Couldn't move the folder";
               String russianText = Strings.concat("Перенесите её сами (например, в «Файлах») из папки игры уровнем выше: ",
                     activity.shortenStoragePath(failedPath));
               String englishText = Strings.concat("Move it yourself (for example, in Files) one level up out of the game folder: ",
                     activity.shortenStoragePath(failedPath));
               boolean russianNow = activity.russian;
               activity.showMessageCard("warning", -2534577, title, !russianNow ? englishText : russianText,
                     russianNow ? "Закрыть" : "Close",
                     russianNow ? "Помощь" : "Help", new ActionRunnable(activity, (byte) 1),
                     null);
            } else {
               // String.valueOf prints the builder's contents, so the snackbar shows where the
               // folder went before the game activity is launched.
               activity.showSnackbar((russian ? "Папка вынесена: " : "Folder moved: ").concat(String.valueOf(movedTo)),
                     "folder_open", -1005520);
               activity.launchActivity("com.obtebex.zerohour.GeneralsZHActivity");
            }
         }
         return;
      }
      case 9: {
         LicenseActivity activity = (LicenseActivity) secondArg;
         LicenseStatus status = (LicenseStatus) firstArg;
         LicenseRequest pick = (LicenseRequest) thirdArg;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         String path = status.basePath;
         // Trailing slashes are stripped, so "/sdcard/Games//" is stored as "/sdcard/Games". A
         // null basePath is stored as an empty string.
         activity.getSharedPreferences("generalszh_setup", 0).edit()
               .putString("zf_raptor_pick_from", path != null ? path.replaceFirst("/+$", "") : "").apply();
         // Kept on the activity so the folder pick can be matched to this request when the setup
         // screen returns.
         activity.pendingFolderRequest = pick;
         // The refresh is stopped while the picker is open. awaitingReturn records whether it
         // should restart, which is true only when state was 6.
         activity.mainHandler.removeCallbacks(activity.setupDoneTask);
         activity.awaitingReturn = activity.screenState == 6;
         activity.openSetupActivity("pick_base");
         return;
      }
      default: {
         LicenseActivity activity = (LicenseActivity) secondArg;
         View view = (LinearLayout) firstArg;
         LicenseTask2 action = (LicenseTask2) thirdArg;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         // The action is dropped if the body container is gone or the view has left the window. A
         // task posted earlier then does nothing after the screen has changed.
         if (activity.bodyContainer != null && view.isAttachedToWindow()) {
            action.run();
         }
         return;
      }
      }
   }
}
