/*
 * Lists the named Bluetooth LE devices seen in a scan and lets the user connect to or disconnect
 * from one. onResume installs an OnScanCallback on GlobalAssistant and starts a scan. startScan
 * clears the list, re-adds the currently connected device, and then scans; onScanItem adds each
 * new address once. The list items and the address map must change together: the list backs the
 * adapter, and the map blocks duplicates. A tap disconnects a connected device, connects a bonded
 * one directly, or opens PinActivity, whose returned pin is passed to connectDevice. Rescans after
 * a disconnect or a connection are delayed through mHandler.
 */
package selvato.com.seo.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import selvato.com.seo.R;
import selvato.com.seo.ble.OnScanCallback;
import selvato.com.seo.model.ListItem;
import selvato.com.seo.utils.GlobalAssistant;
import selvato.com.seo.utils.ListAdapter;
import selvato.com.seo.utils.OnListClickListener;
import selvato.com.seo.utils.Utils;

public class FireplacesActivity extends AppCompatActivity {

    private static final int PIN_REQUEST_CODE = 9100;
    private static final int REQUEST_ENABLE_BT = 101; // bluetooth permission code
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 102; // location permission code

    private static final int RESCAN_WAIT_TIME = 2000; // wait in ms until restart scan

    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    /**
     * Backs the adapter and is only cleared and appended in place, each time followed by
     * notifyDataSetChanged.
     */
    private List<ListItem> mListItems = new ArrayList<>();
    /**
     * Maps a device address to its list item so each address appears once per scan; it must be
     * cleared together with mListItems.
     */
    private HashMap<String, ListItem> mHashListItems = new HashMap<>();
    private Activity mActivity;
    private Utils mUtils;

    private Handler mHandler;
    private TextView scanText;
    /**
     * Decides whether a tap on scanText stops or starts a scan; the scan callbacks reset it when a
     * scan ends or fails.
     */
    private boolean mScanning = false;
    private GlobalAssistant globalAssistant;
    private OnScanCallback mScanCallback;
    private ArrayList<String> mErrors = new ArrayList<>(); // errors array
    private ArrayList<String> mMainErrors = new ArrayList<>(); // main errors array
    private ArrayList<String> mMotorErrors = new ArrayList<>(); // motor errors array
    private boolean mErrorsShown = false; // indicator for if errors already shown

    private boolean mBluetoothPermission = true; // boolean for checking if bluetooth access is granted
    private boolean mLocationPermission = true; // boolean for checking if location access is granted

    private boolean mAskedBTPermission = false; // boolean for checking if already asked bt-permission
    private boolean mAskedCoarsePermission  = false; // boolean for checking if already asked c-permission

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fireplaces);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mHandler = new Handler();
        mUtils = new Utils();
        mActivity = this;

        if (mUtils.isDeviceTablet(FireplacesActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Horizontal by default, replaced by a vertical layout in portrait orientation.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        scanText = (TextView) findViewById(R.id.searchtv);
        // Toggles scanning according to mScanning.
        scanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScanning) {
                    stopScan();
                } else {
                    startScan();
                }
            }
        });
        scanText.setVisibility(View.VISIBLE); // show scan text
        // Called after the views are set up, since it may recreate the activity.
        setLanguage();
    }

    private void setLanguage() {
        SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String currentLanguage = pref.getString("language", null);
        if (currentLanguage == null) {
            SharedPreferences.Editor editor = FireplacesActivity.this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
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
        // Stops the scan, and later removes the scan callback, so scan results stop reaching this
        // paused screen; onResume installs a new one.
        stopScan();
        // A rescan still waiting would start while the screen is gone; onResume scans anew.
        mHandler.removeCallbacksAndMessages(null);
        globalAssistant.setActiveActivity(this);
        globalAssistant.scanLeDevice(false);
        globalAssistant.removeOnScanCallback();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On API 23 and later, nothing is installed or scanned without coarse location permission;
        // the user only sees a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The callback must exist before setScanListener hands it over, and the listener
                // must be set before startScan so the first results are received.
                initializeScanCallback();
                setScanListener();
                startScan();
            }
            else {
                Toast.makeText(this, getString(R.string.no_ble_title), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            initializeScanCallback();
            setScanListener();
            startScan();
        }

    }

    @Override
    public void onBackPressed() {
        // Stops the scan before leaving so GlobalAssistant is not left scanning for a closed list.
        stopScan();
        super.onBackPressed();
    }

    /**
     * Shows a device in the list
     *
     * @param device the found device
     */
    private ListItem setDeviceListItem(final BluetoothDevice device, final boolean connected, final boolean bonded) {
        // connected -> disconnect device
        final ListItem fireplaceListItem = new ListItem(ListItem.FIREPLACE_ITEM);
        // The connected and bonded values are fixed when the item is built; the click acts on
        // those values until a later scan rebuilds the list.
        fireplaceListItem.setMainText(device.getName());
        fireplaceListItem.setDescription(connected ? getResources().getString(R.string.disconnect) : getResources().getString(R.string.connect));
        fireplaceListItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem listItem) {
                // The scan is stopped before any connect or disconnect is started.
                stopScan();
                if (connected) {
                    globalAssistant.disconnectDevice(device);
                    Toast.makeText(mActivity, getResources().getString(R.string.disconnecting_from_device), Toast.LENGTH_SHORT).show();
                    // After a disconnect, a fresh scan starts 2000 ms (RESCAN_WAIT_TIME) later;
                    // onPause cancels it if the screen leaves first.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startScan();
                        }
                    }, RESCAN_WAIT_TIME);

                } else {
                    if (bonded) {
                        // A bonded device is connected with a null pin; no PIN is asked for.
                        globalAssistant.connectDevice(device, null);
                        Toast.makeText(mActivity, getResources().getString(R.string.connecting_to_device), Toast.LENGTH_SHORT).show();
                    } else {
                        // A device that is not bonded goes through PinActivity; NO_HISTORY keeps
                        // that screen out of the back stack.
                        Intent intent = new Intent(mActivity, PinActivity.class);
                        intent.putExtra("device", device);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        // showing pin activity on set pin
                        mActivity.startActivityForResult(intent, PIN_REQUEST_CODE);
                    }
                }
            }
        });
        // The item is appended and shown here; the caller records it in mHashListItems under the
        // device address.
        mListItems.add(fireplaceListItem);
        mListAdapter.notifyDataSetChanged();
        return fireplaceListItem;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PIN_REQUEST_CODE:
                // A connection starts only on RESULT_OK with a device and a non-empty pin; a
                // cancel or an empty pin does nothing.
                if (resultCode == RESULT_OK) {
                    BluetoothDevice device = data.getParcelableExtra("device");
                    String pinCode = data.getStringExtra("pin");
                    if (device != null) {
                        if (pinCode != null && !pinCode.equals("")) {
                            globalAssistant.connectDevice(device, pinCode);
                            Toast.makeText(mActivity, getResources().getString(R.string.connecting_to_device), Toast.LENGTH_LONG).show();

                        }
                    }
                }
                break;
        }
    }

    /**
     * Initialize scan callback
     */
    private void initializeScanCallback() {
        mScanCallback = new OnScanCallback() {

            @Override
            public void onScanItem(BluetoothDevice device, boolean connected, boolean bonded) {
                // Devices without a name are never listed.
                if (device == null || device.getName() == null || device.getName().equals("")) return;
                String addr = device.getAddress();
                // The first report for an address wins; later reports with different connected or
                // bonded flags are ignored until startScan clears the map.
                ListItem currentItem = mHashListItems.get(addr);
                // return if already existing
                if (currentItem != null) return;
                mHashListItems.put(addr, setDeviceListItem(device, connected, bonded));
            }

            @Override
            public void onScanFailed() {
                // Resets the toggle so the next tap starts a scan again.
                mScanning = false;
                scanText.setText(R.string.search_for_devices);
            }

            @Override
            public void onDeviceConnected() {
                // restart scan after a delay
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After 2000 ms the toast is shown and startScan rebuilds the list, where
                        // the now connected device appears with the disconnect action.
                        Toast.makeText(mActivity, R.string.connected_to_device, Toast.LENGTH_LONG).show();
                        startScan();
                    }
                }, RESCAN_WAIT_TIME);
            }

            @Override
            public void onScanEnd() {
                // Same reset as onScanFailed, for a scan that ended normally.
                mScanning = false;
                scanText.setText(R.string.search_for_devices);
            }
        };
    }

    /**
     * set ScanCallback to GlobalAssistant
     */
    private void setScanListener() {
        globalAssistant.setOnScanCallback(mScanCallback);
    }

    /**
     * Stops scanning
     */
    private void stopScan() {
        // Stopping leaves the current list visible; only startScan clears it.
        mScanning = false;
        scanText.setText(R.string.search_for_devices);
        globalAssistant.scanLeDevice(false);
    }

    /**
     * Start scanning
     */
    private void startScan() {
        // This repeats the permission gate from onResume, because a tap on scanText can call this
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mScanning = true;
                // The clear comes before checkConnectedDevice, so the connected device is listed
                // first and its address already blocks the same device when scan results arrive.
                mListItems.clear();
                mHashListItems.clear();
                mListAdapter.notifyDataSetChanged();
                // connected only returns one fireplace
                checkConnectedDevice();
                scanText.setText(R.string.searching_for_devices);
                globalAssistant.scanLeDevice(true, false);
            }
            else {
                Toast.makeText(this, getString(R.string.no_ble_title), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            mScanning = true;
            mListItems.clear();
            mHashListItems.clear();
            mListAdapter.notifyDataSetChanged();
            // connected only returns one fireplace
            checkConnectedDevice();
            scanText.setText(R.string.searching_for_devices);
            globalAssistant.scanLeDevice(true, false);
        }

    }

    /**
     * check if a device is already connected. Show it in list if connected
     */
    private void checkConnectedDevice() {
        // Returns early when GlobalAssistant holds no device.
        BluetoothDevice device = globalAssistant.getDevice();
        if (device == null) return;
        final int bondState = device.getBondState();
        final String address = device.getAddress();
        final boolean connected = globalAssistant.checkDeviceConnected(device);
        // A device is listed only when it is both bonded and connected, and then it is listed as
        // connected, so a tap on it disconnects.
        if (bondState == BluetoothDevice.BOND_BONDED && connected) {
            // only show if not already shown
            if (mHashListItems.get(address) == null) {
                // The connected device is added with both flags true, which gives the item the
                // disconnect action.
                mHashListItems.put(device.getAddress(), setDeviceListItem(device, true, true));
            }
        }
    }

}
