/*
 * Saves the text of the nick field into the "gzh_lic" preferences after each edit.
 */
package com.obtebex.zerohour.license;

public final class NickTextWatcher implements android.text.TextWatcher {
    public final LicenseActivity activity;

    public NickTextWatcher(LicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTextChanged(java.lang.CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void beforeTextChanged(java.lang.CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(android.text.Editable editable) {
        // Blank text is not written, so clearing the field keeps the last saved nick; "  Ann " is
        // stored as "Ann", and apply() writes asynchronously.
        if (editable.toString().trim().length() > 0) {
            activity.getApplicationContext().getSharedPreferences("gzh_lic", 0).edit().putString("nick", editable.toString().trim()).apply();
        }
    }
}
