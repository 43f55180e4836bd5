package com.obtebex.zerohour.license;

public final class CheckResultSupplier implements java.util.function.Supplier {
    public final boolean[] showFirst;
    public final String[] engineChoice;
    public final boolean flag;

    public CheckResultSupplier(boolean flag, String[] engineChoice, boolean[] showFirst) {
        this.flag = flag;
        this.engineChoice = engineChoice;
        this.showFirst = showFirst;
    }

    /**
     * engineChoice[0] and showFirst[0] are read when get() is called, not at construction, so later
     * writes to the shared arrays are seen. Both arrays need at least one element.
     */
    @Override
    public final Object get() {
        android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
        return new LicenseRequest(flag, engineChoice[0], showFirst[0], null, 0);
    }
}
