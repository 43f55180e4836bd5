/*
 * Routes a help dialog button click to one HelpDialog action, chosen by the type code given at
 * construction, so one listener class can serve several buttons.
 */
package com.obtebex.zerohour.license;

import android.view.View;

public final class ButtonClickListener2 implements View.OnClickListener {
    public final byte type;
    public final HelpDialog owner;

    public ButtonClickListener2(HelpDialog owner, byte type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                this.owner.dismiss(true);
                return;
            case 1:
                this.owner.dismiss(true);
                return;
            case 2:
                this.owner.zipLogs();
                return;
            case 3:
                // Types 3 and 4 reset the shared static diagnosticsState to 0 before they act. Any
                // code above 4 calls sendDiagnostics without that reset.
                HelpDialog.diagnosticsState = 0;
                this.owner.sendDiagnostics();
                return;
            case 4:
                HelpDialog.diagnosticsState = 0;
                this.owner.buildMenu();
                return;
            default:
                this.owner.sendDiagnostics();
                return;
        }
    }
}
