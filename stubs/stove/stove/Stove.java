/*
 * Stand-in for the fireplace's controller, a Bluetooth LE device, built on Robolectric's Bluetooth
 * shadows. It advertises one named device to a running scan, bonds when the PIN that the app sets
 * is its own, offers service fff0 (characteristics fff1 and fff2, descriptor 2901 on fff2) to a
 * GATT connection, and answers from a register map: a write to fff1 maps five 2-byte addresses, a
 * read of fff2 returns their five registers (little-endian, slot i at byte 2*i), and a write to
 * fff2 stores slot 0's value at slot 0's address. A run sets the registers and can take it out of
 * reach.
 */
package stove;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import selvato.com.seo.ble.BLEProperties;

public class Stove {

    public static final String ADDRESS = "00:1A:7D:DA:71:13";
    public static final String NAME = "Fireplace";
    /** Its BLE passkey: the app sends "00" before the four digits typed on the PIN screen. */
    public static final String PASSKEY = "001234";

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID ADDRESSES = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    private static final int ADVERTISING_INTERVAL = 1000;

    /** The stove that the shadows answer for. */
    static Stove sNearby;

    final BluetoothDevice mDevice;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService mService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Map<Integer, Integer> mRegisters = new HashMap<>();
    private final int[] mMapped = new int[5];
    private boolean mInReach = true;
    private BluetoothGatt mLink;

    public Stove(Context context, boolean paired) {
        mContext = context;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice device = shadowOf(mDevice);
        device.setName(NAME);
        device.setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        device.setGattConnectionInterceptor(this::connect);

        int both = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int access = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA, both, access);
        data.addDescriptor(new BluetoothGattDescriptor(DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
        mService.addCharacteristic(new BluetoothGattCharacteristic(ADDRESSES, both, access));
        mService.addCharacteristic(data);

        sNearby = this;
        mHandler.post(this::advertise);
    }

    public void set(String key, int value) {
        mRegisters.put(address(key), value & 0xFFFF);
    }

    public int get(String key) {
        return register(address(key));
    }

    public BluetoothDevice device() {
        return mDevice;
    }

    public boolean isBonded() {
        return mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public boolean isLinked() {
        return mLink != null;
    }

    /** Drops the link and answers every later connection attempt with a disconnect. */
    public void goOutOfReach() {
        mInReach = false;
        if (mLink != null) {
            BluetoothGatt link = mLink;
            closed(link);
            ((ShadowBluetoothGatt) Shadow.extract(link)).notifyDisconnection(ADDRESS);
        }
    }

    private void advertise() {
        if (mInReach) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.getBluetoothLeScanner() != null) {
                for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(mDevice, null, -60, SystemClock.elapsedRealtimeNanos()));
                }
            }
        }
        mHandler.postDelayed(this::advertise, ADVERTISING_INTERVAL);
    }

    boolean bond() {
        if (!mInReach) {
            return false;
        }
        mContext.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
        // Runs after the app's receiver has set the PIN.
        mHandler.post(() -> {
            boolean match = Arrays.equals(shadowOf(mDevice).getPin(), PASSKEY.getBytes(StandardCharsets.UTF_8));
            int state = match ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
            shadowOf(mDevice).setBondState(state);
            mContext.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        });
        return true;
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        if (!mInReach) {
            mHandler.post(() -> shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        shadow.addDiscoverableService(mService);
        // The app's connectGatt must return before the connection is reported.
        mHandler.post(() -> {
            mLink = gatt;
            ShadowBluetoothManager manager = shadowOf(mContext.getSystemService(BluetoothManager.class));
            manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
            shadow.notifyConnection(ADDRESS);
        });
    }

    void closed(BluetoothGatt gatt) {
        if (gatt == mLink) {
            mLink = null;
            ShadowBluetoothManager.reset();
        }
    }

    void written(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (characteristic.getUuid().equals(ADDRESSES)) {
            for (int i = 0; i < mMapped.length; i++) {
                mMapped[i] = (value[2 * i] & 0xFF) << 8 | (value[2 * i + 1] & 0xFF);
            }
        } else if (characteristic.getUuid().equals(DATA)) {
            mRegisters.put(mMapped[0], (value[0] & 0xFF) | (value[1] & 0xFF) << 8);
        }
    }

    void read(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(DATA)) {
            byte[] value = new byte[2 * mMapped.length];
            for (int i = 0; i < mMapped.length; i++) {
                int register = register(mMapped[i]);
                value[2 * i] = (byte) register;
                value[2 * i + 1] = (byte) (register >> 8);
            }
            characteristic.setValue(value);
        }
    }

    private int register(int address) {
        Integer value = mRegisters.get(address);
        return value == null ? 0 : value;
    }

    private static int address(String key) {
        return Integer.parseInt(new BLEProperties().getProperty(key).getAddress(), 16);
    }
}
