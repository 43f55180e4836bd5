/*
 * Forwards audio device add and remove callbacks to ZeroFrontSupport.logAudioRoutes, tagging each
 * batch "added" or "removed" so both share one logging path.
 */
package com.obtebex.zerohour.license;

public final class AudioDeviceLogger extends android.media.AudioDeviceCallback {
    @Override
    public final void onAudioDevicesAdded(android.media.AudioDeviceInfo[] addedDevices) {
        ZeroFrontSupport.logAudioRoutes("added", addedDevices);
    }

    @Override
    public final void onAudioDevicesRemoved(android.media.AudioDeviceInfo[] removedDevices) {
        ZeroFrontSupport.logAudioRoutes("removed", removedDevices);
    }
}
