/*
 * Each test class starts from the same setup: a receiver on the app records every
 * ACTION_DATA_AVAILABLE broadcast into values and keys, and helpers build HomeActivity from a
 * launcher or custom intent and follow a tap to the screen it started. connect() sets stove, so
 * tests that need a link call it or assign stove themselves. next() moves between screens in
 * pause, build, stop order, so the old screen's lifecycle callbacks run as they would on a device.
 */
package selvato.com.seo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.ui.HomeActivity;
import selvato.com.seo.utils.GlobalAssistant;
import stove.Phone;
import stove.Stove;

/**
 * The app as the phone starts it (stove.Phone), its screens as a user moves through them, and the
 * values that reach them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected GlobalAssistant app;
    /** The latest value of each key that the connector broadcast, and the keys in their order. */
    protected final Map<String, Integer> values = new HashMap<>();
    protected final List<String> keys = new ArrayList<>();
    protected Stove stove;

    @Before
    public void listen() {
        app = (GlobalAssistant) RuntimeEnvironment.getApplication();
        // The receiver is registered before each test, so broadcasts sent while a test connects or
        // polls are already counted. A broadcast without a value extra is recorded as 0.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.put(intent.getStringExtra("propertyKey"), intent.getIntExtra("value", 0));
                keys.add(intent.getStringExtra("propertyKey"));
            }
        }, new IntentFilter(BLEConnector.ACTION_DATA_AVAILABLE));
    }

    protected static ActivityController<HomeActivity> home(Intent intent) {
        // setClass overrides whatever component the given intent names, so extras such as
        // connectStatus reach HomeActivity. setup() takes the screen through create, start and
        // resume.
        return Robolectric.buildActivity(HomeActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
    }

    protected static ActivityController<HomeActivity> home() {
        return home(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** A paired stove in reach, connected as a tap on its row in Fireplaces connects it. */
    protected void connect() {
        stove = new Stove(app, true);
        // A null PIN is passed because this stove is already bonded.
        app.connectDevice(stove.device(), null);
        assertTrue(Phone.passUntil(stove::isLinked, 3000));
    }

    protected ActivityController<HomeActivity> connectedHome() {
        connect();
        return home();
    }

    /** Taps the view and goes on to the screen that the tap started, as Android would. */
    protected static <T extends Activity> ActivityController<T> open(ActivityController<?> from, int id) {
        from.get().findViewById(id).performClick();
        return next(from);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> next(ActivityController<?> from) {
        // getNextStartedActivity consumes the intent, so each started screen can be followed only
        // once. Tests that only check use peekNextStartedActivity.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // The old screen pauses before the new one is built and stops only after the new one
            // is resumed, the order Android uses when one activity starts another.
            from.pause();
            ActivityController<T> to = Robolectric.buildActivity(screen, intent).setup();
            from.stop();
            return to;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The short class name is relative to the app package, for example .ui.FireplacesActivity.
        // A null result means nothing was started since the last check.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean logged(String message) {
        return ShadowLog.getLogsForTag("ERROR").stream().anyMatch(log -> log.msg.equals(message));
    }
}
