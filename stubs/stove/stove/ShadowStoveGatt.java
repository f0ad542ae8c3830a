/*
 * Part of the stove stand-in: Robolectric's BluetoothGatt shadow, with the stove taking each write
 * before it is confirmed and giving each read its value, and told when the app ends the link.
 */
package stove;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowStoveGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt mRealGatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Stove.sNearby.written(characteristic);
        return super.writeCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Stove.sNearby.read(characteristic);
        return super.readCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected void disconnect() {
        Stove.sNearby.closed(mRealGatt);
        super.disconnect();
    }

    @Implementation
    @Override
    protected void close() {
        Stove.sNearby.closed(mRealGatt);
        super.close();
    }
}
