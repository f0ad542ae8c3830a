/*
 * Shows the exhaust temperature reported by the connected device, or a dash placeholder while the
 * sensor's status reports an error. onResume registers a receiver and asks the shared application
 * object to poll four keys, and onPause stops polling and unregisters. Status broadcasts update a
 * flag from three error bits, and each temperature broadcast is drawn as a number or as the
 * placeholder, depending on the flag as last set.
 */
package selvato.com.seo.ui.monitor;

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
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import selvato.com.seo.R;
import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.utils.GlobalAssistant;
import selvato.com.seo.utils.Utils;

/**
 * Implementation of the ExhaustTemperature page. It shows the
 * current exhaust temperature and displays it to the user.
 */
public class ExhaustTemperatureActivity extends AppCompatActivity {

    private static final String SENSOR_STATUS = "cSensorStatus";
    private static final String VTCTEMP1_PROPERTY = "vTcTemp1";
    private static final String AIRSLIDER_PROPERTY = "cAirSlider";
    private static final String AMBIENT_PROPERTY = "cAmbientTemp";
    /**
     * Only the status and temperature keys are handled in dataReceived; the other two are
     * requested but ignored here.
     */
    private static final String[] PROPERTIES = {SENSOR_STATUS, VTCTEMP1_PROPERTY, AIRSLIDER_PROPERTY, AMBIENT_PROPERTY};

    private TextView mExhaustTemperatureTextView;

    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    private IntentFilter mGattIntentFilter;

    /**
     * False until a status with none of the three error bits set arrives, so temperatures received
     * before the first status show the placeholder.
     */
    private boolean mvTcTemp1SensorInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhausttemperature);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mGattIntentFilter = new IntentFilter(BLEConnector.ACTION_DATA_AVAILABLE);
        mUtils = new Utils();
        if (mUtils.isDeviceTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mExhaustTemperatureTextView = (TextView) findViewById(R.id.exhaustTemperatureTextView);

        // Without a device only a toast appears; onResume still registers the receiver and starts
        // polling.
        if (globalAssistant.getDevice() == null) {
            Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_LONG).show();
        }

        setLanguage();
    }

    /**
     * Sets the language to the chosed one.
     */
    private void setLanguage() {
        // Saves "en" on first launch; when the saved language differs from the process default, it
        // makes the saved one the default, updates the resources and recreates, and the new
        // instance then finds them equal and stops there.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String currentLanguage = prefs.getString("language", null);

        //First time setting language to english
        if (currentLanguage == null) {
            SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("language", "en");
            editor.commit();
        } else if (!currentLanguage.equals(Locale.getDefault().getLanguage())) {
            Log.d("LANGUAGE", "CURRENT DISPLAYED LANGUAGE NOT SAME AS SAVED ONE: " + currentLanguage + ", " + Locale.getDefault().getLanguage());
            String languageToLoad = prefs.getString("language", "en"); // your language
            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
            this.recreate();
        } else {
            Log.d("SAME LANGUAGE", "SAME LANGUAGE");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror the registration in onResume, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
        // To disable activity animation
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        // Registered before polling starts, so values from the new poll find the receiver already
        // in place.
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter);
        startCommunication();
    }

    private void startCommunication() {
        // Each resume sets the keys, then restarts polling, because onPause stopped it.
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    /**
     * Executes when data is received
     */
    private void dataReceived(Intent intent) {
        // Broadcasts lacking either extra are dropped; a non-int "value" reads as 0.
        if(intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String propertyKey = intent.getStringExtra("propertyKey");
            int value = intent.getIntExtra("value", 0);
            switch (propertyKey) {
                case VTCTEMP1_PROPERTY:
                    // Uses the flag from the most recent status; a status change alone does not
                    // redraw, so the text only changes with the next temperature value.
                    if(mvTcTemp1SensorInitialized) {
                        mExhaustTemperatureTextView.setText(Integer.toString(value));
                    } else {
                        mExhaustTemperatureTextView.setText("- - -");
                    }
                    break;
                case SENSOR_STATUS:
                    checkSensorStatus(value);
                    break;
            }
        }
    }

    /**
     * Checks the sensor status to see if there is any mistakes in the sensors
     *
     * @param sensorStatus the status of the sensors
     */
    private void checkSensorStatus(int sensorStatus) {
        // Bits 3, 11 and 14 are each read with equal start and end indexes, and the result is
        // compared with 1; any one of them set marks the reading as not usable.
        boolean [] bits = mUtils.getBitsArray(sensorStatus);
        int tc1_E_OFF_Value = mUtils.getBitsValue(bits, 3, 3);
        int tc1_E_OC_Value = mUtils.getBitsValue(bits, 11, 11);
        int tc1_E_SHORT_Value = mUtils.getBitsValue(bits, 14, 14);

        // Example: bit 14 alone set gives false and the placeholder; all three clear gives true
        // and the number.
        if(tc1_E_OFF_Value == 1 || tc1_E_OC_Value == 1 || tc1_E_SHORT_Value == 1) {
            mvTcTemp1SensorInitialized = false;
        } else {
            mvTcTemp1SensorInitialized = true;
        }
    }
}
