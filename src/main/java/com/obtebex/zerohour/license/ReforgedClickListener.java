package com.obtebex.zerohour.license;

public final class ReforgedClickListener implements android.view.View.OnClickListener {
    public final byte actionId;
    public final ReforgedActivity activity;

    public ReforgedClickListener(ReforgedActivity activity, byte actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Id 0 sends a report and id 1 closes the activity. Every other id, not only 2, opens
        // help.
        switch (actionId) {
        case 0: ReforgedActivity.sendReport(activity, view); return;
        case 1: ReforgedActivity.closeActivity(activity, view); return;
        default:
            ReforgedActivity.showHelp(activity, view);
            return;
        }
    }
}
