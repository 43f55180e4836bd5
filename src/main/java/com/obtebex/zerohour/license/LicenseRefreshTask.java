/*
 * Runnable whose mode is fixed by the constructor used: the first one sets kind 1 and the second
 * sets kind 0. Kind 1 sends a refresh request with ZeroFrontSupport.postJson and posts the
 * response, with the record, to a LicenseTask2 on the activity's main handler. Kind 0 reports the
 * result of turning off loose rule files. The two constructors differ only in the order of
 * rootPath and turnOff, so the argument order picks the kind.
 */
package com.obtebex.zerohour.license;

import org.json.JSONObject;

/** Runnable with captured arguments. */
public final class LicenseRefreshTask implements Runnable {
  public final byte kind; // 0 = turn-off result UI, 1 = refresh request
  public final LicenseActivity activity;
  public final String rootPath;
  public final boolean turnOff;
  public final Object payload; // Runnable for kind 0, LicenseInfo for kind 1

  public LicenseRefreshTask(
      LicenseActivity activity, String rootPath, boolean turnOff, LicenseInfo record) {
    this.kind = 1;
    this.activity = activity;
    this.rootPath = rootPath;
    this.turnOff = turnOff;
    this.payload = record;
  }

  // kind 0
  public LicenseRefreshTask(
      LicenseActivity activity, boolean turnOff, String rootPath, Runnable onSuccess) {
    this.kind = 0;
    this.activity = activity;
    this.turnOff = turnOff;
    this.rootPath = rootPath;
    this.payload = onSuccess;
  }

  @Override
  public void run() {
    switch (kind) {
      case 1:
        {
          LicenseInfo record = (LicenseInfo) payload;
          String archivePath = activity.archivePath;
          JSONObject body = new JSONObject();
          // put throws a checked JSONException. If it fails, the body stays empty and the request
          // is still sent.
          try {
            body.put("src", "hub");
          } catch (Exception ignored) {
          }
          // The root path and the activity's archive path go along with the body.
          ApiResponse response = ZeroFrontSupport.postJson("/v1/refresh", rootPath, archivePath, body);
          activity.mainHandler.post(
              new LicenseTask2(activity, response, rootPath, turnOff, record));
          break;
        }
      // Any kind other than 1 falls into the result branch.
      case 0:
      default:
        {
          Runnable onSuccess = (Runnable) payload;
          // A finishing activity gets no snackbar or card, and onSuccess is not run.
          if (activity.isFinishing()) return;
          boolean ru = activity.russian;
          // turnOff true means success: a snackbar, then onSuccess. Otherwise a warning card names
          // the shortened rootPath/Data/INI folder and offers Close and Help buttons, with Help
          // bound to ActionRunnable kind 4.
          if (turnOff) {
            activity.showSnackbar(
                ru ? "Лишние файлы правил отключены" : "Loose rule files turned off",
                "check_circle",
                0xFF7FC97A);
            onSuccess.run();
          } else {
            String messageRu =
                "Переименуйте или уберите папку сами (например, в «Файлах»): "
                    + activity.shortenStoragePath(rootPath + "/Data/INI");
            String messageEn =
                "Rename or move the folder yourself (for example, in Files): "
                    + activity.shortenStoragePath(rootPath + "/Data/INI");
            activity.showMessageCard(
                "warning",
                0xFFD9534F,
                ru ? "Не получилось отключить" : "Couldn't turn it off",
                ru ? messageRu : messageEn,
                ru ? "Закрыть" : "Close",
                ru ? "Помощь" : "Help",
                new ActionRunnable(activity, (byte) 4),
                null);
          }
          break;
        }
    }
  }
}
