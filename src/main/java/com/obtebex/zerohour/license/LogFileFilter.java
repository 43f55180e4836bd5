/*
 * Filters directory listings to names beginning with "run-"; every mode applies the same test, and
 * the directory argument is not consulted.
 */
package com.obtebex.zerohour.license;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts file names with the "run-" prefix. */
public final class LogFileFilter implements FilenameFilter {
    public final byte mode;

    public LogFileFilter(byte mode) {
        this.mode = mode;
    }

    @Override
    public boolean accept(File dir, String name) {
        switch (mode) {
            case 0:
                return name.startsWith("run-");
            default:
                return name.startsWith("run-");
        }
    }
}
