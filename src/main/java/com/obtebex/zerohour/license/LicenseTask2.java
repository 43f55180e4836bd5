/*
 * Runnable that does one of four jobs picked by kind, reading its inputs from the shared fields,
 * whose meaning changes with kind. Kind 0 applies a license-server reply: it stores a token that
 * parses, or clears the stored one, and routes to the matching screen. Kind 1 scans a game folder
 * for file problems and hands the results to FolderCheckTask. Kind 2 reports whether turning off a
 * rules file worked. Kind 3 rebuilds the list of candidate game folders.
 */
package com.obtebex.zerohour.license;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LicenseTask2 implements Runnable {
  /**
   * Selects the branch in run(); each constructor sets one fixed value from 0 to 3.
   */
  public final byte kind;
  public final LicenseActivity activity;
  /**
   * first, second, flag and third hold different types for each kind; run() casts them back
   * according to kind.
   */
  public final Object first;
  public final Object second;
  public final Object flag;
  public final boolean third;

  /**
   * kind 0: first is the server reply, second the key that was sent, and third whether to go home
   * even on screen state 7. flag is the stored record and may be null.
   */
  public LicenseTask2(
    LicenseActivity activity,
    ApiResponse response,
    String key,
    boolean showPlansOnFailure,
    LicenseInfo existingRecord
  ) {
    this.kind = 0;
    this.activity = activity;
    this.first = response;
    this.second = key;
    this.third = showPlansOnFailure;
    this.flag = existingRecord;
  }

  /**
   * kind 1 scans the folder path held in second and posts the findings to mainHandler. first is
   * the install status and flag is the continuation handed on.
   */
  public LicenseTask2(LicenseActivity activity, String path, boolean classicEngine, LicenseStatus install, Runnable continuation) {
    this.kind = 1;
    this.activity = activity;
    this.second = path;
    this.third = classicEngine;
    this.first = install;
    this.flag = continuation;
  }

  /**
   * kind 3 rebuilds the folder list in first. flag supplies the current folder and its selfContained
   * flag, and third set to true hides every original-game warning.
   */
  public LicenseTask2(
    LicenseActivity activity,
    LinearLayout section,
    LicenseRequest request,
    LicenseStatus install,
    boolean hasBaseAssets
  ) {
    this.kind = 3;
    this.activity = activity;
    this.first = section;
    this.second = request;
    this.flag = install;
    this.third = hasBaseAssets;
  }

  /**
   * kind 2: third says whether the file was turned off, second is its folder, first its name, and
   * flag runs only after success.
   */
  public LicenseTask2(
    LicenseActivity activity,
    boolean disabled,
    String directory,
    String fileName,
    Runnable onDone
  ) {
    this.kind = 2;
    this.activity = activity;
    this.third = disabled;
    this.second = directory;
    this.first = fileName;
    this.flag = onDone;
  }

  @Override
  public final void run() {
    LicenseActivity activity = this.activity;
    final ApiResponse response;
    final String token;
    LinearLayout dirList;
    switch (this.kind) {
      case 0:
        response = (ApiResponse) this.first;
        final LicenseInfo existingRecord = (LicenseInfo) this.flag;
        // Cleared before the finishing check, so the flag is reset even when the screen is
        // closing.
        activity.isChecking = false;
        if (activity.isFinishing()) break;
        token = response.isSuccess() ? response.body.optString("token") : null;
        // The token is stored only if it parses against the archive path. The key, the token and
        // the current time in milliseconds go into the guard's preferences under "k", "t" and "m".
        if (token != null && LicenseGuard.parseToken(token, activity.archivePath) != null) {
          LicenseGuard.getPrefs(activity).edit()
            .putString("k", (String) this.second)
            .putString("t", token)
            .putLong("m", System.currentTimeMillis())
            .apply();
          // On screen state 7 the token is saved without changing screens, unless third asks for
          // the home screen.
          if (activity.screenState == 7 && !this.third) return;
          activity.showHome();
        } else if (response.statusCode == 0) {
          if (!LicenseGuard.isLicenseValid(activity)) {
            activity.setProgressMessage(activity.russian ? "Нужен интернет, чтобы проверить подписку." : "Internet is needed to check the subscription.", 0xffd9534f);
          }
        } else if (!activity.handleUpdateRequired(response)) {
          if ("trial_used".equals(response.getError())) {
            LicenseGuard.clearStoredToken(activity);
            activity.getApplicationContext().getSharedPreferences("gzh_lic", 0).edit().putBoolean("tu", true).apply();
            activity.showTrialEnded(response.getMessage(""));
          } else if ("expired".equals(response.getError())) {
            LicenseGuard.clearStoredToken(activity);
            // With no stored record a fresh one is built. Either way, the record takes the sent
            // key as its name before showKeyStatus.
            if (existingRecord == null) {
              final LicenseInfo freshRecord = new LicenseInfo();
              freshRecord.name = (String) this.second;
              activity.showKeyStatus(freshRecord, response.getMessage(""));
            } else {
              existingRecord.name = (String) this.second;
              activity.showKeyStatus(existingRecord, response.getMessage(""));
            }
          } else if (response.statusCode >= 400 && response.statusCode < 500 && response.statusCode != 429) {
            LicenseGuard.clearStoredToken(activity);
            activity.showMain(response.getMessage(activity.russian ? "Ключ больше не действует." : "This key is no longer valid."));
          }
        }
        break;
      case 1:
        token = (String) this.second;
        final LicenseStatus install = (LicenseStatus) this.first;
        final Runnable runnable = (Runnable) this.flag;
        ArrayList<String> truncatedBigs = new ArrayList<>();
        ArrayList<String> missingBaseArchives = new ArrayList<>();
        ArrayList<String> missingPatchArchives = new ArrayList<>();
        ArrayList<String> hotkeyArchives = new ArrayList<>();
        String iniArchive = null;
        String modRulesArchive = null;
        String installRelation = null;
        int ruleCount = 0;
        try {
          truncatedBigs = GameFileScanner.findTruncatedBigs(token);
          missingBaseArchives = GameFileScanner.findMissingBaseArchives(token);
          missingPatchArchives = GameFileScanner.findMissingPatchVolumes(token);
          final File iniDir = GameFileScanner.findIniDir(token);
          if (iniDir != null) {
            // One-element arrays let scanIniFiles report both the rule count and whether any ini
            // file exists through its parameters.
            final int[] rules = {0};
            final boolean[] hasIniFiles = {false};
            GameFileScanner.scanIniFiles(iniDir, 0, false, rules, hasIniFiles);
            // The count is reported as 0 unless at least one ini file was seen.
            ruleCount = !hasIniFiles[0] ? 0 : rules[0];
          }
          iniArchive = GameFileScanner.findIniArchive(token);
          hotkeyArchives = GameFileScanner.findConflictingHotkeyArchives(token);
          // The mod-rules lookup and the folder-loop check against the install's basePath run only
          // when third is true; otherwise both stay null.
          modRulesArchive = this.third ? GameFileScanner.findModRulesArchive(token) : null;
          if (this.third) installRelation = GameFileScanner.findFolderLoop(token, install.basePath);
        } catch (Throwable ignored) {
          /* Перебор — вспомогательный: что не успели найти, остаётся пустым, нулём или null. */
        }
        /* Отрисовка — на главном потоке, по готовому снимку. */
        activity.mainHandler.post(new FolderCheckTask(activity, token, truncatedBigs, missingBaseArchives, hotkeyArchives, modRulesArchive, installRelation, missingPatchArchives, ruleCount, iniArchive, runnable));
        break;
      case 2:
        final String directory = (String) this.second;
        final String fileName = (String) this.first;
        final Runnable onDone = (Runnable) this.flag;
        // Nothing is shown once the activity is finishing, and onDone is skipped too.
        if (activity.isFinishing()) break;
        // On failure a warning card shows the shortened path of the file to handle by hand, with a
        // help action from ActionRunnable mode 2; onDone is not run.
        if (!this.third) {
          activity.showMessageCard("warning", 0xffd9534f, activity.russian ?
            "Не получилось отключить" :
            "Couldn't turn it off", activity.russian ?
            Strings.concat("Переименуйте или уберите файл сами (например, в «Файлах»): ", activity.shortenStoragePath(directory + "/" + fileName)) :
            Strings.concat("Rename or move the file yourself (for example, in Files): ", activity.shortenStoragePath(directory + "/" + fileName)), activity.russian ? "Закрыть" : "Close", activity.russian ? "Помощь" : "Help", new ActionRunnable(this.activity, (byte) 2),
            null
          );
          break;
        }
        // On success a snackbar confirms the change, and onDone then continues the flow.
        activity.showSnackbar(activity.russian ? "Правила обычной Generals отключены" : "Plain Generals rules turned off", "check_circle", 0xff7fc97a);
        onDone.run();
        break;
      case 3:
        dirList = (LinearLayout) this.first;
        final LicenseRequest request = (LicenseRequest) this.second;
        final LicenseStatus currentInstall = (LicenseStatus) this.flag;
        final boolean hasBaseAssets = this.third;
        // Any spinner animation from the previous build is stopped before its views are removed.
        if (activity.pulseAnimator != null) {
          activity.pulseAnimator.cancel();
          activity.pulseAnimator = null;
        }
        dirList.removeAllViews();
        // LinkedHashMap keeps the current folder first, followed by scan order. Each value says
        // whether that folder is complete on its own.
        final Map<String, Boolean> directories = new LinkedHashMap<>();
        // Trailing slashes are stripped, so "/a/b/" and "/a/b" count as one folder.
        String activeDir = currentInstall.gamePath != null ? currentInstall.gamePath.replaceFirst("/+$", "") : null;
        if (activeDir != null) directories.put(activeDir, currentInstall.selfContained);
        if (activity.scanResult != null)
          for (String path : activity.scanResult.iniPaths) {
            String normalized = path.replaceFirst("/+$", "");
            // Completeness is looked up with the raw path, before slash removal. A path that
            // duplicates an earlier one after normalizing keeps the first value.
            if (!directories.containsKey(normalized)) directories.put(normalized, activity.scanResult.completePaths.contains(path));
          }
        for (Map.Entry<String, Boolean> dir : directories.entrySet()) {
          final String path = (String) dir.getKey();
          // The current folder gets its own icon color, a check icon and a "Current · " prefix.
          final boolean isActive = path.equals(activeDir);
          final boolean needsOriginal = !((Boolean) dir.getValue()).booleanValue() && !hasBaseAssets;
          final LinearLayout row = activity.ui.createRow();
          row.setPadding(activity.ui.dp(20), activity.ui.dp(10), activity.ui.dp(20), activity.ui.dp(10));
          row.setMinimumHeight(activity.ui.dp(60));
          row.setBackground(activity.ui.createRipple(new DrawableSupplier((byte) 13), new DrawableSupplier((byte) 14), 0, 2, false));
          row.setClickable(true);
          ImageView icon = activity.ui.createIcon(22, isActive ? 0xfff0a830 : 0xffb4b2a8, isActive ? "check_circle" : "folder_open");
          row.addView(icon);
          LinearLayout pathInfo = activity.ui.createVerticalLayout();
          pathInfo.setPadding(activity.ui.dp(16), 0, activity.ui.dp(8), 0);
          // A folder with no detectable mod name is labelled as the base game without a mod.
          String headerText = ModScanner2.detectModName(path);
          if (headerText == null) headerText = activity.russian ? "Zero Hour без мода" : "Zero Hour (no mod)";
          TextView pathHeader = activity.ui.createBoldText(headerText);
          pathHeader.setSingleLine(true);
          pathHeader.setEllipsize(TextUtils.TruncateAt.END);
          pathInfo.addView(pathHeader);
          TextView fullDir = activity.ui.createText(Strings.concat(isActive ? activity.russian ? "Сейчас · " : "Current · " : "", activity.shortenStoragePath(path)), 12, 0xff8e918a, Brand.body());
          fullDir.setLineSpacing(0, 1.2f);
          fullDir.setMaxLines(2);
          fullDir.setEllipsize(TextUtils.TruncateAt.END);
          activity.ui.addWithTopMargin(pathInfo, fullDir, 2);
          if (needsOriginal) {
            TextView warnText = activity.ui.createText(
              activity.russian ? "Понадобится оригинальная Generals — спросим после выбора." : "Needs the original Generals — we'll ask after you choose.", 12, 0xfff0a830, Brand.body()
            );
            warnText.setLineSpacing(0, 1.2f);
            activity.ui.addWithTopMargin(pathInfo, warnText, 4);
          }
          // Width 0 with weight 1 and wrap-content height (-2) gives the text column all the space
          // right of the icon.
          row.addView(pathInfo, new LinearLayout.LayoutParams(0, -2, 1.0f));
          // Each row passes its own path, and whether it is the current folder, to
          // GameSetupClickListener.
          row.setOnClickListener(new GameSetupClickListener(activity, isActive, request, path));
          dirList.addView(row);
        }
        // A null scanResult means the search is still running. The spinner row goes last, and its
        // animator is kept so the next build can cancel it.
        if (activity.scanResult == null) {
          LinearLayout searchRow = activity.ui.createRow();
          searchRow.setPadding(activity.ui.dp(20), activity.ui.dp(10), activity.ui.dp(20), activity.ui.dp(10));
          ImageView searchIcon = activity.ui.createIcon(20, 0xfff0a830, "progress_activity");
          searchRow.addView(searchIcon);
          TextView searchText = activity.buildStatusText(activity.russian ? "Ищем папки с игрой во всей памяти…" : "Looking for game folders in the storage…");
          searchText.setPadding(activity.ui.dp(12), 0, 0, 0);
          searchRow.addView(searchText, new LinearLayout.LayoutParams(0, -2, 1.0f));
          dirList.addView(searchRow);
          activity.pulseAnimator = StateHolder.startRotation(searchIcon);
        } else if (directories.isEmpty() || (directories.size() == 1 && activeDir != null)) {
          TextView emptyHint = activity.buildStatusText(activity.russian ?
            "Других папок с игрой не нашли. Если мод лежит в необычном месте — «Другая папка…»." :
            "No other game folders found. If the mod is somewhere unusual, use “Another folder…”.");
          emptyHint.setPadding(activity.ui.dp(20), activity.ui.dp(6), activity.ui.dp(20), activity.ui.dp(10));
          dirList.addView(emptyHint);
        }
        break;
    }
  }
}
