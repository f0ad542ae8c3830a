/*
 * Lets the user pick one of three power stages and mirrors the stage the connected device reports.
 * onCreate wires the buttons only when a device is connected. onResume registers the broadcast
 * receiver and asks the shared application object to poll four keys, and onPause undoes both. Each
 * click writes the chosen number through the power property and redraws at once. Each incoming
 * broadcast for that key redraws through the same setFireSelection, so the screen shows whichever
 * came last, while a loading overlay covers the controls until a stage is known.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import selvato.com.seo.R;
import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.ble.BLEProperties;
import selvato.com.seo.ble.BLEProperty;
import selvato.com.seo.utils.GlobalAssistant;
import selvato.com.seo.utils.Utils;

public class PowerStagesActivity extends AppCompatActivity {

    /**
     * Key whose integer value is the stage: 1, 2 and 3 match the eco, enjoy and performance
     * buttons.
     */
    private static final String POWER_PROPERTY = "cPowerIcon";
    private static final String EXHAUST_PROPERTY = "vTcTemp1";
    private static final String AIRSLIDER_PROPERTY = "cAirSlider";
    private static final String AMBIENT_PROPERTY = "cAmbientTemp";
    /**
     * Full key list handed to the poller on each resume; dataReceived acts only on the power key,
     * so the other three are requested but ignored on this screen.
     */
    private static final String[] PROPERTIES = {POWER_PROPERTY, EXHAUST_PROPERTY, AIRSLIDER_PROPERTY, AMBIENT_PROPERTY};

    private Button mEcoButton;
    private Button mEnjoyButton;
    private Button mPerformanceButton;
    private TextView mEcoTextView;
    private TextView mEnjoyTextView;
    private TextView mPerformanceTextView;
    private RelativeLayout mLoadingRelativeLayout;
    private ProgressBar mLoadingProgressBar;

    private BLEProperty mPowerProperty;
    private GlobalAssistant globalAssistant;
    private Utils mUtils;
    private Activity mActivity;

    private IntentFilter mGattIntentFilter;
    /**
     * Becomes true only after a power value has come from the device; setFireSelection hides the
     * overlay only while it is true.
     */
    private boolean mDataReceived = false;

    /**
     * Stage currently drawn, 0 until a click or a device value sets it; onResume treats any
     * nonzero value as a known stage and hides the overlay.
     */
    private int mCurrFireSelection = 0;
    /**
     * Upper bound for accepted stage values; anything above it or below 0 is redrawn and stored as
     * stage 1.
     */
    private int mMaxFireSelection = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_powerstages);
        mUtils = new Utils();
        mActivity = this;
        // The cast throws ClassCastException unless the application object is a GlobalAssistant,
        // which holds the connected device and the property polling shared with the other screens.
        globalAssistant = (GlobalAssistant) getApplicationContext();
        // Only broadcasts carrying this action reach the receiver registered in onResume.
        mGattIntentFilter = new IntentFilter(BLEConnector.ACTION_DATA_AVAILABLE);
        if(mUtils.isDeviceTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        BLEProperties bleProperties = new BLEProperties();
        // Looked up once here; every click writes through this property object.
        mPowerProperty = bleProperties.getProperty(POWER_PROPERTY);

        mEcoButton = (Button) findViewById(R.id.powerstages_ecoButton);
        mEnjoyButton = (Button) findViewById(R.id.powerstages_enjoyButton);
        mPerformanceButton = (Button) findViewById(R.id.powerstages_performanceButton);
        mEcoTextView = (TextView) findViewById(R.id.powerstages_ecoTextView);
        mEnjoyTextView = (TextView) findViewById(R.id.powerstages_enjoyTextView);
        mPerformanceTextView = (TextView) findViewById(R.id.powerstages_performanceTextView);
        mLoadingRelativeLayout = (RelativeLayout) findViewById(R.id.loadingRelativeLayout);
        mLoadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);

        // With a device the overlay shows until a stage is known; without one no stage comes.
        mLoadingRelativeLayout.setVisibility(globalAssistant.getDevice() == null ? View.GONE : View.VISIBLE);

        // Without a device the buttons get no listeners, so taps on them do nothing.
        if (globalAssistant.getDevice() == null) {
            Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_LONG).show();
        } else {
            setFireControls();
        }

        setLanguage();
    }

    /**
     * Sets the language to the chosen one.
     */
    private void setLanguage() {
        // Compares the saved language with the process default. On first launch it only saves "en"
        // and leaves the configuration alone. When they differ, e.g. saved "de" while the default
        // is "en", it sets the default to "de", updates the resources and recreates the activity;
        // in the new instance the default equals the saved value, so the last branch runs and no
        // second recreate follows.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String currentLanguage = prefs.getString("language", null);

        //First time setting language to english
        if(currentLanguage == null) {
            SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("language", "en");
            editor.commit();
        } else if(!currentLanguage.equals(Locale.getDefault().getLanguage())) {
            Log.d("LANGUAGE", "CURRENT DISPLAYED LANGUAGE NOT SAME AS SAVED ONE: "+currentLanguage+", "+ Locale.getDefault().getLanguage());
            // The "en" fallback cannot apply here, because this branch is reached only with a
            // non-null saved value.
            String languageToLoad  = prefs.getString("language", "en"); // your language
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
        // Stops polling and unregisters so a paused screen gets no updates; this must mirror the
        // registration in onResume, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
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
        // A stage already shown, from a click or an earlier device value, means the overlay can go
        // when returning to this screen.
        if(mCurrFireSelection != 0) {
            mLoadingRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void startCommunication() {
        // Sets the keys to poll, then starts polling; each resume repeats both because onPause
        // stops polling.
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void setFireControls() {
        // Each listener stores its stage, sends it to the device, then redraws locally without
        // waiting for the device to report it back.
        View.OnClickListener ecoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrFireSelection = 1;
                globalAssistant.writeData(mPowerProperty, mCurrFireSelection);
                setFireSelection(mCurrFireSelection);
            }
        };

        View.OnClickListener enjoyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrFireSelection = 2;

                globalAssistant.writeData(mPowerProperty, mCurrFireSelection);
                setFireSelection(mCurrFireSelection);
            }
        };

        View.OnClickListener performanceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrFireSelection = 3;

                globalAssistant.writeData(mPowerProperty, mCurrFireSelection);
                setFireSelection(mCurrFireSelection);
            }
        };

        mEcoButton.setOnClickListener(ecoClickListener);
        mEnjoyButton.setOnClickListener(enjoyClickListener);
        mPerformanceButton.setOnClickListener(performanceClickListener);
    }

    private void setFireSelection(int selection) {

        // Before any device value the overlay stays up, even after a click; onResume later hides
        // it once a stage is set.
        if(mDataReceived) {
            mLoadingRelativeLayout.setVisibility(View.GONE);
        }

        // Example: a reported 7 or -2 is drawn and stored as 1; 0 passes through and leaves every
        // button inactive and every label white.
        if (selection < 0 || selection > mMaxFireSelection) selection = 1;

        mCurrFireSelection = selection;

        // Starts from the inactive icon names; at most one of them is switched to its "_active"
        // variant below.
        String ecoButtonIcon = "icon_eco";
        String enjoyButtonIcon = "icon_enjoy";
        String performanceButtonIcon = "icon_performance";

        if(selection == 1){
            ecoButtonIcon = "icon_eco_active";
        } else if (selection == 2) {
            enjoyButtonIcon = "icon_enjoy_active";
        } else if (selection == 3) {
            performanceButtonIcon = "icon_performance_active";
        }

        // Drawables are found by name at runtime, so each name built above must exist as a
        // drawable resource; getIdentifier returns 0 when none matches.
        int ecoResID = getResources().getIdentifier(ecoButtonIcon, "drawable", getPackageName());
        int enjoyResID = getResources().getIdentifier(enjoyButtonIcon, "drawable", getPackageName());
        int performanceResID = getResources().getIdentifier(performanceButtonIcon, "drawable", getPackageName());

        // The active stage's label turns red and the others white; for selection 0 all three stay
        // white.
        int ecoColor = selection==1?R.color.selvatoRed:R.color.selvatoWhite;
        int enjoyColor = selection==2?R.color.selvatoRed:R.color.selvatoWhite;
        int performanceColor = selection==3?R.color.selvatoRed:R.color.selvatoWhite;

        // The theme-aware getDrawable overload exists from API 21; older versions fall back to the
        // untyped overloads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEcoButton.setBackground(getResources().getDrawable(ecoResID, mActivity.getTheme()));
            mEnjoyButton.setBackground(getResources().getDrawable(enjoyResID, mActivity.getTheme()));
            mPerformanceButton.setBackground(getResources().getDrawable(performanceResID, mActivity.getTheme()));
        } else {
            mEcoButton.setBackgroundDrawable(getResources().getDrawable(ecoResID));
            mEnjoyButton.setBackgroundDrawable(getResources().getDrawable(enjoyResID));
            mPerformanceButton.setBackgroundDrawable(getResources().getDrawable(performanceResID));
        }

        // The theme-aware getColor overload exists from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mEcoTextView.setTextColor(mActivity.getResources().getColor(ecoColor, mActivity.getTheme()));
            mEnjoyTextView.setTextColor(mActivity.getResources().getColor(enjoyColor, mActivity.getTheme()));
            mPerformanceTextView.setTextColor(mActivity.getResources().getColor(performanceColor, mActivity.getTheme()));
        } else {
            mEcoTextView.setTextColor(mActivity.getResources().getColor(ecoColor));
            mEnjoyTextView.setTextColor(mActivity.getResources().getColor(enjoyColor));
            mPerformanceTextView.setTextColor(mActivity.getResources().getColor(performanceColor));
        }
    }

    private void dataReceived(Intent intent) {

        // Broadcasts lacking either extra are dropped; if "value" holds a non-int, getIntExtra
        // yields 0, which draws no active stage.
        if(intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String propertyKey = intent.getStringExtra("propertyKey");
            int value = intent.getIntExtra("value", 0);
            switch (propertyKey) {
                case POWER_PROPERTY:
                    // The flag is set after the redraw, so the first device value leaves the
                    // overlay up; a later value or the next resume hides it.
                    setFireSelection(value);
                    mDataReceived = true;
                    break;
            }
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update views
     * directly.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };
}
