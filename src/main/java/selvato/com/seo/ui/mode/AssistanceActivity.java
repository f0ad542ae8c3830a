/*
 * Highlights the stage a connected device is in by lighting one of three buttons (ignition,
 * combustion, refill) from property values that arrive over BLE. While the activity is resumed, it
 * registers a receiver for data-available broadcasts and asks the shared application object to
 * poll a fixed list of property keys. onPause stops the polling and unregisters the receiver, so
 * these two steps must stay paired. Each broadcast updates the refill, door and controller-status
 * fields in dataReceived, which then redraws all three buttons in updateUIElements. A refill or
 * door value of 1 also opens ErrorActivity.
 */
package selvato.com.seo.ui.mode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import selvato.com.seo.R;
import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.ui.ErrorActivity;
import selvato.com.seo.utils.GlobalAssistant;
import selvato.com.seo.utils.Utils;

public class AssistanceActivity extends AppCompatActivity {

    private static final String CONTROLLER_STATUS = "cControllerStatus";
    private static final String REFILL_STATUS = "cRefillStatus";
    private static final String DOOR_STATUS = "_bDoorOpen";
    private static final String EXHAUST_PROPERTY = "vTcTemp1";
    private static final String AIRSLIDER_PROPERTY = "cAirSlider";
    private static final String AMBIENT_PROPERTY = "cAmbientTemp";
    /**
     * Keys handed to the application object for polling. Only the first three have a case in
     * dataReceived; the other three are still requested, and each of their broadcasts still
     * triggers a redraw.
     */
    private static final String[] PROPERTIES = new String[] {CONTROLLER_STATUS, REFILL_STATUS, DOOR_STATUS, EXHAUST_PROPERTY, AIRSLIDER_PROPERTY, AMBIENT_PROPERTY};

    // BLE
    private GlobalAssistant globalAssistant;
    private IntentFilter mGattIntentFilter;
    /**
     * Registered in onResume and unregistered in onPause. Unregistering a receiver that is not
     * registered throws IllegalArgumentException, so the two calls must stay matched.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    // UI ELEMENTS
    private Button mIgnitionButton;
    private Button mCombustionButton;
    private Button mRefillButton;
    private TextView mIgnitionTextView;
    private TextView mCombustionTextView;
    private TextView mRefillTextView;
    /**
     * Drawable ids are resolved by name at runtime, and getIdentifier returns 0 when no drawable
     * has that name. Each stage has a plain and an active variant.
     */
    private int mIgnitionDrawable;
    private int mIgnitionActiveDrawable;
    private int mCombustionDrawable;
    private int mCombustionActiveDrawable;
    private int mRefillDrawable;
    private int mRefillActiveDrawable;
    /**
     * Resolved once in onCreate and used as the text colour of whichever stage is highlighted.
     */
    private int mRedColor;

    /**
     * mRefill and mDoorOpen are reset in onResume. mControllerStatus is not reset, so the last
     * received status carries over to the next resume.
     */
    private boolean mRefill = false;
    private boolean mDoorOpen = false;
    private int mControllerStatus = 0;

    private Utils mUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistance);

        // The cast holds only when the app's Application class is GlobalAssistant. That object
        // supplies the device, the property list and the polling used by this screen.
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mGattIntentFilter = new IntentFilter(BLEConnector.ACTION_DATA_AVAILABLE);

        mUtils = new Utils();
        // Tablets are locked to landscape; other devices keep the default orientation.
        if (mUtils.isDeviceTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mIgnitionButton = (Button) findViewById(R.id.assistance_ignitionButton);
        mCombustionButton = (Button) findViewById(R.id.assistance_combustionButton);
        mRefillButton = (Button) findViewById(R.id.assistance_refillButton);
        mIgnitionTextView = (TextView) findViewById(R.id.assistance_ignitionTextView);
        mCombustionTextView = (TextView) findViewById(R.id.assistance_combustionTextView);
        mRefillTextView = (TextView) findViewById(R.id.assistance_refillTextView);

        mIgnitionDrawable = getResources().getIdentifier("icon_ignition", "drawable", getPackageName());
        mIgnitionActiveDrawable = getResources().getIdentifier("icon_ignition_active", "drawable", getPackageName());
        mCombustionDrawable = getResources().getIdentifier("icon_combustion", "drawable", getPackageName());
        mCombustionActiveDrawable = getResources().getIdentifier("icon_combustion_active", "drawable", getPackageName());
        mRefillDrawable = getResources().getIdentifier("icon_refill", "drawable", getPackageName());
        mRefillActiveDrawable = getResources().getIdentifier("icon_refill_active", "drawable", getPackageName());

        // The theme-aware getColor overload exists from API 23, so older versions fall back to the
        // single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mRedColor = getResources().getColor(R.color.selvatoRed, getTheme());
        }
        else {
            mRedColor = getResources().getColor(R.color.selvatoRed);
        }

        // This only warns; the activity still registers its receiver and starts polling in
        // onResume.
        if (globalAssistant.getDevice() == null) {
            Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_LONG).show();
        }

        // This may call recreate, which restarts the activity after onCreate returns.
        setLanguage();
    }

    /**
     * Set language using application preferences.
     */
    private void setLanguage() {
        // Nothing is stored on first run, so "en" is saved but the current locale is left
        // unchanged for this launch.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String language = prefs.getString("language", null);

        // no preferences, setting to default language (english)
        if (language == null) {
            SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
            editor.putString("language", "en");
            // commit writes synchronously, so the value is stored before the method returns.
            editor.commit();
        }
        // PREFERENCES
        else {
            // saved application language isn't same as locale language, updating current locale
            if (!language.equals(Locale.getDefault().getLanguage())) {
                // If the saved language is de and the default is en, the default becomes de and
                // the activity is recreated. On the second pass both match, so it does not loop.
                Log.d("LANGUAGE", "CURRENT DISPLAYED LANGUAGE NOT SAME AS SAVED ONE: " + language + ", " + Locale.getDefault().getLanguage());

                // Re-reads the same key; the "en" fallback cannot apply here because language is
                // already known to be non-null.
                String languageToLoad  = prefs.getString("language", "en");
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                // Applies the new locale to the base context's resources so that strings loaded
                // after recreate use it.
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                recreate();
            }
            else {
                Log.d("SAME LANGUAGE", "SAME LANGUAGE");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling before the receiver is removed; onResume restarts both.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
        // Suppresses the exit transition animation.
        overridePendingTransition(0,0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears both alarm flags so the screen starts without the refill highlight until fresh
        // values arrive, for example after returning from ErrorActivity.
        mRefill = false;
        mDoorOpen = false;

        // Tells the application object that this activity is in the foreground.
        globalAssistant.setActiveActivity(this);

        registerReceiver(mGattUpdateReceiver, mGattIntentFilter);
        startCommunication();
    }

    /**
     * Setting properties to read and start reading values through BLE.
     */
    private void startCommunication() {
        // The property list must be set before polling starts, so that these keys, and not those
        // of a previous screen, are read.
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }


    /**
     * Handle when data received.
     *
     * Switch on property key parameter which is the label of a property and set properties status.
     * Update UI accordingly to these statuses.
     * <p>
     * Called from {@link BroadcastReceiver}.
     * {@link #startCommunication}
     */
    private void dataReceived(Intent intent) {
        // Broadcasts missing either extra are ignored and cause no redraw. A "value" extra that is
        // not an int is read as 0.
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String propertyKey = intent.getStringExtra("propertyKey");
            int value = intent.getIntExtra("value", 0);
            switch (propertyKey) {
                case CONTROLLER_STATUS:
                    mControllerStatus = value;
                    break;
                case REFILL_STATUS:
                    // Any value other than 1 clears the flag.
                    mRefill = (value == 1);
                    if (value == 1) {
                        // Starting ErrorActivity pauses this one, so onPause stops polling and
                        // unregisters the receiver until the user returns.
                        showErrorActivity();
                    }
                    break;
                case DOOR_STATUS:
                    mDoorOpen = (value == 1);
                    if (value == 1) {
                        showErrorActivity();
                    }
                    break;
            }

            // Runs for every accepted broadcast, including keys without a case, and redraws from
            // the current fields.
            updateUIElements();
        }
    }

    /**
     * Start {@link ErrorActivity}.
     */
    private void showErrorActivity() {
        Intent errorActivityIntent = new Intent(AssistanceActivity.this, ErrorActivity.class);
        startActivity(errorActivityIntent);
    }

    /**
     * Switch on controller status to update UI
     *
     * Called from {@link #dataReceived}
     */
    private void updateUIElements() {
        // REFILL ACTIVE - PRIORITY TO REFILL NOTIFICATION
        if (mRefill) {
            // getDrawable with a theme requires API 21; older versions use the theme-less
            // getDrawable and setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mIgnitionButton.setBackground(getResources().getDrawable(mIgnitionDrawable, getTheme()));
                mCombustionButton.setBackground(getResources().getDrawable(mCombustionDrawable, getTheme()));
                mRefillButton.setBackground(getResources().getDrawable(mRefillActiveDrawable, getTheme()));
            }
            else {
                mIgnitionButton.setBackgroundDrawable(getResources().getDrawable(mIgnitionDrawable));
                mCombustionButton.setBackgroundDrawable(getResources().getDrawable(mCombustionDrawable));
                mRefillButton.setBackgroundDrawable(getResources().getDrawable(mRefillActiveDrawable));
            }

            mIgnitionTextView.setTextColor(Color.WHITE);
            mCombustionTextView.setTextColor(Color.WHITE);
            mRefillTextView.setTextColor(mRedColor);
        }
        else {
            // PROGRAM STATES
            switch (mControllerStatus) {
                case 0:
                case 6:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mIgnitionButton.setBackground(getResources().getDrawable(mIgnitionDrawable, getTheme()));
                        mCombustionButton.setBackground(getResources().getDrawable(mCombustionDrawable, getTheme()));
                        mRefillButton.setBackground(getResources().getDrawable(mRefillDrawable, getTheme()));
                    }
                    else {
                        mIgnitionButton.setBackgroundDrawable(getResources().getDrawable(mIgnitionDrawable));
                        mCombustionButton.setBackgroundDrawable(getResources().getDrawable(mCombustionDrawable));
                        mRefillButton.setBackgroundDrawable(getResources().getDrawable(mRefillDrawable));
                    }

                    mIgnitionTextView.setTextColor(Color.WHITE);
                    mCombustionTextView.setTextColor(Color.WHITE);
                    mRefillTextView.setTextColor(Color.WHITE);

                    break;
                case 1:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mIgnitionButton.setBackground(getResources().getDrawable(mIgnitionActiveDrawable, getTheme()));
                        mCombustionButton.setBackground(getResources().getDrawable(mCombustionDrawable, getTheme()));
                        mRefillButton.setBackground(getResources().getDrawable(mRefillDrawable, getTheme()));
                    }
                    else {
                        mIgnitionButton.setBackgroundDrawable(getResources().getDrawable(mIgnitionActiveDrawable));
                        mCombustionButton.setBackgroundDrawable(getResources().getDrawable(mCombustionDrawable));
                        mRefillButton.setBackgroundDrawable(getResources().getDrawable(mRefillDrawable));
                    }

                    mIgnitionTextView.setTextColor(mRedColor);
                    mCombustionTextView.setTextColor(Color.WHITE);
                    mRefillTextView.setTextColor(Color.WHITE);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 8:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mIgnitionButton.setBackground(getResources().getDrawable(mIgnitionDrawable, getTheme()));
                        mCombustionButton.setBackground(getResources().getDrawable(mCombustionActiveDrawable, getTheme()));
                        mRefillButton.setBackground(getResources().getDrawable(mRefillDrawable, getTheme()));
                    }
                    else {
                        mIgnitionButton.setBackgroundDrawable(getResources().getDrawable(mIgnitionDrawable));
                        mCombustionButton.setBackgroundDrawable(getResources().getDrawable(mCombustionActiveDrawable));
                        mRefillButton.setBackgroundDrawable(getResources().getDrawable(mRefillDrawable));
                    }

                    mIgnitionTextView.setTextColor(Color.WHITE);
                    mCombustionTextView.setTextColor(mRedColor);
                    mRefillTextView.setTextColor(Color.WHITE);

                    break;
            }
        }
    }
}
