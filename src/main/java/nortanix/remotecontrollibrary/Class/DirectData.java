package nortanix.remotecontrollibrary.Class;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The packet ButtonWriter reuses: the characteristic it goes to, its bytes and whether it is to be
 * sent.
 */
public class DirectData {
    private BluetoothGattCharacteristic characteristic;
    private byte[] data;
    private boolean needToSend;

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isToSend() {
        return needToSend;
    }

    public void setNeedToSend(boolean needToSend) {
        this.needToSend = needToSend;
    }
}
