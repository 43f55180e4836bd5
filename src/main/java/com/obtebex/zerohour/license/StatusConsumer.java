/*
 * Receives the outcome of a diagnostics report send, with its report id, and records both in
 * HelpDialog's static fields. If no help dialog is showing, it reports the outcome in a long toast
 * and resets the state to 0. Otherwise it stops the dialog's spinner and rebuilds its content as a
 * result page with buttons for the next step.
 */
package com.obtebex.zerohour.license;

public final class StatusConsumer implements java.util.function.BiConsumer {
    public final android.content.Context context;
    public final boolean russian;

    public StatusConsumer(android.content.Context context, boolean russian) {
        this.context = context;
        this.russian = russian;
    }

    @Override
    public final void accept(java.lang.Object resultObject, java.lang.Object reportIdObject) {
        // resultObject must be a non-null Boolean because it is unboxed below.
        Boolean result = (Boolean) resultObject;
        java.lang.String reportId = (java.lang.String) reportIdObject;
        HelpDialog.lastReportId = reportId;
        // State 2 marks a sent report and 3 a failed one; 0, set after a toast, is the idle value.
        HelpDialog.diagnosticsState = result ? 2 : 3;
        HelpDialog dialog = HelpDialog.current;
        // A dialog that still exists but was dismissed is treated like no dialog, so the result
        // goes to a toast.
        if (dialog == null || dialog.dismissed) {
            // The id is added only when it is non-empty: id "57" gives "Report #57 sent", and an
            // empty id gives "Report sent". reportId must not be null on this path.
            android.widget.Toast.makeText(context, result
                            ? (russian
                            ? Strings.concat3("Отчёт", !reportId.isEmpty() ? " №".concat(reportId) : "", " отправлен")
                            : Strings.concat3("Report", !reportId.isEmpty() ? " #".concat(reportId) : "", " sent"))
                            : (russian
                            ? "Отчёт не отправился: нет связи с сервером. Откройте «Помощь» и поделитесь архивом."
                            : "The report was not sent: no connection. Open Help and share the archive."),
                    android.widget.Toast.LENGTH_LONG).show();
            HelpDialog.diagnosticsState = 0;
            return;
        }
        if (dialog.spinnerAnimator != null) {
            dialog.spinnerAnimator.cancel();
            dialog.spinnerAnimator = null;
        }
        // The dialog's previous content is removed so the result page replaces it.
        dialog.content.removeAllViews();
        android.widget.LinearLayout box = dialog.views.createVerticalLayout();
        box.setPadding(dialog.views.dp(20.0f), dialog.views.dp(8.0f), dialog.views.dp(20.0f), dialog.views.dp(8.0f));
        // ok is derived from the state written above, so it matches result.
        boolean ok = HelpDialog.diagnosticsState == 2;
        // A null lastReportId is treated as an empty id, which leaves the number out of the title.
        final java.lang.String id = HelpDialog.lastReportId == null ? "" : HelpDialog.lastReportId;
        box.addView(dialog.views.createIconFrame(ok ? "check_circle" : "warning", ok ? -8402566 : -2534577, 44, 22, 0.14f, 0.0f));
        java.lang.String title = ok
                ? (dialog.russian
                ? Strings.concat3("Отчёт", !id.isEmpty() ? " №".concat(id) : "", " отправлен")
                : Strings.concat3("Report", !id.isEmpty() ? " #".concat(id) : "", " sent"))
                : (dialog.russian ? "Не отправилось" : "Not sent");
        dialog.views.addWithTopMargin(box, dialog.views.createText(title, 19.0f, -2698296, Brand.display()), 14);
        java.lang.String hint = ok
                ? (dialog.russian
                ? "Поддержка уже видит ваш телефон, папки и журналы обоих движков. Откройте бота и коротко опишите проблему — ответ придёт туда."
                : "Support can already see your phone, folders and the logs of both engines. Open the bot and briefly describe the problem — the reply comes there.")
                : (dialog.russian
                ? "Нет связи с сервером или отчёт не ушёл. Соберём один архив с журналами — перешлите его в чат поддержки."
                : "No connection to the server, or the report did not go through. We'll build one archive with the logs — forward it to the support chat.");
        android.widget.TextView tv = dialog.views.createText(hint, 14.0f, -4935000, Brand.body());
        tv.setLineSpacing(0.0f, 1.3f);
        dialog.views.addWithTopMargin(box, tv, 6);
        if (ok) {
            // The contact button's ClickHandler keeps the report id, with action 1.
            android.view.View.OnClickListener contactBot = new ClickHandler(dialog, id, (byte) 1);
            dialog.views.addWithTopMargin(box, dialog.views.createButton(0, "send", dialog.russian ? "Написать в поддержку" : "Contact support", 15.0f, 52, contactBot), 16);
        } else {
            // On failure, ButtonClickListener2 ids 2 and 3 are used for share and retry.
            dialog.views.addWithTopMargin(box, dialog.views.createButton(0, "share", dialog.russian ? "Поделиться архивом" : "Share the archive", 15.0f, 52, new ButtonClickListener2(dialog, (byte) 2)), 16);
            dialog.views.addWithTopMargin(box, dialog.views.createButton(1, "refresh", dialog.russian ? "Повторить отправку" : "Try again", 14.0f, 48, new ButtonClickListener2(dialog, (byte) 3)), 8);
        }
        // The Back button, id 4, is added for both outcomes.
        dialog.views.addWithTopMargin(box, dialog.views.createButton(2, null, dialog.russian ? "Назад" : "Back", 14.0f, 44, new ButtonClickListener2(dialog, (byte) 4)), 8);
        // The box is attached only after all its children have been added.
        dialog.content.addView(box);
    }
}
