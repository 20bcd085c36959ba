// Stand-in for Connect SDK's DevicePicker: a plain dialog listing the discovered devices by name.
package com.connectsdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.connectsdk.discovery.DiscoveryManager;

import java.util.ArrayList;

public class DevicePicker {
    private final Activity activity;

    public DevicePicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * A tapped device closes the dialog and goes to the listener, whose parent's
     * getItemAtPosition gives the ConnectableDevice.
     */
    public AlertDialog getPickerDialog(String title, final AdapterView.OnItemClickListener listener) {
        ArrayAdapter<ConnectableDevice> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1,
                new ArrayList<>(DiscoveryManager.getInstance().getAllDevices().values()));
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setAdapter(adapter, (dialog, which) -> listener.onItemClick(
                        ((AlertDialog) dialog).getListView(), null, which, which))
                .create();
    }
}
