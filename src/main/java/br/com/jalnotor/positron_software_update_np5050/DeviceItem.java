/*
 * Pairs a Bluetooth device with a flag that the list uses to enable or disable its row; the device
 * is fixed at construction, while the flag can change at any time.
 */
package br.com.jalnotor.positron_software_update_np5050;

import android.bluetooth.BluetoothDevice;

/**
 * One row of the device list. selected unlocks the row's update action; a new item starts
 * unlocked.
 */
class DeviceItem {
    private final BluetoothDevice device;
    private boolean selected = true;

    DeviceItem(BluetoothDevice device) {
        this.device = device;
    }

    BluetoothDevice getDevice() {
        return device;
    }

    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }
}
