/*
 * Runs the mode menu, whose three buttons open the assistance, power-stage and monitor screens.
 * While the screen is in the foreground it polls a fixed property list through the shared
 * GlobalAssistant. Incoming values arrive as broadcasts. An open door or a refill status of 1
 * starts ErrorActivity, and the controller status is stored. onResume registers the receiver and
 * starts polling, and onPause stops both.
 */
package selvato.com.seo.ui;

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
import selvato.com.seo.ui.mode.AssistanceActivity;
import selvato.com.seo.ui.mode.MonitorActivity;
import selvato.com.seo.ui.mode.PowerStagesActivity;
import selvato.com.seo.utils.GlobalAssistant;
import selvato.com.seo.utils.Utils;

public class ModeActivity extends AppCompatActivity {

    private final static String CONTROLLER_STATUS = "cControllerStatus";
    private final static String AIRSLIDER_PROPERTY = "cAirSlider";
    private final static String DOOR_STATUS = "_bDoorOpen";
    private final static String REFILL_STATUS = "cRefillStatus";
    private final static String EXHAUST_PROPERTY = "vTcTemp1";
    private final static String AMBIENT_PROPERTY = "cAmbientTemp";

    /**
     * Keys polled while this screen is shown; dataReceived reacts only to the door, refill and
     * controller-status keys.
     */
    private final static String[] PROPERTIES = {
            CONTROLLER_STATUS, REFILL_STATUS, DOOR_STATUS, EXHAUST_PROPERTY, AIRSLIDER_PROPERTY, AMBIENT_PROPERTY
    };

    /**
     * Latest controller status received; it stays 0 until the first broadcast for that key.
     */
    private int mControllerStatus = 0;

    private Button mAssistanceButton, mPowerStagesButton, mMonitorButton;
    private IntentFilter mGattIntentFilter;
    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    /**
     * Registered in onResume and unregistered in onPause, so values reach this screen only while
     * it is in the foreground.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    private View.OnClickListener assistanceOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ModeActivity.this, AssistanceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    };

    private View.OnClickListener powerStagesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ModeActivity.this, PowerStagesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    };

    private View.OnClickListener monitorOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ModeActivity.this, MonitorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode);
        // The application object must be a GlobalAssistant, or this cast throws.
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mGattIntentFilter = new IntentFilter(BLEConnector.ACTION_DATA_AVAILABLE);
        mUtils = new Utils();

        if(mUtils.isDeviceTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mAssistanceButton = (Button) findViewById(R.id.mode_assistanceButton);
        mPowerStagesButton = (Button) findViewById(R.id.mode_powerStagesButton);
        mMonitorButton = (Button) findViewById(R.id.mode_monitorButton);

        mAssistanceButton.setOnClickListener(assistanceOnClickListener);
        mPowerStagesButton.setOnClickListener(powerStagesOnClickListener);
        mMonitorButton.setOnClickListener(monitorOnClickListener);

        // Runs after the buttons are wired. A language mismatch recreates the activity, and the
        // new instance then sees a matching locale.
        setLanguage();
    }

    /**
     * With no saved language, English is stored but not applied yet. With a saved language that
     * differs from the default locale, the locale and resource configuration are changed and the
     * activity is recreated.
     */
    private void setLanguage() {
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String lang = prefs.getString("language", null);

        if (lang == null) {
            SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
            editor.putString("language", "en");
            editor.commit();
        } else {
            if(!lang.equals(Locale.getDefault().getLanguage())) {
                Log.d("LANGUAGE", "CURRENT DISPLAYED LANGUAGE NOT SAME AS SAVED ONE: " + lang + ", " + Locale.getDefault().getLanguage());

                String currentLang = prefs.getString("language", "en");
                Locale locale = new Locale(currentLang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                recreate();
            } else {
                Log.d("SAME LANGUAGE", "SAME LANGUAGE");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops here and restarts in onResume, so a screen opened from here can install
        // its own property list.
        globalAssistant.stopGettingProperties();

        unregisterReceiver(mGattUpdateReceiver);
        // Passing 0 for both animations removes the transition when leaving this screen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter);

        // Runs on every resume, because onPause always stops polling.
        startCommunication();
    }

    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent intent) {
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String propertyKey = intent.getStringExtra("propertyKey");
            // getIntExtra yields 0 if the value extra is not an int, which counts as a closed door
            // or no refill below.
            int value = intent.getIntExtra("value", 0);

            switch (propertyKey) {
                case DOOR_STATUS:
                    // Only exactly 1 starts ErrorActivity, and each such broadcast starts another
                    // one.
                    if(value == 1) {
                        showErrorActivity();
                    }
                    break;
                case REFILL_STATUS:
                    if(value == 1) {
                        showErrorActivity();
                    }
                    break;
                case CONTROLLER_STATUS:
                    mControllerStatus = value;
                    break;
            }
        }
    }

    /**
     * Starts a new ErrorActivity on every call, with no intent flags.
     */
    private void showErrorActivity() {
        Intent intent = new Intent(this, ErrorActivity.class);
        startActivity(intent);
    }
}
