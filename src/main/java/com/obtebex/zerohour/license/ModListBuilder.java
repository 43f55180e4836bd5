/*
 * Rebuilds the engine choice list inside container. It clears the container and adds two option
 * cards, classic then reforged, through the activity's buildOptionCard. Shared state comes in as
 * one-element arrays (engineChoice, showFirst, rebuilder), so the handlers created here hold the
 * same arrays as the code that made this builder. The active card carries a panel with the mod
 * path, a change button, a play button and, on the reforged card, a settings button. Each
 * selectable card gets a PingTask built from engineChoice, its id and rebuilder.
 */
package com.obtebex.zerohour.license;

import android.text.TextUtils;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ModListBuilder implements Runnable {
    public final LicenseActivity activity;
    public final LinearLayout container;
    public final String unavailableReason;
    public final String[] engineChoice;
    public final LicenseStatus install;
    public final boolean showPlay;
    public final boolean[] showFirst;
    public final Runnable[] rebuilder;

    public ModListBuilder(LicenseActivity activity, LinearLayout container, String unavailableReason, String[] engineChoice, LicenseStatus install, boolean showPlay, boolean[] showFirst, Runnable[] rebuilder) {
        this.activity = activity;
        this.container = container;
        this.unavailableReason = unavailableReason;
        this.engineChoice = engineChoice;
        this.install = install;
        this.showPlay = showPlay;
        this.showFirst = showFirst;
        this.rebuilder = rebuilder;
    }

    @Override
	public void run() {
        PathInterpolator standardEasing = LicenseActivity.STANDARD_EASING;
        // Clearing first lets run() be called again without piling up cards. Each run leaves
        // exactly two cards.
        this.container.removeAllViews();
        for (int index = 0; index < 2; ++index) {
            String id = index == 1 ? "reforged" : "classic";
            // While unavailableReason is set, the reforged card counts as not installed. It gets no
            // panel and no select action.
            boolean requestedNotInstalled = index == 1 && this.unavailableReason != null;
            // Only the card whose id equals engineChoice[0] is active. Only the active card gets the
            // panel with the path, change and play buttons.
            boolean active = id.equals(this.engineChoice[0]) && !requestedNotInstalled;
            LinearLayout panel = null;
            if (active) {
                panel = this.activity.ui.createVerticalLayout();
                // The supplier holds references to the engineChoice and showFirst arrays, not
                // copies, so the change button's handler sees later writes to them.
                CheckResultSupplier requestSupplier = new CheckResultSupplier(this.showPlay, this.engineChoice, this.showFirst);
                LinearLayout row = this.activity.ui.createRow();
                row.setGravity(16);
                row.addView(this.activity.ui.createIcon(18, -10870, "folder_open"));
                // The path label is kept to one line and ellipsized at the end. Width 0 with
                // weight 1 makes it take whatever row width the icon leaves.
                TextView path = this.activity.ui.createText(ModScanner2.describeMod(this.install.gamePath, this.activity.russian), 14.0f, -2698296, Brand.body());
                path.setSingleLine(true);
                path.setEllipsize(TextUtils.TruncateAt.END);
                path.setPadding(this.activity.ui.dp(8.0f), 0, 0, 0);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1.0f);
                row.addView(path, lp);
                this.activity.ui.addWithTopMargin(panel, row, 0);
                StateHolder uiFactory = this.activity.ui;
                String string = ZeroFrontSupport.isRussianLocale(this.activity) ? "Сменить мод" : "Change mod";
                LicenseButton changeBtn = uiFactory.createButton(1, "folder_open", string, 14.0f, 44, new ClickHandler(this.activity, requestSupplier, (byte) 2));
                this.activity.ui.addWithTopMargin(panel, changeBtn, 8);
                GameSetupClickListener playListener = new GameSetupClickListener(this.activity, this.showFirst, id, this.showPlay);
				LicenseButton playBtn = uiFactory.createButton(0, "play_arrow", this.activity.russian ? "Играть" : "Play", 16.0f, 52, playListener);
                this.activity.ui.addWithTopMargin(panel, playBtn, 8);
                if (index == 1) {
                    StateHolder uiFactory2 = this.activity.ui;
                    string = this.activity.russian ? "Настройки Reforged" : "Reforged settings";
                    LicenseButton settingsBtn = uiFactory2.createButton(2, "tune", string, 13.0f, 40, new ActionClickListener2(this.activity, (byte) 1));
                    uiFactory2.addWithTopMargin(panel, settingsBtn, 4);
                }
            }
            // Index 0 gets no top margin and index 1 a margin of 10. active is passed twice, and
            // the blocked reforged card gets null in place of a PingTask.
            this.activity.ui.addWithTopMargin(this.container, this.activity.buildOptionCard(id, active, active, this.unavailableReason, panel, !requestedNotInstalled ? new PingTask(this.engineChoice, id, this.rebuilder, (byte) 2) : null), index == 0 ? 0 : 10);
        }
    }
}
