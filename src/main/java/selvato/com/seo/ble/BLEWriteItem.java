package selvato.com.seo.ble;

/**
 * A value queued for writing to one property.
 */
public class BLEWriteItem {

    private BLEProperty mProperty;
    private int mValue;

    public BLEWriteItem(BLEProperty property, int value) {
        mProperty = property;
        mValue = value;
    }

    public BLEProperty getProperty() {
        return mProperty;
    }

    public int getValue() {
        return mValue;
    }
}
