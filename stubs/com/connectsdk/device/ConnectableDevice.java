// Stand-in for Connect SDK's ConnectableDevice: a Cast device with a name, its capabilities and
// one media player whose media lasts the given length. connect and disconnect answer at once, on
// the main looper.
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.MediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConnectableDevice {
    private final String friendlyName;
    private final List<String> capabilities;
    private final MediaPlayer mediaPlayer;
    private final List<ConnectableDeviceListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ConnectableDevice(String friendlyName, long mediaLengthMs, String... capabilities) {
        this.friendlyName = friendlyName;
        this.capabilities = Arrays.asList(capabilities);
        this.mediaPlayer = new MediaPlayer(mediaLengthMs);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void addListener(ConnectableDeviceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void connect() {
        handler.post(() -> {
            for (ConnectableDeviceListener listener : new ArrayList<>(listeners)) {
                listener.onDeviceReady(this);
            }
        });
    }

    public void disconnect() {
        handler.post(() -> {
            for (ConnectableDeviceListener listener : new ArrayList<>(listeners)) {
                listener.onDeviceDisconnected(this);
            }
        });
    }

    // The picker's list shows this.
    @Override
    public String toString() {
        return friendlyName;
    }
}
