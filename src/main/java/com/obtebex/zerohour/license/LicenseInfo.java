/*
 * Mutable holder for one license record's name, count, start and end values.
 */
package com.obtebex.zerohour.license;

public final class LicenseInfo {
    public int count;
    public long end;
    public String name;
    public long start;
}
