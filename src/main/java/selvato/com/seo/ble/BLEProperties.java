package selvato.com.seo.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;

/**
 * The controller's properties by key. Each address is four hex digits, so five of them make the
 * 10 bytes written to the address characteristic, and each value is 16 bits wide, so slot i of a
 * data read is at byte 2*i. Temperatures are signed.
 */
public class BLEProperties {

    private HashMap<String, BLEProperty> mProperties = new HashMap<>();

    public BLEProperties() {
        addProperty("cAmbientTemp", "0101", BluetoothGattCharacteristic.FORMAT_SINT16);
        addProperty("vTcTemp1", "0102", BluetoothGattCharacteristic.FORMAT_SINT16);
        addProperty("BoardTemp", "0103", BluetoothGattCharacteristic.FORMAT_SINT16);
        addProperty("vPtTempDec1", "0104", BluetoothGattCharacteristic.FORMAT_SINT16);
        addProperty("vPtTempDec3", "0105", BluetoothGattCharacteristic.FORMAT_SINT16);
        addProperty("t-10", "0106", BluetoothGattCharacteristic.FORMAT_SINT16);
        addProperty("cControllerStatus", "0201", BluetoothGattCharacteristic.FORMAT_UINT16);
        addProperty("cSensorStatus", "0202", BluetoothGattCharacteristic.FORMAT_UINT16);
        addProperty("cSensorError", "0203", BluetoothGattCharacteristic.FORMAT_UINT16);
        addProperty("cMotorError", "0204", BluetoothGattCharacteristic.FORMAT_UINT16);
        addProperty("_bDoorOpen", "0205", BluetoothGattCharacteristic.FORMAT_UINT16);
        addProperty("cRefillStatus", "0206", BluetoothGattCharacteristic.FORMAT_UINT16);
        addProperty("cAirSlider", "0301", BluetoothGattCharacteristic.FORMAT_UINT16);
        addProperty("cPowerIcon", "0302", BluetoothGattCharacteristic.FORMAT_UINT16);
        addProperty("cSoundVolume", "0303", BluetoothGattCharacteristic.FORMAT_UINT16);
    }

    private void addProperty(String key, String address, int type) {
        mProperties.put(key, new BLEProperty(key, address, type));
    }

    /**
     * Returns null for a key that the controller does not have.
     */
    public BLEProperty getProperty(String key) {
        return mProperties.get(key);
    }
}
