package com.obtebex.zerohour.license;

public final class LicenseStatus {
    public boolean unprepared;
    public boolean baseFound;
    public boolean pathFromMarker;
    public boolean gameFound;
    public String basePath;
    public String gamePath;
    public String savedGamePath;
    public boolean storageGranted;
    public boolean selfContained;

    /**
     * Ready requires both the game and the base folder.
     */
    public boolean isReady() { return gameFound && baseFound; }
}
