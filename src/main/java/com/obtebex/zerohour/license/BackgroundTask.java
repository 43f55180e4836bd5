package com.obtebex.zerohour.license;

import android.util.Log;

import java.io.File;

/**
 * Runnable for several small jobs, selected by type.
 */
public final class BackgroundTask implements Runnable {
    public final byte type;
    public final Object state;

    public BackgroundTask(Object state, byte type) {
        this.type = type;
        this.state = state;
    }

    public final void run() {
        switch (type) {
            case 0 -> ((UpdateInstaller) state).startDownload();
            case 1 -> {   // snap the scroll position to the nearest page boundary
                SnapScrollView viewPager = (SnapScrollView) state;
                // Pages are 284 dp wide. With a 568 px page and scrollX 900, 900/568 ≈ 1.58 rounds
                // to page 2, so the view scrolls to 1136.
                int pageWidth = viewPager.activity.ui.dp(284.0F);
                int nearestPage = Math.round((float) viewPager.getScrollX() / pageWidth);
                viewPager.smoothScrollTo(nearestPage * pageWidth, 0);
            }
            case 2 -> {   // append a memory report to the file every two minutes until interrupted
                File memoryLog = (File) state;
                long meterStartedMs = System.currentTimeMillis();
                try {
                    while (true) {
                        // Errors while building or writing a sample are swallowed so sampling
                        // continues. Only an interrupt during the sleep ends the loop.
                        try {
                            String sample = ZeroFrontSupport.buildMemoryReport(meterStartedMs);
                            ZeroFrontSupport.appendTimestampedLine(memoryLog, sample);
                        } catch (Throwable ignored) {
                        }
                        Thread.sleep(120_000L);
                    }
                } catch (InterruptedException ignored) {
                }
            }

            default -> {   // log memory info every five seconds until the flag is set
                boolean[] stopped = (boolean[]) state;
                // The array is a shared flag that another thread sets to true. It is checked only
                // once every five seconds.
                while (!stopped[0]) {
                    Log.i("ZFMem", ZeroFrontSupport.describeMemoryUsage());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
            }
        }
    }
}
