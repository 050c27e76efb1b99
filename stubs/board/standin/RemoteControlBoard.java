package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the remote-control board, a device that is not rebuilt here. It lives in
 * Robolectric's Bluetooth shadows: it advertises under its name while a scan runs, offers three
 * GATT services (the third with a readable, notifying characteristic and a writable one), keeps
 * its settings as the bytes the app writes, answers the read-back requests from them through
 * onCharacteristicChanged, and records the button packets, the area-position byte and the RFID
 * codes it receives. Writes are echoed by the shadow through onCharacteristicWrite.
 */
public class RemoteControlBoard extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final int PACKET = 20;

    private final String mName;
    private final int mButtonCount;
    private byte[] mLatch = new byte[PACKET - 1];
    private int mWaitTenths = 30;
    private byte[] mClick = new byte[PACKET - 2];
    private int mByPassOutput;
    private byte[] mByPass = new byte[PACKET - 2];
    private final List<byte[]> mFunctions = new ArrayList<>();
    private final byte[] mCanAddresses = new byte[6];
    private int mAreaPosition;
    private final List<Integer> mRfidCodes = new ArrayList<>();
    private final List<byte[]> mButtonPackets = new ArrayList<>();
    private final byte[][] mLastPackets = new byte[256][];
    private int mRssi = -55;

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mReadCharacteristic;

    public RemoteControlBoard(String name, int buttonCount) {
        mName = name;
        mButtonCount = buttonCount;
        for (int i = 0; i < buttonCount; i++) mFunctions.add(new byte[] {(byte) 0xFF});
    }

    private final Handler mRadio = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mAdapter;
    private ScanResult mAdvertisement;
    private boolean mInRange;

    /** Advertises every 100 ms to each running scan whose filters let the board through. */
    private final Runnable mAdvertising = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
            if (mInRange && scanner != null) {
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                    List<ScanFilter> filters = scan.scanFilters();
                    boolean passes = filters == null || filters.isEmpty();
                    for (int i = 0; !passes && i < filters.size(); i++) passes = filters.get(i).matches(mAdvertisement);
                    if (passes && scan.scanCallback() != null) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, mAdvertisement);
                    }
                }
            }
            mRadio.postDelayed(this, 100);
        }
    };

    /** Puts the board in range of the phone's Bluetooth adapter. */
    public void putInRange(Context context) {
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = mAdapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(mName);
        shadowOf(device).setGattConnectionInterceptor(this);
        mAdvertisement = new ScanResult(device, null, mRssi, 0);
        mInRange = true;
        mRadio.post(mAdvertising);
    }

    @Override
    public synchronized void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        mGatt = gatt;
        mAppCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(this);
        // Each connection gets new random UUIDs for the services and characteristics, unlike a
        // real GATT peripheral, whose UUIDs stay the same from one connection to the next.
        mReadCharacteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The standard Client Characteristic Configuration descriptor (0x2902) is defined as
        // readable and writable, but it carries only write permission here.
        mReadCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        for (int i = 0; i < 3; i++) {
            final int order = i;
            // the shadow keeps services in a hash set: the hash gives their discovery order
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY) {
                @Override
                public int hashCode() {
                    return order;
                }
            };
            if (i == 2) {
                service.addCharacteristic(mReadCharacteristic);
                service.addCharacteristic(writeCharacteristic);
            }
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.allowCharacteristicNotification(mReadCharacteristic);
        shadowGatt.setRssi(mRssi);
        shadowGatt.notifyConnection(ADDRESS);
    }

    /** Drops the link: the board goes out of range and stops advertising. */
    public void dropLink() {
        mInRange = false;
        shadowOf(mGatt).notifyDisconnection(ADDRESS);
    }

    /** The board comes back in range and advertises again. */
    public void restoreLink() {
        mInRange = true;
    }

    public synchronized void setRssi(int rssi) {
        mRssi = rssi;
        if (mGatt != null) shadowOf(mGatt).setRssi(rssi);
    }

    public synchronized void setCanAddresses(int... bytes) {
        for (int i = 0; i < mCanAddresses.length; i++) mCanAddresses[i] = (byte) bytes[i];
    }

    public synchronized List<byte[]> getButtonPackets() {
        return new ArrayList<>(mButtonPackets);
    }

    public synchronized int getAreaPosition() {
        return mAreaPosition;
    }

    public synchronized List<Integer> getRfidCodes() {
        return new ArrayList<>(mRfidCodes);
    }

    /** The last packet received whose first byte is the given code, or null. */
    public synchronized byte[] getLastPacket(int code) {
        return mLastPackets[code];
    }

    /** The bytes the board keeps for a button's functions or step control (0xFE first). */
    public synchronized byte[] getFunctions(int button) {
        return mFunctions.get(button).clone();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] written = characteristic.getValue().clone();
        mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
        byte[] answer = receive(written);
        if (answer != null) {
            mReadCharacteristic.setValue(Arrays.copyOf(answer, PACKET));
            mAppCallback.onCharacteristicChanged(gatt, mReadCharacteristic);
        }
    }

    private synchronized byte[] receive(byte[] v) {
        int code = v[0] & 0xFF;
        mLastPackets[code] = v;
        switch (code) {
            case 1:
                mButtonPackets.add(v);
                return null;
            case 16:
                return new byte[] {48, (byte) mButtonCount};
            case 48:
                return concat(new byte[] {64}, mLatch);
            case 51:
                return concat(new byte[] {67, (byte) mWaitTenths}, mClick);
            case 49:
                return concat(new byte[] {65, v[1]}, mFunctions.get(v[1] & 0xFF));
            case 52:
                return concat(new byte[] {68, (byte) mByPassOutput}, mByPass);
            case 50:
                return concat(new byte[] {66}, mCanAddresses);
            case 32:
                mLatch = Arrays.copyOfRange(v, 1, PACKET);
                return null;
            case 35:
                mWaitTenths = v[1] & 0xFF;
                mClick = Arrays.copyOfRange(v, 2, PACKET);
                return null;
            case 36:
                mByPassOutput = v[1] & 0xFF;
                mByPass = Arrays.copyOfRange(v, 2, PACKET);
                return null;
            case 33:
                mFunctions.set(v[1] & 0xFF, Arrays.copyOfRange(v, 2, PACKET));
                return null;
            case 37:
                mFunctions.set(v[1] & 0xFF, concat(new byte[] {(byte) 0xFE}, Arrays.copyOfRange(v, 2, 7)));
                return null;
            case 38:
                mAreaPosition = v[1];
                return null;
            case 64: case 65: case 66: case 67:
                mRfidCodes.add(code);
                return null;
            default:
                return new byte[] {(byte) 0xFF};
        }
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        byte[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        mAppCallback.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mAppCallback.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mAppCallback.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        mAppCallback.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        mAppCallback.onReadRemoteRssi(gatt, rssi, status);
    }
}
