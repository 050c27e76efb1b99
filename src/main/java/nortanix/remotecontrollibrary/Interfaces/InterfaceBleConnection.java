/*
 * Callback contract for a Bluetooth Low Energy link: an implementer is told about scanned devices,
 * connection changes, characteristic reads and writes, errors, signal strength readings, service
 * discovery, and remote-control data fetched together with the BleConnection that fetched it.
 */
package nortanix.remotecontrollibrary.Interfaces;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import nortanix.remotecontrollibrary.BleConnection;
import nortanix.remotecontrollibrary.Class.RemoteControlData;

public interface InterfaceBleConnection
{
    void DeviceFound(BluetoothDevice device);
    void ConnectionStateChanged(boolean connected);
    void DataReceived(BluetoothGattCharacteristic characteristic);
    void OnDataWrite(BluetoothGattCharacteristic characteristic);
    void OnError(int errorCode);
    void onScanStart();
    void onWriteErrorForConnectionDown();
    void onRssRead(int rss);
    void ServiceDiscovered();
    void RemoteControlDataRetrieved(int reqCode, RemoteControlData remoteControlData, BleConnection bleConnection);
}
