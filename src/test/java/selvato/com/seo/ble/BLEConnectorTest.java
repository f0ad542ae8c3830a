/*
 * The connector's connection life is driven through the user's screens and a Stove: pairing with a
 * PIN, connecting a bonded stove, autoconnecting to the address saved in myPreferences, polling
 * and replaying values, closing on back, and retrying after the link is lost. Each test builds its
 * own Stove, unbonded with false or bonded with true. The tests assert on the stove's link and
 * bond state and on what the screens show.
 */
package selvato.com.seo.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import selvato.com.seo.AppTest;
import selvato.com.seo.R;
import selvato.com.seo.ui.HomeActivity;
import selvato.com.seo.ui.PinActivity;
import stove.Phone;
import stove.Start;
import stove.Stove;

/** Finding, pairing, polling, autoconnect and reconnect, through the screens and the stove. */
public class BLEConnectorTest extends AppTest {

    private static View row(Activity fireplaces, String action) {
        RecyclerView list = fireplaces.findViewById(R.id.recyclerView);
        // The row helper waits for exactly one row showing the expected action and then asserts
        // both texts, so a timeout fails with the texts that were actually found.
        Phone.passUntil(() -> list.getChildCount() == 1 && action.equals(text(list.getChildAt(0), R.id.descriptionText)), 10000);
        assertEquals(Stove.NAME, text(list.getChildAt(0), R.id.mainText));
        assertEquals(action, text(list.getChildAt(0), R.id.descriptionText));
        return list.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int... keys) {
        for (int key : keys) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    @Test
    public void theRightPinBondsAndConnectsAndTheListShowsDisconnect() {
        stove = new Stove(app, false);
        ActivityController<Activity> fireplaces = open(home(), R.id.home_fireplaceButton);
        row(fireplaces.get(), "Connect").performClick();

        // Fireplaces starts PinActivity for a result. The test builds that screen from the same
        // intent and hands its result back with receiveResult, as Android would on return.
        ShadowActivity.IntentForResult forPin = shadowOf(fireplaces.get()).getNextStartedActivityForResult();
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, forPin.intent).setup().get();
        // Here ENTER returns the PIN, where RulesTest uses the save button.
        type(pin, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_ENTER);
        assertEquals("1234", shadowOf(pin).getResultIntent().getStringExtra("pin"));
        shadowOf(fireplaces.get()).receiveResult(forPin.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());

        assertTrue(Phone.passUntil(stove::isLinked, 4000));
        assertTrue(stove.isBonded());
        row(fireplaces.get(), "Disconnect");
    }

    @Test
    public void aTapOnABondedRowConnectsWithoutAPin() {
        stove = new Stove(app, true);
        ActivityController<Activity> fireplaces = open(home(), R.id.home_fireplaceButton);
        row(fireplaces.get(), "Connect").performClick();

        // No started activity means a bonded stove skips the PIN screen.
        assertEquals(null, started(fireplaces.get()));
        assertTrue(Phone.passUntil(stove::isLinked, 2000));
    }

    @Test
    public void aWrongPinLeavesItUnbondedAndUnconnected() {
        stove = new Stove(app, false);
        // 1111 differs from the 1234 that bonds in the first test, and after 3000 the stove is
        // neither bonded nor linked.
        app.connectDevice(stove.device(), "1111");

        Phone.pass(3000);
        assertFalse(stove.isBonded());
        assertFalse(stove.isLinked());
    }

    @Test
    public void polledValuesAreBroadcastAndReplayedFromTheCache() {
        ActivityController<HomeActivity> home = connectedHome();
        stove.set("vTcTemp1", 245);
        stove.set("cAmbientTemp", -3);

        // Home's poll broadcasts seven distinct keys, among them the two set above.
        assertTrue(Phone.passUntil(() -> values.size() == 7, 10000));
        assertEquals(245, (int) values.get("vTcTemp1"));
        assertEquals(-3, (int) values.get("cAmbientTemp"));

        values.clear();
        app.setCurrentProperties(new String[] {"vTcTemp1"});
        // Only the main looper is advanced, by DELAYED_VALUE_WAIT, yet vTcTemp1 arrives again as
        // 245 after values was cleared, from the value the app already held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEConnector.DELAYED_VALUE_WAIT));
        assertEquals(245, (int) values.get("vTcTemp1"));
    }

    @Test
    @Config(application = Start.PairedPhone.class)
    public void aSavedBondedStoveIsConnectedByAScanKeptWhenAnotherDeviceIsUnpairedAndDisconnectForgetsIt() {
        stove = new Stove(app, true);
        ActivityController<HomeActivity> home = home();
        assertTrue(Phone.passUntil(stove::isLinked, 4000));

        // A BOND_NONE broadcast for a different address must leave both the link and the saved
        // address untouched.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
        Phone.pass(200);
        assertTrue(stove.isLinked());
        assertEquals(Stove.ADDRESS, app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("connectedDeviceAddress", null));

        ActivityController<Activity> fireplaces = open(home, R.id.home_fireplaceButton);
        row(fireplaces.get(), "Disconnect").performClick();
        assertFalse(stove.isLinked());
        // Disconnect stores an empty string rather than removing the key, so a null here would
        // fail the assert.
        assertEquals("", app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("connectedDeviceAddress", null));
    }

    @Test
    public void backOnHomeClosesTheConnectionAndKeepsTheSavedAddress() {
        ActivityController<HomeActivity> home = connectedHome();
        // Back on Home closes the link but, unlike Disconnect, keeps the saved address.
        home.get().onBackPressed();

        assertFalse(stove.isLinked());
        assertEquals(Stove.ADDRESS, app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("connectedDeviceAddress", null));
    }

    @Test
    public void whenTheLinkStaysDownThreeRetriesRunThenHomeShowsNoDevice() {
        ActivityController<Activity> mode = open(connectedHome(), R.id.home_modeButton);

        stove.goOutOfReach();
        assertTrue(Phone.passUntil(() -> shadowOf(mode.get()).peekNextStartedActivity() != null, 4000));
        // Four GATT objects are the first connection plus three retries, and all of them end up
        // closed.
        assertEquals(4, shadowOf(stove.device()).getBluetoothGatts().size());
        assertTrue(shadowOf(stove.device()).getBluetoothGatts().stream().allMatch(gatt -> shadowOf(gatt).isClosed()));
        Intent back = shadowOf(mode.get()).peekNextStartedActivity();
        // The default of 1 makes sure a 0 was actually put in the intent, the value that Home
        // reads as no device.
        assertEquals(0, back.getIntExtra("connectStatus", 1));
        next(mode);
        assertTrue(logged("No fireplace connected"));
    }
}
