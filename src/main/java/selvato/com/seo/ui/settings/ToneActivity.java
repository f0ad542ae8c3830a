/*
 * Shows a connected device's sound setting as on or off on a two-button settings screen, and lets
 * the user change it. While resumed, the activity registers for BLEConnector data broadcasts and
 * asks the shared GlobalAssistant to keep reading the single cSoundVolume property. Each received
 * value repaints the buttons and labels through setToneControls. A tap writes 1000 or 0 through
 * GlobalAssistant.writeData and repaints at once, and later reads repaint again from the device's
 * own value. Before the screen settles, onCreate may apply a saved language and recreate the
 * activity.
 */
package selvato.com.seo.ui.settings;

import android.app.Activity;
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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import selvato.com.seo.R;
import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.ble.BLEProperties;
import selvato.com.seo.ble.BLEProperty;
import selvato.com.seo.utils.GlobalAssistant;
import selvato.com.seo.utils.Utils;

public class ToneActivity extends AppCompatActivity {

    /**
     * Property key used by the read queue, by the write call and by the switch in dataReceived.
     */
    private static final String SOUND_VOLUME = "cSoundVolume";
    /**
     * Passed as the whole read queue in startCommunication, so only this one property is requested
     * while the screen is in front.
     */
    private static final String[] PROPERTIES = new String[] {
            SOUND_VOLUME
    };

    private Activity mActivity;
    private Button mToneOnButton;
    private Button mToneOffButton;
    private TextView mToneOnTextView;
    private TextView mToneOffTextView;
    private BLEProperty mSoundVolumeProperty;
    private GlobalAssistant globalAssistant;
    private int onButtonDrawable;
    private int onButtonActiveDrawable;
    private int offButtonDrawable;
    private int offButtonActiveDrawable;
    private int selvatoRedColor;
    private IntentFilter mGattIntentFilter;
    private Utils mUtils;

    /**
     * Forwards every ACTION_DATA_AVAILABLE broadcast to dataReceived; it is registered only
     * between onResume and onPause.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tone);

        mActivity = this;
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mGattIntentFilter = new IntentFilter(BLEConnector.ACTION_DATA_AVAILABLE);
        mUtils = new Utils();
        // A screen with a diagonal of 7 inches or more counts as a tablet and is locked to
        // landscape.
        if (mUtils.isDeviceTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        final BLEProperties bleProperties = new BLEProperties();
        mSoundVolumeProperty = bleProperties.getProperty(SOUND_VOLUME);

        mToneOnButton = (Button) findViewById(R.id.tone_onButton);
        mToneOffButton = (Button) findViewById(R.id.tone_offButton);
        mToneOnTextView = (TextView) findViewById(R.id.tone_onTextView);
        mToneOffTextView = (TextView) findViewById(R.id.tone_offTextView);
        mToneOnButton.setOnClickListener(toneOnButtonClickListener);
        mToneOffButton.setOnClickListener(toneOffButtonClickListener);

        // Drawable ids are looked up by name; getIdentifier returns 0 when no drawable of that
        // name exists.
        onButtonDrawable = getResources().getIdentifier("icon_tone_on", "drawable", getPackageName());
        onButtonActiveDrawable = getResources().getIdentifier("icon_tone_on_active", "drawable", getPackageName());
        offButtonDrawable = getResources().getIdentifier("icon_tone_off", "drawable", getPackageName());
        offButtonActiveDrawable = getResources().getIdentifier("icon_tone_off_active", "drawable", getPackageName());
        // The theme-aware getColor overload exists only from API 23, so older versions use the one
        // without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selvatoRedColor = getResources().getColor(R.color.selvatoRed, getTheme());
        } else {
            selvatoRedColor = getResources().getColor(R.color.selvatoRed);
        }

        // Having no device only shows a toast; the screen still opens and taps still call
        // writeData.
        if (globalAssistant.getDevice() == null) {
            Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_LONG).show();
        }

        // Runs last because it may call recreate and discard this instance.
        setLanguage();
    }

    /**
     * Matches the displayed language to the "language" entry in MyPrefsFile. With no entry, "en"
     * is stored with a synchronous commit and the current locale is kept for this run. With an
     * entry that differs from the default locale's language, the default locale and the base
     * resources are switched and the activity is recreated. For a code such as "de" while the
     * default is "en", setDefault makes them match, so the recreated instance takes the
     * same-language branch and recreates only once.
     */
    private void setLanguage() {
        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        final String savedLanguageString = sharedPreferences.getString("language", null);
        if (savedLanguageString == null) {
            SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
            editor.putString("language", "en");
            editor.commit();
        } else if (!savedLanguageString.equals(Locale.getDefault().getLanguage())) {
            Log.d("LANGUAGE","CURRENT DISPLAYED LANGUAGE NOT SAME AS SAVED ONE: " + savedLanguageString + ", " + Locale.getDefault().getLanguage());
            SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            // Reads the same entry again, so languageToLoad equals savedLanguageString here.
            String languageToLoad = sharedPrefs.getString("language", "en");
            //create a locale
            Locale locale = new Locale(languageToLoad);
            //set the default locale to the one you've just created
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            //set that locale to the new config
            config.setLocale(locale);
            //pass the new configuration to the resources
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            // Recreating rebuilds the layout so its strings load in the new locale.
            recreate();
        } else {
            Log.d("SAME LANGUAGE","SAME LANGUAGE");
        }
    }

    /**
     * Writes 1000 as the on level and repaints without waiting for the device to report it back.
     */
    private View.OnClickListener toneOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveNewVolume(1000);
            setToneControls(1000);
        }
    };

    /**
     * Writes 0, the only value setToneControls shows as off.
     */
    private View.OnClickListener toneOffButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveNewVolume(0);
            setToneControls(0);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Reading stops and the receiver is removed, so no broadcast reaches the paused screen;
        // unregisterReceiver throws unless the receiver was registered, which onResume does.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
        // Passing zero for both resources turns off the transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connector learns which activity is in front, then the receiver is registered before
        // reading resumes so the first values already have a listener.
        globalAssistant.setActiveActivity(this);
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter);
        startCommunication();
    }

    /**
     * Sets the read queue before resuming, so reading restarts on this screen's properties.
     */
    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent intent) {
        // Broadcasts missing either extra are ignored; getIntExtra falls back to 0, shown as off,
        // only when the value extra is not an int.
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            final String propertyKey = intent.getStringExtra("propertyKey");
            final int value = intent.getIntExtra("value", 0);

            // Keys other than cSoundVolume are ignored.
            switch (propertyKey) {
                case SOUND_VOLUME:
                    setToneControls(value);
                    break;
            }
        }
    }

    /**
     * Any nonzero volume counts as on: 1000, or 500 from the device, shows the active on icon and
     * the plain off icon, and 0 shows the reverse. getDrawable with a theme exists only from API
     * 21, hence the split; older versions use setBackgroundDrawable.
     */
    private void setToneControls(int volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (volume == 0) {
                mToneOnButton.setBackground(getResources().getDrawable(onButtonDrawable, mActivity.getTheme()));
                mToneOffButton.setBackground(getResources().getDrawable(offButtonActiveDrawable, mActivity.getTheme()));
            } else {
                mToneOnButton.setBackground(getResources().getDrawable(onButtonActiveDrawable, mActivity.getTheme()));
                mToneOffButton.setBackground(getResources().getDrawable(offButtonDrawable, mActivity.getTheme()));
            }
        } else {
            if (volume == 0) {
                mToneOnButton.setBackgroundDrawable(getResources().getDrawable(onButtonDrawable));
                mToneOffButton.setBackgroundDrawable(getResources().getDrawable(offButtonActiveDrawable));
            } else {
                mToneOnButton.setBackgroundDrawable(getResources().getDrawable(onButtonActiveDrawable));
                mToneOffButton.setBackgroundDrawable(getResources().getDrawable(offButtonDrawable));
            }
        }
        // The label of the active state is red and the other white.
        if (volume == 0) {
            mToneOnTextView.setTextColor(Color.WHITE);
            mToneOffTextView.setTextColor(selvatoRedColor);
        } else {
            mToneOnTextView.setTextColor(selvatoRedColor);
            mToneOffTextView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Goes through the application object, which queues the property's key with the new value on
     * the connector.
     */
    private void saveNewVolume(int newValue) {
        globalAssistant.writeData(mSoundVolumeProperty, newValue);
    }
}
