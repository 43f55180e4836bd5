/*
 * Runs one of three follow-ups for a LicenseRequest on a LicenseActivity, chosen by mode. Mode 0
 * tries the detected path first. If the install is still not ready, it either asks for the
 * original Generals folder or shows a snackbar. Mode 1 stores the request and opens the
 * game-folder picker, and other modes present the engine result with false.
 */
package com.obtebex.zerohour.license;

import java.io.File;

/**
 * Mode 0 handles the request once the game folders are known, or asks for the missing original
 * Generals folder; mode 1 switches to picking the game folder; other modes handle the request
 * directly.
 */
public final class PageOpener implements Runnable {
    public final byte mode;
    public final LicenseActivity activity;
    public final LicenseRequest request;

    public PageOpener(LicenseActivity activity, LicenseRequest request, byte mode) {
        this.mode = mode;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public void run() {
        byte mode = this.mode;
        LicenseRequest req = this.request;
        LicenseActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Stops when the activity is closing or its root layout is not built, since the
                // steps below work on the activity's UI.
                if (activity.isFinishing() || activity.rootLayout == null) {
                    return;
                }
                // When this returns true, the branch ends with no further step.
                if (!activity.applyDetectedPath(req, false)) {
                    LicenseStatus install = LicenseActivity.detectInstall(activity);
                    // The card appears only when storage is granted, the game folder is found
                    // without its base, and screenState is 7.
                    if (!install.isReady() && install.storageGranted && install.gameFound && !install.baseFound && activity.screenState == 7) {
                        boolean conflict = false;
                        // A one-element array so that the dialog callbacks and overlayClosedAction share
                        // one mutable flag.
                        boolean[] decided = {false};
                        if (req.path != null && !req.path.isEmpty()) {
                            String want = req.path.replaceFirst("/+$", "");
                            String current = install.gamePath != null ? install.gamePath.replaceFirst("/+$", "") : null;
                            // Trailing slashes are stripped first, so "/sdcard/ZH/" and
                            // "/sdcard/ZH" match. A request path with no detected game path is a
                            // conflict, and a null or empty request path never is.
                            conflict = current == null || !want.equals(current);
                        }
                        String modFolder = install.gamePath != null ? new File(install.gamePath).getName() : "";
                        String title = activity.russian ? "Нужна оригинальная Generals" : "The original Generals is needed";
                        String body = activity.russian
                                ? "Мод «" + modFolder + "» использует данные оригинальной Generals (Terrain.big, Textures.big, W3D.big). Укажите её папку или отмените смену."
                                : "The mod “" + modFolder + "” uses the original Generals data (Terrain.big, Textures.big, W3D.big). Set its folder or cancel the change.";
                        String negLabel = conflict ? (activity.russian ? "Отменить" : "Cancel") : (activity.russian ? "Позже" : "Later");
                        String posLabel = activity.russian ? "Указать Generals" : "Set Generals";
                        activity.showMessageCard("warning", -1005520, title, body,
                                negLabel, posLabel,
                                new LicenseTask4(activity, decided, (byte) 7),
                                new ResultRunnable(activity, decided, req, conflict, (byte) 0));
                        // The close action gets the same decided array and conflict value as both
                        // buttons, with mode 1 instead of 0.
                        activity.overlayClosedAction = new ResultRunnable(activity, decided, req, conflict, (byte) 1);
                        return;
                    } else if (!install.isReady()) {
                        // The setup screen is rebuilt unless screenState is 6, and only when the
                        // license is valid or one is needed.
                        if (activity.screenState != 6) {
                            if (LicenseGuard.isLicenseValid(activity) || LicenseGuard.needsLicense(activity)) {
                                activity.buildSetupScreen(false);
                            }
                        }
                        // The mod-specific text is used when a game folder was found without its
                        // base. Otherwise the user is asked to set the game folders.
                        String msg = install.gameFound && !install.baseFound
                                ? (ZeroFrontSupport.isRussianLocale(activity)
                                        ? "Этому моду нужна оригинальная Generals — укажите её выше."
                                        : "This mod needs the original Generals — set it above.")
                                : (activity.russian ? "Сначала укажите папки игры — ниже поиск по телефону" : "Set the game folders first — see the search below");
                        activity.showSnackbar(msg, "warning", -1005520);
                        return;
                    }
                    // Reached only when the install is ready.
                    activity.presentEngineResult(req, true);
                    return;
                }
                return;
            case 1:
                activity.pendingFolderRequest = activity.withCurrentGamePath(req);
                // Cleared before removeOverlay, so no close action set earlier, such as mode 0's,
                // remains once the picker opens.
                activity.overlayClosedAction = null;
                activity.removeOverlay();
                activity.openSetupActivity("pick_game");
                return;
            default:
                activity.presentEngineResult(req, false);
                return;
        }
    }
}
