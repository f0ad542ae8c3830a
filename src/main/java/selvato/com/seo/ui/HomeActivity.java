/*
 * Runs the home screen of a Bluetooth LE controller app. On each visit it checks for BLE support,
 * Bluetooth and location permission, then polls a fixed set of device properties through the
 * shared GlobalAssistant application object. Property values arrive as broadcasts, which
 * dataReceived routes by key. Error bitmasks are turned into string-resource messages, and an open
 * door or a refill starts ErrorActivity. onResume registers the receiver and starts polling.
 * onPause undoes this: it stops scanning and polling, cancels every pending handler callback and
 * resets the remembered error values.
 */
package selvato.com.seo.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import selvato.com.seo.R;
import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.ble.OnScanCallback;
import selvato.com.seo.utils.GlobalAssistant;
import selvato.com.seo.utils.Utils;

public class HomeActivity extends AppCompatActivity {

    private static final int PRIORITY_STATUS = 1;
    private static final int PRIORITY_MANUAL_MODE = 3;
    private static final int REFILL_STEP_NUMBER = 4;

    private final static String MOTOR_STATUS = "cMotorError";
    private final static String SENSOR_ERROR = "cSensorError";
    private final static String AIRSLIDER_PROPERTY = "cAirSlider";
    private final static String DOOR_STATUS = "_bDoorOpen";
    private final static String REFILL_STATUS = "cRefillStatus";
    private final static String EXHAUST_PROPERTY = "vTcTemp1";
    private final static String AMBIENT_PROPERTY = "cAmbientTemp";
    private final static int REQUEST_ENABLE_BT = 101;
    private final static int PERMISSION_REQUEST_COARSE_LOCATION = 102;

    private final static int RESCAN_WAIT = 4000;

    /**
     * Keys handed to GlobalAssistant in startCommunication; dataReceived reacts only to the
     * sensor, motor, door and refill keys among them.
     */
    private final static String[] PROPERTIES = {
            REFILL_STATUS, DOOR_STATUS, MOTOR_STATUS, SENSOR_ERROR, EXHAUST_PROPERTY, AIRSLIDER_PROPERTY, AMBIENT_PROPERTY
    };


    /**
     * Combined error list, rebuilt by updateErrors as main errors followed by motor errors;
     * checkPermissions and checkNoDeviceError also overwrite it directly.
     */
    private ArrayList<String> mErrors = new ArrayList<>();
    private ArrayList<String> mMainErrors = new ArrayList<>();
    private ArrayList<String> mMotorErrors = new ArrayList<>();

    /**
     * Lets updateErrors call showErrorMessages or hideErrorMessages only when errors appear or
     * disappear, not on every update.
     */
    private boolean mErrorsShown = false;

    /**
     * Last decoded bitmasks, so an unchanged value is not decoded again. onPause resets them to 0,
     * so after resuming any nonzero value is decoded afresh, while a value of 0 is skipped.
     */
    private int mMainErrorsValue = 0;
    private int mMotorErrorsValue = 0;

    /**
     * Start true and are lowered by checkPermissions; both must be true before polling, scanning
     * or opening the fireplace list.
     */
    private boolean mBluetoothPermission = true;
    private boolean mLocationPermission = true;
    private boolean mAskedBTPermission = false;
    private boolean mAskedCoarsePermission = false;
    /**
     * Set when the fireplace button is tapped without permissions, so that a later successful
     * permission pass opens the fireplace list; onPermissionDataUpdate clears it.
     */
    private boolean mShouldOpenFireplaces = false;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mDevice;
    private Button mFireplaceButton, mModeButton, mSettingsButton;
    private Activity mActivity;
    private IntentFilter mGattIntentFilter;
    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    /**
     * One handler per kind of delayed work, so that onPause can cancel each with
     * removeCallbacksAndMessages(null).
     */
    private Handler mErrorMessagesHandler, mNextScanHandler, mBlinkHandler;

    private int mDisplayPriority = PRIORITY_STATUS;

    private boolean mDoorOpen = false, mRefill = false;

    /**
     * Registered in onResume and unregistered in onPause, so data is handled only while this
     * screen is in the foreground.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    private View.OnClickListener fireplaceOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("ASKED PERMISSION", "ASKED PERMISSION: " + mAskedCoarsePermission);
            if(mBluetoothPermission && mLocationPermission) {
                openFireplaces();
            } else {
                mShouldOpenFireplaces = true;
                checkPermissions();
            }
        }
    };

    private View.OnClickListener modeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The mode screen is reachable only when the connector already holds a device.
            if(globalAssistant.getDevice() != null) {
                Intent intent = new Intent(HomeActivity.this, ModeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                Toast.makeText(mActivity.getApplicationContext(), R.string.not_connected, Toast.LENGTH_LONG).show();
            }
        }
    };

    private View.OnClickListener settingsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The application object must be a GlobalAssistant, or this cast throws.
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();

        mErrorMessagesHandler = new Handler();
        mNextScanHandler = new Handler();
        mBlinkHandler = new Handler();

        mActivity = this;
        mGattIntentFilter = new IntentFilter(BLEConnector.ACTION_DATA_AVAILABLE);

        if(mUtils.isDeviceTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mFireplaceButton = (Button) findViewById(R.id.home_fireplaceButton);
        mModeButton = (Button) findViewById(R.id.home_modeButton);
        mSettingsButton = (Button) findViewById(R.id.home_settingsButton);

        mFireplaceButton.setOnClickListener(fireplaceOnClickListener);
        mModeButton.setOnClickListener(modeOnClickListener);
        mSettingsButton.setOnClickListener(settingsOnClickListener);

        // If the phone lacks BLE this calls finish(), but the language code below still runs.
        checkPermissions();

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String lang = prefs.getString("language", null);


        // A first run only stores English as the saved language and leaves the current locale
        // unchanged.
        if (lang == null) {
            SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
            editor.putString("language", "en");
            editor.commit();
        } else {
            // When the saved language differs from the default locale, the locale is switched and
            // the activity is recreated. On the new instance the default locale matches, so the
            // recreation does not repeat.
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
        globalAssistant.scanLeDevice(false);
        globalAssistant.removeOnScanCallback();
        globalAssistant.stopGettingProperties();
        mErrorMessagesHandler.removeCallbacksAndMessages(null);
        mNextScanHandler.removeCallbacksAndMessages(null);
        mBlinkHandler.removeCallbacksAndMessages(null);

        // Forces the next nonzero error bitmasks to be decoded again after the screen returns.
        mMainErrorsValue = 0;
        mMotorErrorsValue = 0;

        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideErrorMessages();

        registerReceiver(mGattUpdateReceiver, mGattIntentFilter);
        globalAssistant.setActiveActivity(this);
        // Polling resumes only when the last permission check passed; otherwise it waits for
        // checkPermissions.
        if (mBluetoothPermission && mLocationPermission) {
            startCommunication();
        }

        // Clearing the asked flags lets the next checkPermissions call open the system prompts
        // again.
        mAskedBTPermission = false;
        mAskedCoarsePermission = false;
    }

    /**
     * Back from another screen: onPause stopped the scan, so it starts again for the device that
     * the connector has now. onResume restarts polling.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mBluetoothPermission && mLocationPermission) {
            mDevice = globalAssistant.getDevice();
            scanForDevices();
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the device taken at the last successful permission pass or return to this screen,
        // which may be null.
        globalAssistant.closeConnection(mDevice);
        super.onBackPressed();
    }

    private void startCommunication() {
        // The property list is set before polling starts, so the poller uses this screen's keys.
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    /**
     * Checks BLE support, then whether Bluetooth is enabled, then coarse location on Android M and
     * above. Each failure replaces the error list with a single message and may start a system
     * prompt. The method ends in onPermissionDataUpdate unless the activity finished.
     */
    private void checkPermissions() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is available and enabled.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            mBluetoothPermission = false;
            clearErrors();
            mErrors.add(getString(R.string.no_ble_title));
            showErrorMessages();

            if (!mAskedBTPermission) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } else {
            mBluetoothPermission = true;
        }

        // Below Android M neither branch runs, so mLocationPermission keeps its earlier value,
        // which starts as true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mLocationPermission = false;
                clearErrors();
                mErrors.add(getString(R.string.no_ble_title));
                showErrorMessages();

                if(!mAskedCoarsePermission) {
                    requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermission = true;
        }

        onPermissionDataUpdate();
    }

    private void onPermissionDataUpdate() {
        if(mBluetoothPermission && mLocationPermission) {
            clearErrors();
            hideErrorMessages();

            startCommunication();
            mDevice = globalAssistant.getDevice();

            // A caller can pass connectStatus below 1 to mean no connection. The default of 1
            // means a plain launch scans as usual. The early return skips scanning and opening
            // fireplaces and leaves mShouldOpenFireplaces unchanged.
            if(getIntent().getIntExtra("connectStatus", 1) < 1) {
                checkNoDeviceError();
                return;
            }

            scanForDevices();

            if(mShouldOpenFireplaces) {
                openFireplaces();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_location_title), Toast.LENGTH_SHORT).show();
        }

        mShouldOpenFireplaces = false;
    }

    /**
     * Scans only when no device is known or the known device is not bonded. The callback restarts
     * the scan whenever it fails, and ignores the other events.
     */
    public void scanForDevices() {
        if (mDevice == null || mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            globalAssistant.setOnScanCallback(new OnScanCallback() {
                @Override
                public void onDeviceConnected() {}

                @Override
                public void onScanFailed() {
                    globalAssistant.scanLeDevice(true);
                }

                @Override
                public void onScanItem(BluetoothDevice device, boolean connected, boolean bonded) {}

                @Override
                public void onScanEnd() {}
            });
            globalAssistant.scanLeDevice(true);
        }
    }

    /**
     * Re-reads the device. A bonded device clears all errors and the remembered bitmasks.
     * Otherwise it drops the cached values, shows the no-device message and retries scanForDevices
     * after RESCAN_WAIT (4000 ms) with the refreshed mDevice.
     */
    private void checkNoDeviceError() {
        mDevice = globalAssistant.getDevice();

        if(mDevice != null && mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            clearErrors();

            mMainErrorsValue = 0;
            mMotorErrorsValue = 0;
            hideErrorMessages();
        } else {
            globalAssistant.clearCachedValues();
            clearErrors();
            mErrors.add(getString(R.string.no_device_title));
            showErrorMessages();
            mNextScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanForDevices();
                }
            }, RESCAN_WAIT);
        }
    }

    /**
     * Only cancels pending error callbacks and lowers the shown flag.
     */
    private void hideErrorMessages() {
        mErrorMessagesHandler.removeCallbacksAndMessages(null);

        mErrorsShown = false;
    }

    /**
     * An empty list falls through to hiding. Otherwise the flag is raised and each message is
     * written to the log.
     */
    private void showErrorMessages() {
        mErrorMessagesHandler.removeCallbacksAndMessages(null);
        if(mErrors.size() < 1) {
            hideErrorMessages();
            return;
        }

        mErrorsShown = true;

        if(mErrors.size() >= 1) {
            for(String error : mErrors)
                Log.d("ERROR", error);
        }
    }

    /**
     * Clears the per-source lists too, so the next updateErrors cannot bring back stale messages.
     */
    private void clearErrors() {
        mErrors.clear();
        mMainErrors.clear();
        mMotorErrors.clear();
    }

    private void dataReceived(Intent intent) {
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String propertyKey = intent.getStringExtra("propertyKey");
            // getIntExtra yields 0 if the value extra is not an int, which the checks below treat
            // as no error, closed door or no refill.
            int value = intent.getIntExtra("value", 0);

            switch (propertyKey) {
                case SENSOR_ERROR:
                    errorCheck(value);
                    break;
                case "cAirSliderInitialized":
                    break;
                case MOTOR_STATUS:
                    motorErrorCheck(value);
                    break;
                case DOOR_STATUS:
                    // Only exactly 1 counts as open. Every value of 1 received starts another
                    // ErrorActivity, because no state check guards it.
                    mDoorOpen = (value == 1);

                    if(mDoorOpen) {
                        showErrorActivity();
                    }
                    break;
                case "cAirSliderAutoManual":
                    break;
                case REFILL_STATUS:
                    mRefill = (value == 1);

                    if(mRefill) {
                        showErrorActivity();
                    }
                    break;
                case "cControllerStatus":
                    break;
            }
        }
    }

    /**
     * Decodes the motor bitmask into messages named home_error_motor_N, where N is an index into
     * the bits array. The array must have at least 16 entries. Indexes run from 15 down, so if
     * entries 2 and 0 are true, messages 2 and then 0 are added.
     */
    private void motorErrorCheck(int value) {
        boolean[] errorArray = mUtils.getBitsArray(value);

        if(value != mMotorErrorsValue) {
            mMotorErrors.clear();

            for (int i = 15; i >= 0; i--) {
                if (errorArray[i]) {

                    int id = getResources().getIdentifier("home_error_motor_" + i, "string", getPackageName());
                    // getIdentifier returns 0 for a missing resource, so bits without a message
                    // are skipped.
                    if (id > 0) {
                        mMotorErrors.add(getString(id));
                        Log.d("ERROR", getString(id));
                    }
                }
            }

            mMotorErrorsValue = value;
            updateErrors();
        }
    }

    /**
     * Same decoding as motorErrorCheck, using resources named home_error_N. For example, with only
     * entry 3 set, home_error_3 is added if that resource exists.
     */
    private void errorCheck(int value) {
        boolean[] errorArray = mUtils.getBitsArray(value);

        if(value != mMainErrorsValue) {
            mMainErrors.clear();

            for (int i = 15; i >= 0; i--) {
                if (errorArray[i]) {

                    int id = getResources().getIdentifier("home_error_" + i, "string", getPackageName());

                    if (id > 0) {
                        mMainErrors.add(getString(id));
                    }
                }
            }

            mMainErrorsValue = value;
            updateErrors();
        }
    }

    /**
     * Main errors are listed before motor errors. Showing or hiding runs only on a change between
     * an empty and a non-empty list.
     */
    private void updateErrors() {
        mErrors.clear();
        mErrors.addAll(mMainErrors);
        mErrors.addAll(mMotorErrors);

        if(mErrors.size() > 0 && !mErrorsShown) {
            showErrorMessages();
        }

        if(mErrors.size() < 1 && mErrorsShown) {
            hideErrorMessages();
        }
    }

    private void openFireplaces() {
        Intent intent = new Intent(this, FireplacesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Starts a new ErrorActivity on every call; no intent flags are set.
     */
    private void showErrorActivity() {
        Intent intent = new Intent(this, ErrorActivity.class);
        startActivity(intent);
    }
}
