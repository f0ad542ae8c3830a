/*
 * The host's part of running the app under Robolectric, which stands in for the phone: each run
 * or test starts a new process of the app (GlobalAssistant and its one BLEConnector) with
 * Bluetooth on, the BLE feature and location permission granted, and lets time pass.
 */
package stove;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.utils.GlobalAssistant;

public class Phone extends GlobalAssistant {

    private static final long STEP = 100;

    @Override
    public void onCreate() {
        // A new process has no connector yet; Robolectric keeps statics from an earlier test.
        try {
            Field instance = BLEConnector.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        super.onCreate();
    }

    /**
     * Lets real time and the main looper's time pass together: BLEConnector waits for both.
     */
    public static void pass(long millis) {
        passUntil(() -> false, millis);
    }

    public static boolean passUntil(BooleanSupplier done, long maxMillis) {
        for (long passed = 0; passed < maxMillis; passed += STEP) {
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
        }
        return done.getAsBoolean();
    }
}
