package selvato.com.seo.ble;

/**
 * One controller property: its key, its address as hex digits (two a byte) and the GATT format
 * (a BluetoothGattCharacteristic.FORMAT_ constant) that its value is read and written in.
 */
public class BLEProperty {

    private String mKey;
    private String mAddress;
    private int mType;

    public BLEProperty(String key, String address, int type) {
        mKey = key;
        mAddress = address;
        mType = type;
    }

    public String getKey() {
        return mKey;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getType() {
        return mType;
    }
}
