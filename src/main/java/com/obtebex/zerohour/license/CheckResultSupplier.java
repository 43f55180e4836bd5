package com.obtebex.zerohour.license;

public final class CheckResultSupplier implements java.util.function.Supplier {
    public final boolean[] flags;
    public final String[] names;
    public final boolean flag;

    public CheckResultSupplier(boolean flag, String[] names, boolean[] flags) {
        this.flag = flag;
        this.names = names;
        this.flags = flags;
    }

    /**
     * names[0] and flags[0] are read when get() is called, not at construction, so later writes to
     * the shared arrays are seen. Both arrays need at least one element.
     */
    @Override
    public final Object get() {
        android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
        return new LicenseRequest(flag, names[0], flags[0], null, 0);
    }
}
