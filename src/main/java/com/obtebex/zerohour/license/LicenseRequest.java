package com.obtebex.zerohour.license;

/**
 * A request to change the mod or game folder, kept until the folder is chosen. trialPlay, engine
 * and showFirst are what the engine picker reopens with (showEnginePicker's three arguments), path
 * the game folder, and kind where to come back: 0 the engine picker, 1 the Reforged settings, 2
 * the home screen.
 */
public final class LicenseRequest {
    public final boolean trialPlay;
    public final String engine;
    public final boolean showFirst;
    public final String path;
    public final int kind;

    public LicenseRequest(boolean trialPlay, String engine, boolean showFirst, String path, int kind) {
        this.trialPlay = trialPlay;
        this.engine = engine;
        this.showFirst = showFirst;
        this.path = path;
        this.kind = kind;
    }
}
