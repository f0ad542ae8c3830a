/*
 * Shows door and refill warnings read from the connected device, and closes itself once neither is
 * active. onResume registers a receiver for BLEConnector.ACTION_DATA_AVAILABLE broadcasts and asks
 * GlobalAssistant to poll three property keys. onPause stops the polling and unregisters the
 * receiver, so the two must stay paired. Each broadcast carries a propertyKey and an int value.
 * dataReceived keeps the door and refill flags, waits until both have been reported at least once,
 * and then either finishes or writes the active warnings to the text view.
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
import android.widget.TextView;

import java.util.Locale;

import selvato.com.seo.R;
import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.utils.GlobalAssistant;
import selvato.com.seo.utils.Utils;

public class ErrorActivity extends AppCompatActivity {

    private static final String CONTROLLER_STATUS = "cControllerStatus";
    private static final String REFILL_STATUS = "cRefillStatus";
    private static final String DOOR_STATUS = "_bDoorOpen";
    /**
     * The list handed to GlobalAssistant for polling; CONTROLLER_STATUS is requested, but
     * dataReceived has no case for it, so its broadcasts change nothing.
     */
    private static final String[] PROPERTIES = {CONTROLLER_STATUS, REFILL_STATUS, DOOR_STATUS};
    private TextView errorTextView;
    private GlobalAssistant globalAssistant;

    private boolean mRefill = false;
    private boolean mDoorOpen = false;
    /**
     * The init flags record that a value has arrived for each key; until both are true the default
     * false values cannot close the screen.
     */
    private boolean mRefillInit = false;
    private boolean mDoorInit = false;

    // Intent data
    private IntentFilter mGattIntentFilter;
    private Utils mUtils;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        // The application object must be a GlobalAssistant, or this cast throws
        // ClassCastException.
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mGattIntentFilter = new IntentFilter(BLEConnector.ACTION_DATA_AVAILABLE);
        mUtils = new Utils();
        if (mUtils.isDeviceTablet(ErrorActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        errorTextView = (TextView) findViewById(R.id.errorTextView);
        // Runs last because setLanguage may call recreate(), which rebuilds this activity.
        setLanguage();
    }

    private void setLanguage() {
        SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String currentLanguage = pref.getString("language", null);
        // On first run "en" is stored, but the locale is not changed on this pass.
        if (currentLanguage == null) {
            SharedPreferences.Editor editor = ErrorActivity.this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putString("language", "en");
            editor.commit();
        } else if (!currentLanguage.equals(Locale.getDefault().getLanguage())) {
            Log.d("LANGUAGE", "CURRENT DISPLAYED LANGUAGE NOT SAME AS SAVED ONE: " + currentLanguage + ", " + Locale.getDefault().getLanguage());
            currentLanguage = pref.getString("language", "en");
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            recreate();
        } else {
            Log.d("SAME LANGUAGE", "SAME LANGUAGE");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes what onResume started; skipping the unregister would leave a receiver registered
        // while the activity is paused.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter);
        startCommunication();
    }

    private void startCommunication() {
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
     * Process received intent data
     *
     * @param intent intent of which indicated which data received
     */
    private void dataReceived(Intent intent) {
        // Intents missing either extra are ignored entirely; a missing value would read as 0,
        // which counts as false.
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String key = intent.getStringExtra("propertyKey");
            int value = intent.getIntExtra("value", 0);
            switch (key) {
                case DOOR_STATUS:
                    // Only 1 counts as open; every other value counts as closed.
                    mDoorOpen = (value == 1);
                    mDoorInit = true;
                    break;
                case REFILL_STATUS:
                    mRefill = (value == 1);
                    mRefillInit = true;
                    break;
            }
            // Example: door=1 arrives first and nothing is shown; refill=0 then arrives, the
            // errors are not resolved, and only the door text is displayed.
            if (mDoorInit && mRefillInit) {
                if (errorsResolved()) {
                    finish();
                } else {

                    String door = "";
                    if (mDoorInit && mDoorOpen) {
                        door = getResources().getString(R.string.door_open);
                    }
                    String refill = "";
                    if (mRefillInit && mRefill) {
                        refill = getResources().getString(R.string.refill);
                    }
                    // Each warning gets its own line; when only refill is active, the first line
                    // is blank.
                    errorTextView.setText(String.format("%s\n%s", door, refill));
                }
            }
        }
    }

    /**
     * Checks if errors are resolved.
     *
     * @return true if no errors found anymore
     */
    private boolean errorsResolved() {
        return !mDoorOpen && !mRefill;
    }
}
