/*
 * Tests INI-style text lines for a RemoteIP entry, in one of two modes fixed by which constructor
 * was used.
 */
package com.obtebex.zerohour.license;

import java.util.function.Predicate;

public final class RemoteIpPredicate implements Predicate {
    /**
     * 1 from the no-argument constructor checks the raw line prefix; 0 from the other constructor,
     * whose argument is not read, checks the parsed key.
     */
    public final byte mode;

    public RemoteIpPredicate() {
        this.mode = 1;
    }

    public RemoteIpPredicate(RemoteIpPredicate other) {
        this.mode = 0;
    }

    @Override
    public final boolean test(Object arg) {
        // Any input that is not a String throws ClassCastException here.
        String line = (String) arg;
        switch (mode) {
            case 0:
                // Match on the parsed key of the line
                String key = IniFile.keyOf(line);
                // A line with no parsed key, where keyOf returns null, never matches.
                return key != null && key.startsWith("RemoteIP");
            default:
                // This is a raw prefix check, so "  RemoteIP=1", with leading spaces, does not
                // match.
                return line.startsWith("RemoteIP");
        }
    }
}
