/*
 * Part of the stove stand-in: Robolectric's BluetoothDevice shadow, whose createBond changes
 * nothing, with bonding answered by the stove as a phone would pair with it.
 */
package stove;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowStoveDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice mRealDevice;

    @Implementation
    @Override
    protected boolean createBond() {
        Stove stove = Stove.sNearby;
        return stove != null && stove.mDevice == mRealDevice && stove.bond();
    }
}
