/*
 * Runs a deferred UI step chosen by taskType, with target and payload cast to match. Type 0
 * reports a flag and message to a StatusConsumer, which is how PingTask returns the result of a
 * support report. Type 1 shows the minimize warning. Type 2 reports whether the community patch
 * was turned off for mods. Type 3 sends a chosen path back into the activity's result handling.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.content.Intent;
import android.view.animation.PathInterpolator;

import java.io.File;

public final class DialogTask implements Runnable {
   public final byte taskType;
   public final Object payload;
   public final Object target;
   public final boolean flag;

   /**
    * General form for any taskType; the other two constructors fix the type at 1 and 3.
    */
   public DialogTask(Object target, boolean flag, Object payload, byte taskType) {
      this.taskType = taskType;
      this.target = target;
      this.flag = flag;
      this.payload = payload;
   }

   public DialogTask(LicenseActivity target, String payload, boolean flag) {
      this.taskType = 1;
      this.target = target;
      this.payload = payload;
      this.flag = flag;
   }

   public DialogTask(Activity target, String payload, boolean flag) {
      this.taskType = 3;
      this.payload = payload;
      this.target = target;
      this.flag = flag;
   }

   @Override
   public final void run() {
      byte taskType = this.taskType;
      boolean flag = this.flag;
      Object target = this.target;
      Object payload = this.payload;
      switch (taskType) {
      case 0: {
         StatusConsumer consumer = (StatusConsumer) target;
         String message = (String) payload;
         consumer.accept(flag, message);
         return;
      }
      case 1: {
         LicenseActivity activity = (LicenseActivity) target;
         String message = (String) payload;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         activity.showMinimizeWarning(message, flag);
         return;
      }
      case 2: {
         LicenseActivity activity = (LicenseActivity) target;
         Runnable onDone = (Runnable) payload;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         // Skipped entirely while the activity is finishing, so onDone never runs then.
         if (!activity.isFinishing()) {
            boolean russian = activity.russian;
            // A false flag means the change failed, so the user gets the path of the mods file to
            // remove by hand, or a setting to switch off.
            if (!flag) {
               String title = russian ? "Не получилось выключить" : "Couldn't turn it off";
               File modsList = GameFileScanner.communityPatchWithModsFile;
               String russianText = Strings.concat3("Уберите файл сами (например, в «Файлах»): ",
                     activity.shortenStoragePath(modsList.getPath()),
                     " — или выключите «патч сообщества вместе с модами» на экране сетевой игры.");
               String englishText = Strings.concat3("Remove the file yourself (for example, in Files): ",
                     activity.shortenStoragePath(modsList.getPath()),
                     " — or turn off “community patch together with mods” on the online screen.");
               // Both texts are always built; the language read here picks which one is shown.
               boolean russianNow = activity.russian;
               activity.showMessageCard("warning", -2534577, title, russianNow ? russianText : englishText,
                     russianNow ? "Закрыть" : "Close",
                     russianNow ? "Помощь" : "Help", new ActionRunnable(activity, (byte) 0),
                     null);
            } else {
               activity.showSnackbar(russian
                     ? "Патч сообщества выключен для модов"
                     : "Community patch turned off for mods", "check_circle", -8402566);
               // Runs only on success, after the snackbar is shown.
               onDone.run();
            }
         }
         return;
      }
      default: {
         String selectedPath = (String) payload;
         Activity activity = (Activity) target;
         Intent intent = new Intent();
         intent.putExtra("selected_path", selectedPath);
         // The parameter types match onActivityResult(int, int, Intent), so the call reaches the
         // activity with RESULT_OK and an intent carrying selected_path.
         Class[] parameterTypes = new Class[3];
         parameterTypes[1] = parameterTypes[0] = int.class;
         parameterTypes[2] = Intent.class;
         // Request code 1003 when flag is set, else 1001.
         Skin.invokeHidden(activity, "onActivityResult", parameterTypes, flag ? 1003 : 1001, Activity.RESULT_OK, intent);
         // After a 350 ms delay, a LicenseActionRunnable of type 2 is posted on the window's decor
         // view.
         activity.getWindow().getDecorView().postDelayed(new LicenseActionRunnable(activity, (byte) 2), 350L);
         return;
      }
      }
   }
}
