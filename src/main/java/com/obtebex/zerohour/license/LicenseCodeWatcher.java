package com.obtebex.zerohour.license;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.Locale;

/** Reformats a typed license code and hides the error view once the code matches. */
public final class LicenseCodeWatcher implements TextWatcher {
    public final LicenseActivity activity;
    public boolean suppressed;

    public LicenseCodeWatcher(LicenseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {
        // s.replace below triggers afterTextChanged again, and this flag stops that nested call.
        if (suppressed) return;
        String raw = s.toString();
        String upper = raw == null ? "" : raw.toUpperCase(Locale.ROOT);
        // Non-alphanumerics are dropped. For example, "zf 1234-5678-abcd" becomes
        // "ZF12345678ABCD", 14 characters.
        String compact = upper.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        // A complete code is "ZF" followed by twelve characters
        String formatted = compact.length() == 14 && compact.startsWith("ZF") ? ZfCodeUtils.formatCode(compact.substring(2)) : null;
        // Text is replaced only when it differs, so an already formatted code is left alone.
        if (formatted != null && !formatted.equals(s.toString())) {
            suppressed = true;
            s.replace(0, s.length(), formatted);
            suppressed = false;
        }
        // The page is hidden only when the formatted code equals clipboardKey and the page is
        // visible.
        if (activity.pageLayout != null && activity.pageLayout.getVisibility() == View.VISIBLE && formatted != null && formatted.equals(activity.clipboardKey)) {
            activity.pageLayout.setVisibility(View.GONE);
        }
    }
}
