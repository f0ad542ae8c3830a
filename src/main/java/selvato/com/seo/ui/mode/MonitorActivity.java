/*
 * Menu screen whose three buttons each open a monitoring screen without a transition animation,
 * while BLE property polling stays active for the exhaust, air slider and ambient keys. onResume
 * marks this activity active, registers a receiver for data-available broadcasts and starts
 * polling through the shared application object; onPause reverses this. dataReceived has an empty
 * body, so incoming values leave this screen unchanged. The saved language preference is applied
 * in onCreate and may recreate the activity.
 */
package selvato.com.seo.ui.mode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.Locale;

import selvato.com.seo.R;
import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.ui.monitor.ExhaustTemperatureActivity;
import selvato.com.seo.ui.monitor.RoomTemperatureActivity;
import selvato.com.seo.ui.monitor.StatisticsActivity;
import selvato.com.seo.utils.GlobalAssistant;
import selvato.com.seo.utils.Utils;

public class MonitorActivity extends AppCompatActivity {

    /**
     * Assigned this in onCreate.
     */
    private Activity mActivity;

    private static final String EXHAUST_PROPERTY = "vTcTemp1";
    private static final String AIRSLIDER_PROPERTY = "cAirSlider";
    private static final String AMBIENT_PROPERTY = "cAmbientTemp";
    /**
     * The same three keys appear at the end of AssistanceActivity's list; setting them here
     * replaces whatever list the previous screen polled.
     */
    private static final String[] PROPERTIES = new String[] {EXHAUST_PROPERTY, AIRSLIDER_PROPERTY, AMBIENT_PROPERTY};

    // UI ELEMENTS
    Button mRoomTemperatureButton;
    Button mExhaustTemperatureButton;
    Button mStatisticsButton;

    // BLUETOOTH GATT
    private GlobalAssistant globalAssistant;
    private IntentFilter mGattIntentFilter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);
        // mUtils is declared further down; field order does not matter here because onCreate runs
        // after construction.
        mUtils = new Utils();

        mActivity = this;

        globalAssistant = (GlobalAssistant) getApplicationContext();

        mGattIntentFilter = new IntentFilter(BLEConnector.ACTION_DATA_AVAILABLE);

        // Tablets are locked to landscape.
        if (mUtils.isDeviceTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        mRoomTemperatureButton = (Button) findViewById(R.id.monitor_roomTemperatureButton);
        mExhaustTemperatureButton = (Button) findViewById(R.id.monitor_exhaustTemperatureButton);
        mStatisticsButton = (Button) findViewById(R.id.monitor_statisticsButton);

        // The listener fields are initialised during construction, so they are non-null when
        // onCreate runs.
        mRoomTemperatureButton.setOnClickListener(roomTemperatureOnClickListener);
        mExhaustTemperatureButton.setOnClickListener(exhaustTemperatureOnClickListener);
        mStatisticsButton.setOnClickListener(statisticsOnClickListener);

        // This may call recreate, restarting the activity after onCreate returns.
        setLanguage();
    }

    /**
     * Set language using application preferences.
     */
    private void setLanguage()
    {
        // If no language is stored, "en" is saved and the current locale stays as it is for this
        // launch.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String language = prefs.getString("language", null);

        // no preferences, setting to default language (english)
        if (language == null) {
            SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
            editor.putString("language", "en");
            editor.commit();
        }
        // PREFERENCES
        else {
            // saved application language isn't same as locale language, updating current locale
            if (!language.equals(Locale.getDefault().getLanguage())) {
                Log.d("LANGUAGE", "CURRENT DISPLAYED LANGUAGE NOT SAME AS SAVED ONE: " + language + ", " + Locale.getDefault().getLanguage());

                String languageToLoad  = prefs.getString("language", "en");
                Locale locale = new Locale(languageToLoad);
                // After recreate the default language matches the saved one, so the else branch
                // runs and no second recreate happens.
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                recreate();
            }
            else {
                Log.d("SAME LANGUAGE", "SAME LANGUAGE");
            }
        }
    }

    /**
     * Used only for the tablet check in onCreate.
     */
    private Utils mUtils;

    /**
     * When room temperature button clicked, creating new {@link RoomTemperatureActivity}
     */
    private View.OnClickListener roomTemperatureOnClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(MonitorActivity.this, RoomTemperatureActivity.class);
            // Suppresses the enter animation, matching overridePendingTransition(0,0) in onPause.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            MonitorActivity.this.startActivity(i);
        }
    };

    /**
     * When exhaust temperature button clicked, creating new {@link ExhaustTemperatureActivity}
     */
    private View.OnClickListener exhaustTemperatureOnClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(MonitorActivity.this, ExhaustTemperatureActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            MonitorActivity.this.startActivity(i);
        }
    };

    /**
     * When statistics button clicked, creating new {@link StatisticsActivity}
     */
    private View.OnClickListener statisticsOnClickListener =  new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(MonitorActivity.this, StatisticsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            MonitorActivity.this.startActivity(i);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        // mGattUpdateReceiver is declared at the end of the class but is initialised during
        // construction, so it is non-null here.
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter);

        // Polling starts only after the receiver is registered, so values broadcast from then on
        // are delivered to it.
        startCommunication();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling before the receiver is removed; onResume restarts both.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
        overridePendingTransition(0,0);
    }

    /**
     * Setting properties to read and start reading values through BLE.
     */
    private void startCommunication() {
        // The list must be set before polling starts, so that these three keys are read.
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    /**
     * Handle data value received when a property's value returned.
     *
     * Called from {@link BroadcastReceiver}.
     *
     * <b>Does nothing for the moment.</b>
     */
    private void dataReceived(Intent intent) {

    }

    /**
     * Registered in onResume and unregistered in onPause. The calls must stay matched, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);

        }
    };
}
