/*
 * Builds the subscription chip. Trial mode gets a translucent amber background from
 * StateHolder.withAlpha(0.16f, ...), and a paid subscription gets a fixed dark background. Only
 * trialMode and russian affect the chip; buildLabel does not read the other fields.
 */
package com.obtebex.zerohour.license;

import android.widget.TextView;

public final class SubscriptionLabel {
    public final LicenseActivity activity;
    public boolean trialMode;

    public SubscriptionLabel(LicenseActivity activity) {
        super();
        this.activity = activity;
    }
    public boolean endingSoon;
    public float remainingFraction;
    public String primaryText, secondaryText, tertiaryText;

    public TextView buildLabel() {
        final TextView label;
        if (trialMode) {
            label = activity.ui.createChip(activity.russian ? "Пробный период" : "Free trial", 0xFFF0A830, StateHolder.withAlpha(0.16f, 0xFFF0A830), null);
        } else {
            label = activity.ui.createChip(activity.russian ? "Подписка" : "Subscription", 0xFFF0A830, 0xFF3D2E12, null);
        }
        return label;
    }
}
