/*
 * HomeActivity is tested as the launcher opens it and as it reacts to the phone and the stove. The
 * tests cover its labels and stored language, the Bluetooth and location prompts, the error list
 * built from error bits, and the jump to ErrorActivity on door or refill. They also cover the
 * delayed rescan without a device and the return from another screen. Tests that need a stove use
 * connectedHome() or the PairedPhone application.
 */
package selvato.com.seo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import selvato.com.seo.AppTest;
import selvato.com.seo.R;
import stove.Phone;
import stove.Start;
import stove.Stove;

public class HomeActivityTest extends AppTest {

    @Test
    public void launcherStartsHomeWithItsThreeButtonsAndStoresEnglish() {
        HomeActivity home = home().get();

        assertEquals("Fireplaces", text(home, R.id.home_fireplaceButton));
        assertEquals("Mode", text(home, R.id.home_modeButton));
        assertEquals("Settings", text(home, R.id.home_settingsButton));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_settingsButton).getVisibility());
        assertEquals("en", app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("language", null));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndFireplacesOpenOnceItIsOn() {
        // Bluetooth is off before Home is created, so it asks to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        HomeActivity home = home().get();

        assertTrue(logged("Bluetooth is off"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());

        // Turning Bluetooth on is enough for Fireplaces to open, without any result being
        // returned.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        home.findViewById(R.id.home_fireplaceButton).performClick();
        assertEquals(".ui.FireplacesActivity", started(home));
    }

    @Test
    public void withoutLocationPermissionItAsksForItAndToasts() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity home = home().get();

        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Location permission is needed to find the fireplace", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorBitsBecomeMessagesMainOnesFirst() throws Exception {
        ActivityController<HomeActivity> home = connectedHome();
        // 1 << 11 | 1 is 2049, which sets sensor bits 11 and 0, and 1 << 4 is 16, which sets motor
        // bit 4. The expected list puts sensor errors before motor ones and, within sensor, bit 11
        // before bit 0.
        stove.set("cSensorError", 1 << 11 | 1);
        stove.set("cMotorError", 1 << 4);

        // mErrors is private, so it is read by reflection. The wait's result is not asserted; the
        // equality check below reports any mismatch.
        Field field = HomeActivity.class.getDeclaredField("mErrors");
        field.setAccessible(true);
        List<?> errors = (List<?>) field.get(home.get());
        Phone.passUntil(() -> errors.size() == 3, 10000);
        assertEquals(Arrays.asList("Sensor error 11", "Sensor error 0", "Motor error 4"), errors);
    }

    @Test
    public void doorOrRefillAtOneOpensTheErrorScreen() {
        ActivityController<HomeActivity> home = connectedHome();
        stove.set("_bDoorOpen", 1);
        assertTrue(Phone.passUntil(() -> ".ui.ErrorActivity".equals(started(home.get())), 10000));

        // started() consumed the first start, so the door is cleared and refill raised to show
        // that refill alone also opens ErrorActivity.
        stove.set("_bDoorOpen", 0);
        stove.set("cRefillStatus", 1);
        assertTrue(Phone.passUntil(() -> ".ui.ErrorActivity".equals(started(home.get())), 10000));
    }

    @Test
    public void withoutADeviceItShowsTheNoDeviceErrorAndScansAgain() {
        HomeActivity home = home(new Intent().putExtra("connectStatus", 0)).get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        assertTrue(logged("No fireplace connected"));
        // No scan runs at once, but one is registered within 4100.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Phone.pass(4100);
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    @Config(application = Start.PairedPhone.class)
    public void backOnHomeFromAnotherScreenItScansAndPollsAgain() {
        ActivityController<HomeActivity> home = home();
        ActivityController<?> settings = open(home, R.id.home_settingsButton);
        stove = new Stove(app, true);
        // Pausing Settings, restarting and resuming Home, then stopping Settings is the order
        // Android uses when back returns to Home. The stove is created only now, so the link must
        // come from this return.
        settings.pause();
        home.restart().resume();
        settings.stop();

        assertTrue(Phone.passUntil(stove::isLinked, 4000));
        stove.set("_bDoorOpen", 1);
        assertTrue(Phone.passUntil(() -> ".ui.ErrorActivity".equals(started(home.get())), 10000));
    }
}
