// Stand-in for Connect SDK's ConnectableDevice: a Cast device with a name, its capabilities and
// one media player whose media lasts the given length. connect and disconnect answer at once, on
// the main looper; connect to a device that is not reachable answers onConnectionFailed.
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConnectableDevice {
    private final String friendlyName;
    private final List<String> capabilities;
    private final MediaPlayer mediaPlayer;
    private final List<ConnectableDeviceListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean reachable = true;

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

    /** Stands for the device going off or on the network. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void connect() {
        handler.post(() -> {
            for (ConnectableDeviceListener listener : new ArrayList<>(listeners)) {
                if (reachable) listener.onDeviceReady(this);
                else listener.onConnectionFailed(this, new ServiceCommandError());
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
