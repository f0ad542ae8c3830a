/*
 * Shows the app version and links to the language and tone screens, while watching controller
 * properties through the application-wide GlobalAssistant whenever the activity is in front.
 * onResume marks this activity active, registers a receiver for BLEConnector.ACTION_DATA_AVAILABLE
 * broadcasts and asks GlobalAssistant to start getting properties. onPause stops that and
 * unregisters, so the two stay paired. Each broadcast carrying "propertyKey" and "value" reaches
 * dataReceived, which keeps the controller status and opens the error screen when refill or door
 * status reads 1. Creation also applies the language saved in shared preferences.
 */
package selvato.com.seo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import selvato.com.seo.R;
import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.ui.settings.LanguageActivity;
import selvato.com.seo.ui.settings.ToneActivity;
import selvato.com.seo.utils.GlobalAssistant;
import selvato.com.seo.utils.Utils;

public class SettingsActivity extends AppCompatActivity {

    private GlobalAssistant globalAssistant;

    private Utils mUtils;
    private Button mLanguageButton,
    mToneButton;
    /**
     * Keys handed to GlobalAssistant on each resume. dataReceived reacts to three of them and
     * ignores the rest.
     */
    private static final String[] PROPERTIES = { "cControllerStatus", "cRefillStatus", "_bDoorOpen",
            "vTcTemp1", "cAirSlider", "cAmbientTemp"};

    private TextView mVersionTV;

    private static final String EXHAUST_PROPERTY = "vTcTemp1",
            AIRSLIDER_PROPERTY = "cAirSlider",
            AMBIENT_PROPERTY = "cAmbientTemp",
            CONTROLLER_STATUS = "cControllerStatus",
            REFILL_STATUS = "cRefillStatus",
            DOOR_STATUS = "_bDoorOpen";

    /**
     * Last controller status received; it stays 0 until a broadcast reports one.
     */
    private int mControllerStatus = 0;

    private IntentFilter mGattIntentFilter;
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The application object must be a GlobalAssistant, otherwise this cast throws
        // ClassCastException at startup.
        globalAssistant = (GlobalAssistant) getApplicationContext();

        // Built once here and reused by every registration in onResume.
        mGattIntentFilter = new IntentFilter(BLEConnector.ACTION_DATA_AVAILABLE);

        mUtils = new Utils();

        if (mUtils.isDeviceTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mVersionTV = (TextView) findViewById(R.id.settings_versionTextView);

        mLanguageButton = (Button) findViewById(R.id.settings_LanguageButton);
        mToneButton = (Button) findViewById(R.id.settings_toneButton);

        mLanguageButton.setOnClickListener(languageOnClickListener);
        mToneButton.setOnClickListener(toneOnClickListener);

        // set text views with app version name and also build version
        String versionName = "";
        int versionBuild = 0;

        // If the package lookup fails, the text falls back to an empty name and build 0. A
        // versionName of "1.2" with versionCode 7 shows "Version: 1.2, Build: 7".
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionBuild = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        mVersionTV.setText(String.format("Version: %s, Build: %d", versionName, versionBuild));
        setLanguage();
    }

    /**
     * A missing preference stores "en" without switching. A saved code that differs from
     * Locale.getDefault().getLanguage() updates the default locale and base resources, then
     * recreate() rebuilds the activity, whose onCreate runs this check again and now finds the two
     * equal.
     */
    private void setLanguage(){
        // check if previous language same as new language
        SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String language = prefs.getString("language", null);

        if (language == null){
            SharedPreferences.Editor editor = this.getSharedPreferences("MyPrefsFile",MODE_PRIVATE).edit();
            editor.putString("language", "en");
            editor.commit();
        } else {
            if (!language.equals(Locale.getDefault().getLanguage())){
                // diff language
                Log.d("LANGUAGE", "CURRENT DISPLAYED LANGUAGE NOT SAME AS SAVED ONE: " + language + ", " + Locale.getDefault().getLanguage());
                String languageToLoad = prefs.getString("language", "en");
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());

                recreate();
            } else {
                Log.d("SAME LANGUAGE", "SAME LANGUAGE");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume by stopping property requests and unregistering the receiver.
        // unregisterReceiver throws if the receiver is not registered, so this must stay paired
        // with the registration in onResume.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
        overridePendingTransition(0,0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells GlobalAssistant which activity is in front before the receiver is registered and
        // requests start.
        globalAssistant.setActiveActivity(SettingsActivity.this);
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter);
        startCommunication();
    }

    /**
     * The property list is set before starting, so the requests cover PROPERTIES.
     */
    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private View.OnClickListener languageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opened without animation, matching the zero transition used in onPause.
            Intent languageActivityIntent = new Intent(SettingsActivity.this,LanguageActivity.class);
            languageActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(languageActivityIntent);
        }
    };

    private View.OnClickListener toneOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tone settings need a device, taken as a non-null device from GlobalAssistant.
            // Otherwise a long toast reports the not-connected message.
            if (globalAssistant.getDevice() != null){
                Intent toneActivityIntent = new Intent(SettingsActivity.this,ToneActivity.class);
                toneActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(toneActivityIntent);
            } else {
                Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_LONG).show();
            }

        }
    };

    private void dataReceived(Intent i) {
        // Broadcasts missing either extra are ignored. getIntExtra returns 0 if the value is not
        // stored as an int, and no case treats 0 as an error.
        if (i.hasExtra("value") && i.hasExtra("propertyKey")) {
            String property = i.getStringExtra("propertyKey");
            int value = i.getIntExtra("value", 0);
            // Only controller, refill and door status are handled; vTcTemp1, cAirSlider and
            // cAmbientTemp fall to the default case.
            switch (property) {
                case CONTROLLER_STATUS:
                    mControllerStatus = value;
                    break;
                case REFILL_STATUS:
                    if(value== 1) showErrorActivity();
                    break;
                case DOOR_STATUS:
                    if (value== 1) showErrorActivity();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts a new ErrorActivity for each refill or door broadcast with value 1, without finishing
     * this activity.
     */
    private void showErrorActivity(){
        Intent intent = new Intent(SettingsActivity.this, ErrorActivity.class);
        startActivity(intent);
    }
}
