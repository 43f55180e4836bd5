/*
 * Mode 0 runs on the calling thread. It clears isStartingUp and builds a signature of the stray
 * mods. If there are no mods, or the signature equals the stored "stray_ack", it launches the game
 * activity; otherwise it shows a warning card. If any mod cannot be moved, the card lists its
 * archives and offers only cancel or proceed; otherwise it offers to move the mods out through
 * mode 1. Mode 1 starts a thread running mode 2, which renames each mod folder into the first
 * ancestor outside excludedDir and posts a PingTask with the failure path and the moved list to
 * the main handler.
 */
package com.obtebex.zerohour.license;

import java.io.File;
import java.util.ArrayList;

/** Warns about mods nested inside the game folder (mode 0) and moves them one level up (modes 1 and 2). */
public final class StrayModTask implements Runnable {
    public final byte mode;
    public final LicenseActivity activity;
    public final ArrayList<ModCandidate> mods;

    public StrayModTask(LicenseActivity activity, ArrayList<ModCandidate> mods, byte mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.mods = mods;
    }

    @Override
    public void run() {
        byte mode = this.mode;
        final LicenseActivity activity = this.activity;
        final ArrayList<ModCandidate> mods = this.mods;
        switch (mode) {
        case 0:
            activity.isStartingUp = false;
            if (!activity.isFinishing()) {
                StringBuilder sig = new StringBuilder();
                // Each mod adds "<path>|<entry count>;". A change in a mod's path or entry count
                // yields a new signature, so the warning shows again.
                for (ModCandidate mc : mods) sig.append(mc.folder.getPath()).append('|').append(mc.entries.size()).append(';');
                String sigFull = sig.toString();
                String ackFull = activity.getApplicationContext()
                        .getSharedPreferences("gzh_lic", 0)
                        .getString("stray_ack", "");
                // break leaves the switch right after launching, so no card is built.
                if (mods.isEmpty() || sigFull.equals(ackFull)) {
                    activity.launchActivity("com.obtebex.zerohour.GeneralsZHActivity");
                    break;
                }
                // proceed is a LicenseTask in mode 7 that is handed the signature.
                final Runnable proceed = new LicenseTask(activity, sigFull, (byte) 7);
                // The title depends only on the first mod's inGenerals flag.
                boolean inShared = mods.get(0).inGenerals;
                StringBuilder list = new StringBuilder();
                for (ModCandidate mc : mods) {
                    if (list.length() > 0) list.append(", ");
                    list.append('\u00ab').append(mc.folder.getName()).append('\u00bb');
                }
                String names = list.toString();
                String title = inShared
                        ? (activity.russian ? "В папке Generals лежит мод" : "A mod is inside the Generals folder")
                        : (activity.russian ? "В папке игры лежит ещё один мод" : "Another mod is inside the game folder");
                boolean anyNotMovable = false;
                for (ModCandidate mc : mods) if (!mc.movable) { anyNotMovable = true; break; }
                if (anyNotMovable) {
                    StringBuilder archiveList = new StringBuilder();
                    for (ModCandidate mc : mods) {
                        // Length is checked before each append, across all mods, so the list can
                        // pass 300 characters by one entry.
                        for (int i = 0; i < mc.entries.size() && archiveList.length() < 300; i++) {
                            archiveList.append(archiveList.length() > 0 ? ", " : "").append((String) mc.entries.get(i));
                        }
                    }
                    String bodyRu = "Там лежат архивы с правилами игры: " + archiveList + ". Классика читает архивы и из вложенных папок и смешает их с игрой — возможен вылет на старте матча. Уберите эти файлы из папки (например, в «Файлах»).";
                    String bodyEn = "It holds archives with game rules: " + archiveList + ". The Classic engine also reads archives from subfolders and will mix them into the game — it may crash when a match starts. Move these files out of the folder (for example, in Files).";
                    // Only proceed and null are passed here, so no move task is offered while any
                    // mod cannot be moved.
                    activity.showMessageCard("warning", 0xFFF0A830, title,
                            activity.russian ? bodyRu : bodyEn,
                            activity.russian ? "Отмена" : "Cancel", activity.russian ? "Играть так" : "Play anyway", proceed, null);
                } else {
                    String bodyRu = "Внутри неё лежит папка " + names + ". Классика читает архивы и из вложенных папок и смешивает моды — игра вылетает на старте матча. Вынести папку на уровень выше? Мод не удалится, его можно будет выбрать отдельно.";
                    String bodyEn = "The folder " + names + " is inside it. The Classic engine also reads archives from subfolders and mixes the mods — the game crashes when a match starts. Move the folder one level up? The mod is not deleted, you can still pick it separately.";
                    activity.showMessageCard("warning", 0xFFF0A830, title,
                            activity.russian ? bodyRu : bodyEn,
                            activity.russian ? "Играть так" : "Play anyway", activity.russian ? "Вынести" : "Move it out", new StrayModTask(activity, mods, (byte) 1), proceed);
                }
            }
            break;
        case 1:
            new Thread(new StrayModTask(activity, mods, (byte) 2), "zf-stray-move").start();
            break;
        default:
            StringBuilder movedHere = new StringBuilder();
            String fail = null;
            for (ModCandidate mc : mods) {
                String why = null;
                File parent = mc.baseDir.getParentFile();
                // The climb continues while the parent is the same as or inside excludedDir. With
                // baseDir A/B/M and excludedDir A/B, the parent A/B is skipped and the mod moves
                // into A.
                while (parent != null && mc.excludedDir != null && ModScanner.isSameOrInside(parent, mc.excludedDir)) {
                    parent = parent.getParentFile();
                }
                if (parent == null || !mc.movable) {
                    why = mc.folder.getPath();
                } else {
                    File target = new File(parent, mc.folder.getName());
                    // The plain name is tried first, then the suffixed names for n = 1 up to 19.
                    // If all are taken, target exists and the mod counts as failed.
                    int n = 1;
                    while (target.exists() && n < 20) {
                        target = new File(parent, mc.folder.getName() + (n == 1 ? " (ZeroFront)" : " (ZeroFront " + n + ")"));
                        n++;
                    }
                    try {
                        if (target.exists() || !mc.folder.renameTo(target)) {
                            why = mc.folder.getPath();
                        } else {
                            movedHere.append(movedHere.length() > 0 ? ", " : "").append(activity.shortenStoragePath(target.getPath()));
                        }
                    } catch (SecurityException e) { why = mc.folder.getPath(); }
                }
                // The first failure stops the loop. Mods moved before it stay moved and are still
                // listed in movedHere.
                if (why != null) { fail = why; break; }
            }
            // The result is posted to the main handler so the UI is updated on the main thread.
            activity.mainHandler.post(new PingTask(activity, fail, movedHere, (byte) 8));
            break;
        }
    }
}
