package com.dalralix.bleappphone.Graphics;

/**
 * One row of the reader list: the name shown and the reader's MAC address.
 */
class BleDeviceItem {
    private final String name;
    private final String macAddress;

    BleDeviceItem(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    String getName() {
        return name;
    }

    String getMacAddress() {
        return macAddress;
    }
}
