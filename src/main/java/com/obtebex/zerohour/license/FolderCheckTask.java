/*
 * Turns the results of a game-folder scan into at most one warning card, shown before play
 * continues. run clears the activity's busy flag, stops if the activity is finishing, then folds
 * the game path and every finding into one key string. If nothing was found, or the
 * acknowledgement stored under "folder_ack" equals that key, it runs onContinue directly.
 * Otherwise it shows the card for the highest-priority finding, in Russian or English per the
 * activity's flag. Each card gets an action task for its own finding plus the same IniDisableTask
 * that carries the key and onContinue.
 */
package com.obtebex.zerohour.license;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Each instance carries one scan's findings, fixed at construction; run only reads them to build
 * the key, the text and the actions.
 */
public final class FolderCheckTask implements Runnable {
    public final LicenseActivity activity;
    public final Runnable onContinue;
    public final String gamePath;
    /**
     * The three archive lists and incompleteMods must be non-null, because run calls isEmpty and
     * TextUtils.join on them without a check; their elements become text through join.
     */
    public final ArrayList truncatedArchives;
    public final ArrayList missingArchives;
    public final ArrayList hotkeyArchives;
    /**
     * modName, nestedFolder and conflictFile use null for "no finding"; any non-null value, even
     * an empty one, counts as a finding in run.
     */
    public final String modName;
    public final String nestedFolder;
    public final ArrayList incompleteMods;
    /**
     * Zero means no loose rule files were found; the count is written straight into the card text.
     */
    public final int looseRuleCount;
    public final String conflictFile;

    /**
     * Stores the references as given, so the lists are shared with the caller rather than copied,
     * and later changes by the caller show up when run reads them.
     */
    public FolderCheckTask(final LicenseActivity activity, final String gamePath, final ArrayList truncated, final ArrayList missing, final ArrayList hotkeys, final String modName, final String nestedFolder, final ArrayList incompleteMods, final int looseRuleCount, final String conflictFile, final Runnable onContinue) {
        this.activity = activity;
        this.gamePath = gamePath;
        this.truncatedArchives = truncated;
        this.missingArchives = missing;
        this.hotkeyArchives = hotkeys;
        this.modName = modName;
        this.nestedFolder = nestedFolder;
        this.incompleteMods = incompleteMods;
        this.looseRuleCount = looseRuleCount;
        this.conflictFile = conflictFile;
        this.onContinue = onContinue;
    }

    @Override
    public final void run() {
        // The busy flag is cleared before the finishing check, so it is reset even when the
        // activity is closing and nothing else happens.
        activity.folderBusy = false;
        // A finishing activity gets neither a card nor onContinue, so the flow stops here.
        if (activity.isFinishing()) {
            return;
        }
        final String trunc = TextUtils.join(",", this.truncatedArchives);
        final String miss = TextUtils.join(",", this.missingArchives);
        final String hot = TextUtils.join(",", this.hotkeyArchives);
        // Null values become empty text here so the key never holds the word "null"; the checks
        // below still test the fields, not these locals.
        final String modName = (this.modName != null) ? this.modName : "";
        final String nested = (this.nestedFolder != null) ? this.nestedFolder : "";
        final String incomplete = TextUtils.join(",", this.incompleteMods);
        final String conflictFile = (this.conflictFile != null) ? this.conflictFile : "";
        // The key covers the gamePath and every finding, so a stored acknowledgement stops
        // matching as soon as any finding changes. For example, gamePath "s" with truncated [a,
        // b] and nothing else gives "s|a,b||||||0|".
        final String key = this.gamePath + "|" + trunc + "|" + miss + "|" + hot + "|" + modName + "|" + nested + "|" + incomplete + "|" + this.looseRuleCount + "|" + conflictFile;
        // Built once and passed to every card as its last action, so all warnings share the same
        // key and onContinue.
        final IniDisableTask ack = new IniDisableTask(this.activity, key, this.onContinue, (byte)0);
        final boolean nestedWarning = this.nestedFolder != null;
        // Nothing found, or this exact set of findings was already acknowledged: continue without a warning.
        if (!this.truncatedArchives.isEmpty() || !this.missingArchives.isEmpty() || !this.incompleteMods.isEmpty() || this.looseRuleCount != 0 || this.conflictFile != null || !this.hotkeyArchives.isEmpty() || this.modName != null || nestedWarning) {
            // Preferences file gzh_lic is opened with mode 0, the private mode. The key always
            // contains eight separators, so the default returned when nothing is stored never
            // matches it.
            if (key.equals(this.activity.getApplicationContext().getSharedPreferences("gzh_lic", 0).getString("folder_ack", ""))) {
                this.onContinue.run();
                return;
            }
            final String title;
            final String body;
            final String btn;
            final String btn2;
            // Only one card is shown, chosen in this order: nested folders, truncated archives,
            // missing archives, incomplete mods, loose rule files, the conflicting file, hotkey
            // archives, then the mod-name case. For example, a scan with both missing archives and
            // hotkey archives shows only the missing-archives card, although the key covers both
            // findings.
            if (nestedWarning) {
                title = (this.activity.russian ? "Папки игры вложены неправильно" : "Game folders are nested incorrectly");
                final String ru = Strings.concat3("Классика не может сканировать архивы в такой структуре: ", this.nestedFolder, ". Обычная Generals должна лежать рядом с Zero Hour, а не внутри неё. Повторяющиеся имена вложенных папок тоже зацикливают движок. Вынесите Generals в отдельную папку рядом с Zero Hour или переименуйте вложенные папки, затем укажите папки заново в настройках.");
                final String en = Strings.concat3("Classic cannot scan archives in this folder structure: ", this.nestedFolder, ". Plain Generals must be next to Zero Hour, not inside it. Repeated nested folder names also make the engine loop. Move Generals to a separate folder next to Zero Hour or rename the nested folders, then select both folders again in settings.");
                body = (this.activity.russian ? ru : en);
                btn = (this.activity.russian ? "Играть так" : "Play anyway");
                btn2 = (this.activity.russian ? "Как настроить" : "How to set up");
                // The nested, truncated and incomplete-mod cards pass -2534577 as the colour
                // value, and the other cards pass -1005520. The first four cards each use a
                // LicenseActionTask with its own code, 26 to 29.
                this.activity.showMessageCard("warning", -2534577, title, body, btn, btn2, new LicenseActionTask(this.activity, (byte)26), ack);
            }
            else if (!this.truncatedArchives.isEmpty()) {
                // At most four names are listed. With six archives a to f, the text is "a, b, c, d
                // and 2 more", or "a, b, c, d и ещё 2" in Russian.
                String list = TextUtils.join(", ",((this.truncatedArchives.size() > 4) ? this.truncatedArchives.subList(0, 4) : this.truncatedArchives));
                if (this.truncatedArchives.size() > 4) {
                    list += (this.activity.russian ? (" и ещё " + (this.truncatedArchives.size() - 4)) : (" and " + (this.truncatedArchives.size() - 4) + " more"));
                }
                final String ru2 = Strings.concat3("В папке игры пустые или обрезанные архивы: ", list, ". Игра скопирована или распакована не до конца — с такой папкой не запустится ни один движок. Распакуйте архив заново (проверьте, хватает ли места) или скачайте комплект в боте.");
                final String en2 = Strings.concat3("The game folder has empty or truncated archives: ", list, ". The copy or extraction didn't finish — neither engine can start from this folder. Extract the archive again (check free space) or download the set in the bot.");
                title = (this.activity.russian ? "Файлы игры повреждены" : "Game files are broken");
                body = (this.activity.russian ? ru2 : en2);
                btn = (this.activity.russian ? "Играть так" : "Play anyway");
                btn2 = (this.activity.russian ? "Где взять" : "Get files");
                this.activity.showMessageCard("warning", -2534577, title, body, btn, btn2, new LicenseActionTask(this.activity, (byte)27), ack);
            }
            else if (!this.missingArchives.isEmpty()) {
                // Unlike the truncated list, missing archive names are listed in full, with no
                // cap.
                final String list = TextUtils.join(", ", this.missingArchives);
                final String ru = Strings.concat3("В папке игры нет архивов ", list, ". Без них игра вылетает на старте боя или не запускается. Скопируйте папку Zero Hour целиком или скачайте комплект в боте.");
                final String en = Strings.concat3("The game folder has no ", list, ". Without them the game crashes when a match starts or doesn't start at all. Copy the whole Zero Hour folder or download the set in the bot.");
                title = (this.activity.russian ? "Не хватает файлов Zero Hour" : "Zero Hour files are missing");
                body = (this.activity.russian ? ru : en);
                btn = (this.activity.russian ? "Играть так" : "Play anyway");
                btn2 = (this.activity.russian ? "Где взять" : "Get files");
                this.activity.showMessageCard("warning", -1005520, title, body, btn, btn2, new LicenseActionTask(this.activity, (byte)28), ack);
            }
            else if (!this.incompleteMods.isEmpty()) {
                // Incomplete mods are listed in full, joined with a comma and a space.
                final String list = TextUtils.join(", ", this.incompleteMods);
                final String ru = Strings.concat3("В папке мода нет архива ", list, " — основных файлов мода. Без них заплатки не работают, и игра закрывается при загрузке. Распакуйте архив мода заново целиком (проверьте, хватает ли места) или скачайте комплект в боте.");
                final String en = Strings.concat3("The mod folder has no ", list, " — the mod's main files. The patches don't work without them and the game closes while loading. Extract the whole mod archive again (check free space) or download the set in the bot.");
                title = (this.activity.russian ? "Мод распакован не полностью" : "The mod is incomplete");
                body = (this.activity.russian ? ru : en);
                btn = (this.activity.russian ? "Играть так" : "Play anyway");
                btn2 = (this.activity.russian ? "Где взять" : "Get files");
                this.activity.showMessageCard("warning", -2534577, title, body, btn, btn2, new LicenseActionTask(this.activity, (byte)29), ack);
            }
            else if (this.looseRuleCount > 0) {
                // The count goes into the text as a bare number, with no cap and no plural
                // handling.
                final String ru = "В папке игры, в Data/INI, лежат отдельные файлы правил (" + this.looseRuleCount + " шт.) — например, от другой версии игры или мода. Игра берёт их вместо своих и закрывается при загрузке. Отключить их? Папка получит приписку .off, игра запустится со своими правилами.";
                final String en = "The game folder has separate rule files in Data/INI (" + this.looseRuleCount + ") — for example, from another game version or a mod. The game uses them instead of its own and closes while loading. Turn them off? The folder gets a .off suffix and the game starts with its own rules.";
                title = (this.activity.russian ? "Лишние файлы правил" : "Loose rule files");
                body = (this.activity.russian ? ru : en);
                btn = (this.activity.russian ? "Играть так" : "Play anyway");
                btn2 = (this.activity.russian ? "Отключить" : "Turn off");
                // Unlike the shared acknowledgement, this action gets the bare gamePath rather
                // than the full findings key.
                this.activity.showMessageCard("warning", -1005520, title, body, btn, btn2, new IniDisableTask(this.activity, this.gamePath, this.onContinue, (byte)1), ack);
            }
            else if (this.conflictFile != null) {
                // The conflicting file name appears twice in each text: once as the finding and
                // once in the question.
                final String ru = "В папке Zero Hour рядом с INIZH.big лежит " + this.conflictFile + " от обычной Generals. Игра читает его первым и закрывается при загрузке (ошибка INI KindOf). Отключить " + this.conflictFile + "? Файл получит приписку .off, правила останутся от Zero Hour.";
                final String en = "The Zero Hour folder has " + this.conflictFile + " from plain Generals next to INIZH.big. The game reads it first and closes while loading (INI KindOf error). Turn off " + this.conflictFile + "? The file gets a .off suffix and Zero Hour rules are used instead.";
                title = (this.activity.russian ? "Правила обычной Generals мешают Zero Hour" : "Generals rules conflict with Zero Hour");
                body = (this.activity.russian ? ru : en);
                btn = (this.activity.russian ? "Играть так" : "Play anyway");
                btn2 = (this.activity.russian ? "Отключить" : "Turn off");
                // This action receives the game path and the conflicting file name together with
                // onContinue.
                this.activity.showMessageCard("warning", -1005520, title, body, btn, btn2, new DisableConflictFileAction(this.activity, this.gamePath, this.conflictFile, this.onContinue, (byte)0), ack);
            }
            else if (!this.hotkeyArchives.isEmpty()) {
                // All hotkey archive names are joined into one list that fills the single slot in
                // the sentence.
                final String list = TextUtils.join(", ", this.hotkeyArchives);
                final String ru = Strings.concat3("Архив ", list, " (подписи горячих клавиш для обычной Zero Hour) загружается раньше мода и подменяет его кнопки — игра вылетает при загрузке. Отключить его? Файл получит приписку .off, мод запустится со своими кнопками.");
                final String en = Strings.concat3("The archive ", list, " (hotkey labels for plain Zero Hour) loads before the mod and replaces its buttons — the game crashes while loading. Turn it off? The file gets a .off suffix and the mod starts with its own buttons.");
                title = (this.activity.russian ? "Горячие клавиши мешают моду" : "Hotkeys break the mod");
                body = (this.activity.russian ? ru : en);
                btn = (this.activity.russian ? "Играть так" : "Play anyway");
                btn2 = (this.activity.russian ? "Отключить" : "Turn off");
                // Gets the whole hotkey list, not a count or its first entry, together with the
                // game path and onContinue.
                this.activity.showMessageCard("warning", -1005520, title, body, btn, btn2, new DisableHotkeyArchiveAction(this.activity, this.gamePath, this.hotkeyArchives, this.onContinue), ack);
            }
            else {
                // Last in priority: the community-patch card, built around modName as the mod's
                // display text.
                final String ru = Strings.concat3("В настройках сетевой игры включено «патч сообщества вместе с модами». Патч подмешивает свои правила в мод ", this.modName, " — наборы кнопок задаются дважды, и игра закрывается при загрузке (ошибка INI CommandSet). Выключить? Для сетевой игры на обычной Zero Hour патч останется.");
                final String en = Strings.concat3("The online settings have “community patch together with mods” turned on. The patch mixes its rules into the mod ", this.modName, " — command sets get defined twice and the game closes while loading (INI CommandSet error). Turn it off? Online play on plain Zero Hour keeps the patch.");
                title = (this.activity.russian ? "Патч сообщества мешает моду" : "Community patch breaks the mod");
                body = (this.activity.russian ? ru : en);
                btn = (this.activity.russian ? "Играть так" : "Play anyway");
                btn2 = (this.activity.russian ? "Выключить" : "Turn off");
                // Its second action is a CleanupRunnable that receives onContinue.
                this.activity.showMessageCard("warning", -1005520, title, body, btn, btn2, new CleanupRunnable(this.activity, this.onContinue, (byte)0), ack);
            }
        }
        else {
            // With no finding at all, play continues at once and the stored acknowledgement is
            // neither read nor shown.
            this.onContinue.run();
        }
    }
}
