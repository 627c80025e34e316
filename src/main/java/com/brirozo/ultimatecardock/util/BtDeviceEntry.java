package com.brirozo.ultimatecardock.util;

/**
 * A paired Bluetooth device, or the "any device" entry, in the device chooser.
 */
public class BtDeviceEntry {
    public int id;
    public String name;
    public String address;

    public BtDeviceEntry(int id, String name, String address) {
        this.id = id;
        this.name = name;
        this.address = address;
    }

    @Override
    public String toString() {
        return name;
    }
}
