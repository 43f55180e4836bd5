/*
 * Handles taps on the license screen by action code: 0 opens the settings sheet, and any other
 * value opens the help dialog with false. The settings sheet is built top to bottom in a content
 * column: the title, the default-engine section, the engine cards, then two settings rows. The
 * column is attached as a scrolling sheet only at the end.
 */
package com.obtebex.zerohour.license;

import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;

/**
 * Обработчик нажатий экрана лицензии: 0 — шторка настроек, иначе — справка.
 */
public final class LicenseClickListener implements View.OnClickListener {
    public final byte action;
    public final LicenseActivity activity;

    public LicenseClickListener(LicenseActivity a, byte action) {
        this.action = action;
        this.activity = a;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0 -> {
                PathInterpolator ANIM = LicenseActivity.STANDARD_EASING;
                LicenseActivity a = activity;
                // A non-null reason is passed to the engine list, where it leaves the reforged
                // card without a tap handler.
                String unavailableReason = ZeroFrontSupport.getUnavailableReason(a);
                LinearLayout sheet = a.createSheet();
                LinearLayout content = a.ui.createVerticalLayout();
                
                LinearLayout headerRow = a.ui.createVerticalLayout();
                headerRow.setPadding(a.ui.dp(20), a.ui.dp(4), a.ui.dp(20), a.ui.dp(8));
                headerRow.addView(a.ui.createText(a.russian ? "Настройки" : "Settings", 18, 0xFFD6D3C8,
                        Brand.display()));
                content.addView(headerRow);

                LinearLayout priority = a.ui.createVerticalLayout();
                priority.setPadding(a.ui.dp(20), a.ui.dp(8), a.ui.dp(20), a.ui.dp(8));
                priority.addView(a.ui.createUppercaseText(
                        ZeroFrontSupport.isRussianLocale(a) ? "Движок, раскрытый первым" :
                        "Engine shown first",
                        11, 0.12f, 0xFF8E918A));
                a.ui.addWithTopMargin(priority, a.ui.createCaption(
                        ZeroFrontSupport.isRussianLocale(a) ?
                        "Какая карточка раскрыта в шторке «Играть». Шторка с выбором показывается всегда." :
                        "Which card is expanded in the Play sheet. The chooser is always shown."), 4);
                content.addView(priority);
                
                // The engine cards are built into this row.
                LinearLayout statusRow = a.ui.createVerticalLayout();
                statusRow.setPadding(a.ui.dp(16), 0, a.ui.dp(16), a.ui.dp(8));
                content.addView(statusRow);
                
                // Переменная для рекурсивного вызова (self-reference)
                Runnable[] selfRef = new Runnable[1];
                selfRef[0] = new BackgroundTask2(a, statusRow, unavailableReason, selfRef);
                selfRef[0].run();

                // Пункты настроек Reforged и классической игры.
                content.addView(a.createSheetRow("tune",
                        a.russian ? "Настройки Reforged" : "Reforged settings", 0,
                        "chevron_right", null,
                        new LicenseActionTask(a, (byte) 15)));
                content.addView(a.createSheetRow("tune",
                        a.russian ? "Настройки классической игры" : "Classic game settings", 0,
                        "chevron_right", null,
                        new LicenseActionTask(a, (byte) 16)));

                // The sheet is shown only after all rows have been added.
                a.addScrollSheet(sheet, content);
            }
            default -> {
                PathInterpolator ANIM = LicenseActivity.STANDARD_EASING;
                // Any action other than 0 lands here.
                HelpDialog.show(activity, false);
            }
        }
    }
}
