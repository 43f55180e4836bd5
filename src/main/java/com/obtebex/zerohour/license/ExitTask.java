/*
 * Runnable that kills the app's own process at once for type 0 and does nothing for any other
 * type.
 */
package com.obtebex.zerohour.license;

public final class ExitTask implements Runnable {
    public final byte type;

    public ExitTask(byte type) {
        this.type = type;
    }

    private final void doNothing() {
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            default:
                return;
        }
    }
}
