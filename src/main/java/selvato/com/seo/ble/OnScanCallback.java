package selvato.com.seo.ble;

import android.bluetooth.BluetoothDevice;

/**
 * What BLEConnector reports to the screen that scans: each device found, the end or failure of a
 * scan, and a finished connection.
 */
public interface OnScanCallback {

    void onDeviceConnected();

    void onScanFailed();

    void onScanItem(BluetoothDevice device, boolean connected, boolean bonded);

    void onScanEnd();
}
