// Stand-in for Connect SDK's DiscoveryManager. It searches no network: a device appears when it is
// handed to addDevice, which stands for the network finding it. Answers come on the main looper.
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryManager {
    private static DiscoveryManager instance;

    private final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();
    private final List<DiscoveryManagerListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        instance = new DiscoveryManager();
    }

    public static DiscoveryManager getInstance() {
        return instance;
    }

    public void registerDeviceService(Class<?> deviceService, Class<?> discoveryProvider) {
    }

    public void start() {
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    public Map<String, ConnectableDevice> getAllDevices() {
        return devices;
    }

    public void addDevice(final ConnectableDevice device) {
        handler.post(() -> {
            devices.put(device.getFriendlyName(), device);
            for (DiscoveryManagerListener listener : new ArrayList<>(listeners)) {
                listener.onDeviceAdded(this, device);
            }
        });
    }
}
