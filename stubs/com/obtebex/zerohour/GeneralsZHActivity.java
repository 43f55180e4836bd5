/*
 * Stand-in for the Classic engine (com.obtebex.zerohour.GeneralsZHActivity), which is not part of
 * this project: a plain activity that shows it was started and with which game folder (the
 * launcher starts it with no extras; the folders are the ones saved in "generalszh_setup").
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.obtebex.zerohour.license.BackgroundTask;
import com.obtebex.zerohour.license.LicenseRefresher;

import java.io.File;

public class GeneralsZHActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences setup = getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE);
        TextView view = new TextView(this);
        view.setText("Classic engine stand-in: started.\nGame folder: "
                + setup.getString("game_path", "(none)") + "\nGenerals folder: "
                + setup.getString("base_generals_path", "(none)"));
        setContentView(view);
        // What the game starts beside itself: the in-game licence check, and the memory log the
        // launcher's reports read (the previous run's kept as zf-mem-prev.log).
        File memLog = new File(getFilesDir(), "zf-mem.log");
        memLog.renameTo(new File(getFilesDir(), "zf-mem-prev.log"));
        licenseLoop = new Thread(new LicenseRefresher(getApplicationContext(), (byte) 1), "zf-lic");
        memoryLog = new Thread(new BackgroundTask(memLog, (byte) 2), "zf-mem");
        for (Thread t : new Thread[] {licenseLoop, memoryLog}) {
            t.setDaemon(true);
            t.start();
        }
    }

    private Thread licenseLoop;
    private Thread memoryLog;

    @Override
    protected void onDestroy() {
        if (licenseLoop != null) licenseLoop.interrupt();
        if (memoryLog != null) memoryLog.interrupt();
        super.onDestroy();
    }
}
