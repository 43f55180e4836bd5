/*
 * Orders objects by the mode fixed at construction: mode 2 compares strings, mode 3 compares map
 * entries by count, and every other mode compares File names ignoring case.
 */
package com.obtebex.zerohour.license;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * Comparator with a {@code mode}: files by name ignoring case, strings ignoring case, or map
 * entries by their integer value in descending order.
 */
public final class FileNameComparator implements Comparator<Object> {
    public final byte mode;

    public FileNameComparator(byte mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object o1, Object o2) {
        switch (mode) {
            case 0: {
                File fa = (File) o1;
                File fb = (File) o2;
                // compareToIgnoreCase compares character by character after case folding, so
                // "b.txt" sorts after "A.txt".
                return fa.getName().compareToIgnoreCase(fb.getName());
            }
            case 1: {
                File fa = (File) o1;
                File fb = (File) o2;
                return fa.getName().compareToIgnoreCase(fb.getName());
            }
            case 2: {
                String a = (String) o1;
                String b = (String) o2;
                Locale root = Locale.ROOT;
                // Lower-cases with Locale.ROOT so the order does not shift with the device
                // language, as it could under the Turkish dotted and dotless i rules.
                return a.toLowerCase(root).compareTo(b.toLowerCase(root));
            }
            case 3: {
                Map.Entry<String, Integer> first = (Map.Entry<String, Integer>) o1;
                Map.Entry<String, Integer> second = (Map.Entry<String, Integer>) o2;
                // Subtracting first from second sorts in descending order: counts 3 and 7 give 7 -
                // 3 = 4, so the entry with 7 comes first. Values are unboxed, so they must not be
                // null.
                return second.getValue() - first.getValue(); // largest count first
            }
            case 4: {
                File fa = (File) o1;
                File fb = (File) o2;
                return fa.getName().compareToIgnoreCase(fb.getName());
            }
            default: {
                File fa = (File) o1;
                File fb = (File) o2;
                return fa.getName().compareToIgnoreCase(fb.getName());
            }
        }
    }
}
