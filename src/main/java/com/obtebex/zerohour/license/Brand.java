package com.obtebex.zerohour.license;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typefaces, taken from the platform's font families (the code names no font file for
 * them): display for titles, buttons and caps labels, body for running text, bold for values,
 * monospace for paths, logs and keys. loadFonts is cheap after its first call.
 */
public final class Brand {
    private static Typeface display;
    private static Typeface body;
    private static Typeface bold;
    private static Typeface monospace;

    public static void loadFonts(Context context) {
        if (display != null) return;
        body = Typeface.create("sans-serif", Typeface.NORMAL);
        bold = Typeface.create("sans-serif", Typeface.BOLD);
        monospace = Typeface.MONOSPACE;
        // Set last: a non-null display means all four are there.
        display = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    }

    public static Typeface display() {
        loadFonts(null);
        return display;
    }

    public static Typeface body() {
        loadFonts(null);
        return body;
    }

    public static Typeface bold() {
        loadFonts(null);
        return bold;
    }

    public static Typeface monospace() {
        loadFonts(null);
        return monospace;
    }
}
