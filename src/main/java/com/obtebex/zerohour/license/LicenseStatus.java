package com.obtebex.zerohour.license;

public final class LicenseStatus {
    public boolean checked;
    public boolean verified;
    public boolean trial;
    public boolean licensed;
    public String owner;
    public String deviceId;
    public String licenseKey;
    public boolean registered;
    public boolean offline;

    /**
     * Active requires both the licensed and verified flags.
     */
    public boolean isActive() { return licensed && verified; }
}
