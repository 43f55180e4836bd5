package com.obtebex.zerohour.license;

/**
 * A request to change the mod or game folder, kept until the folder is chosen. ok, message and
 * canRetry are what the engine picker reopens with (showEnginePicker's three arguments: the
 * trial-play flag, the engine choice and "show first"), path the game folder, and kind where to
 * come back: 0 the engine picker, 1 the Reforged settings, 2 the home screen.
 */
public final class LicenseRequest {
    public final boolean ok;
    public final String message;
    public final boolean canRetry;
    public final String path;
    public final int kind;

    public LicenseRequest(boolean ok, String message, boolean canRetry, String path, int kind) {
        this.ok = ok;
        this.message = message;
        this.canRetry = canRetry;
        this.path = path;
        this.kind = kind;
    }
}
