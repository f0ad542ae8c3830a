/*
 * The README's start: runs the app in Robolectric as the phone would launch it, with the stove
 * stand-in already paired and in reach, and prints what reaches the home screen.
 */
package stove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import selvato.com.seo.R;
import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.ui.HomeActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Start.PairedPhone.class)
public class Start {

    /** The phone as a user left it: the app saved the stove's address when it was paired. */
    public static class PairedPhone extends Phone {
        @Override
        public void onCreate() {
            getSharedPreferences("myPreferences", MODE_PRIVATE).edit()
                    .putString("connectedDeviceAddress", Stove.ADDRESS).commit();
            super.onCreate();
        }
    }

    public static void main(String[] args) {
        // Robolectric writes every broadcast it delivers to stderr; failures are printed below.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Stove stove = new Stove(app, true);
        stove.set("cAmbientTemp", 21);
        stove.set("vTcTemp1", 245);
        stove.set("cAirSlider", 60);
        stove.set("cSensorError", 1 << 2);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("value  " + intent.getStringExtra("propertyKey") + " = " + intent.getIntExtra("value", 0));
            }
        }, new IntentFilter(BLEConnector.ACTION_DATA_AVAILABLE));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        for (int id : new int[] {R.id.home_fireplaceButton, R.id.home_modeButton, R.id.home_settingsButton}) {
            System.out.println("button " + ((Button) home.findViewById(id)).getText());
        }
        Phone.passUntil(stove::isLinked, 10000);
        System.out.println("stove  " + (stove.isLinked() ? "connected" : "not connected"));
        Phone.pass(6000);
        ShadowLog.getLogsForTag("ERROR").forEach(log -> System.out.println("error  " + log.msg));
    }
}
