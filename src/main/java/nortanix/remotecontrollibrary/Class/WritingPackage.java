/*
 * Pairs a byte payload with the BLE GATT characteristic it targets so the two travel as one item;
 * both are fixed at construction, and the array is kept by reference.
 */
package nortanix.remotecontrollibrary.Class;

import android.bluetooth.BluetoothGattCharacteristic;

/************************** WRITING PACKAGE *********************************/
public class WritingPackage {
    private byte[] Data;
    private BluetoothGattCharacteristic Characteristic;

    public WritingPackage(byte[] data, BluetoothGattCharacteristic characteristic) {
        this.Data = data;
        this.Characteristic = characteristic;
    }

    public byte[] getData() {
        return Data;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return Characteristic;
    }
}
