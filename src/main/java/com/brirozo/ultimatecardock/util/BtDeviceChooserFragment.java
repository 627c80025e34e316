/*
 * Shows a dialog listing paired Bluetooth devices and passes the chosen device's name and address
 * to the hosting SettingsStartStop activity. onCreateDialog fills the devices list through
 * loadDevices before wrapping it in a BtDeviceAdapter, so the adapter and the click handler share
 * one list. The first row is a placeholder entry with address "0", so the list has at least one
 * row even without a Bluetooth adapter.
 */
package com.brirozo.ultimatecardock.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.settingsmenu.SettingsStartStop;

import java.util.ArrayList;
import java.util.Set;

public class BtDeviceChooserFragment extends DialogFragment {

    ArrayList<BtDeviceEntry> devices = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        loadDevices();
        ArrayAdapter<BtDeviceEntry> adapter = new BtDeviceAdapter(context, 0, devices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bt_chooser)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    // The which value is the clicked row position, so it indexes devices directly;
                    // picking the placeholder row saves its label text with address "0".
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SettingsStartStop) getActivity()).saveBluetoothDevice(devices.get(which).name, devices.get(which).address);
                    }
                });

        return builder.create();
    }

    private void loadDevices() {
        devices.add(new BtDeviceEntry(0, getString(R.string.set_btdevice), "0"));

        // Create a list of paired Bluetooth devices
        int id = 0;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter, only the placeholder row is listed.
        if (adapter == null) return;
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        for (BluetoothDevice bt : pairedDevices) {
            // Devices that report no name are skipped, and ids count only the added devices, so
            // the first real device gets id 1.
            if (bt.getName() != null) {
                devices.add(new BtDeviceEntry(++id, bt.getName(), bt.getAddress()));
            }
        }
    }
}
