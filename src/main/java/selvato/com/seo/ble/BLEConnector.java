/*
 * Manages one BLE peripheral as a process-wide singleton: it scans, bonds using a stored PIN,
 * remembers the bonded address in shared preferences, and opens a GATT client to it. Once services
 * are found, a self-rescheduling loop in nextIteration drives traffic over two characteristics. It
 * first writes five property addresses to the address characteristic, then reads the data
 * characteristic, whose bytes are split back into those five properties, cached, and sent out as
 * ACTION_DATA_AVAILABLE broadcasts. Queued writes go ahead of reads. Each GATT callback clears
 * mCommunicatingData and schedules the next step, and a backup timer restarts the loop if no
 * callback arrives.
 */
package selvato.com.seo.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import selvato.com.seo.ui.HomeActivity;

public class BLEConnector {

    /**
     * Literal values of the platform's bond-state and pairing-request action and extra names, used
     * to register the two receivers and to read their intent extras.
     */
    public static final String BOND_STATE_CHANGED = "android.bluetooth.device.action.BOND_STATE_CHANGED";
    public static final String EXTRA_DEVICE = "android.bluetooth.device.extra.DEVICE";
    public static final String EXTRA_BOND_STATE = "android.bluetooth.device.extra.BOND_STATE";
    public static final String PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

    /**
     * Action of the value broadcasts; each intent carries a "propertyKey" string extra and a
     * "value" int extra.
     */
    public final static String ACTION_DATA_AVAILABLE =
            "com.akeolab.thermatikneo.ACTION_DATA_AVAILABLE";

    /**
     * Timings in milliseconds. A scan stops after SCAN_PERIOD. The backup timer restarts the loop
     * after 10 s without a callback. Cached-value broadcasts are delayed 75 ms, and the next read
     * is scheduled 300 ms after a read when no write is pending.
     */
    public static final int SCAN_PERIOD = 4000;
    public static final int BACKUP_ITERATION_TIMER = 10000;
    public static final int DELAYED_VALUE_WAIT = 75;
    public static final int FETCH_INTERVAL = 300;
    /**
     * Minimum gap since the last GATT completion before nextIteration starts a new operation; also
     * the delay after writes and after idle loop passes.
     */
    public static final int READ_WRITE_WAIT = 1200;

    private OnScanCallback mMainScanCallback;

    /**
     * Size of every read group: the address write carries five addresses, and a read response is
     * split into five values at byte offsets 0, 2, 4, 6 and 8.
     */
    public static final int NUM_PARAMETERS = 5;
    private static BLEConnector mInstance;
    /**
     * Counts consecutive disconnects; reset only when a connection is established with mDevice
     * still set.
     */
    private int connectionRetries = 0;
    /**
     * Index of the read group whose addresses were last written; readData compares it with
     * mSelectedPropertiesNumber to decide whether the address must be written again.
     */
    private int mCurrentPropertiesNumber = 0;
    /**
     * Forces readData to write the group's addresses before the next read; set when a queue is
     * replaced and when a write takes over slot 0.
     */
    private boolean mResetReadParameters = true;
    /**
     * True while a GATT operation awaits its callback. It starts true, so the loop does nothing
     * until service discovery clears it.
     */
    private boolean mCommunicatingData = true;
    /**
     * Starts true, so reads are neither issued nor parsed until resumeReading; writes still run
     * while paused.
     */
    private boolean mPausedReading = true;
    private boolean mConnected = false;
    private boolean mAutoconnect = true;

    private int mSelectedPropertiesNumber = 0;

    private Date mLastCommunication = new Date();

    /**
     * Set by screens so the give-up path after repeated disconnects can start HomeActivity from
     * it.
     */
    private Activity mActivity;
    /**
     * Handlers built without a looper bind to the constructing thread's looper. mIterationHandler
     * and mIterationBackupHandler are emptied on each nextIteration so only one loop step stays
     * pending.
     */
    private Handler mHandler;
    /**
     * Bound to the main looper; legacy scan results are posted here before they are handled.
     */
    private Handler mUIHandler;
    private Handler mIterationHandler;
    private Handler mIterationBackupHandler;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;
    private BluetoothDevice mDevice;

    /**
     * Found at service discovery: the address characteristic takes the hex-decoded list of five
     * addresses, and the data characteristic is read for values and written for single writes.
     */
    private BluetoothGattCharacteristic alinAddressChar;
    private BluetoothGattCharacteristic alinDataChar;

    private String mConnectedDeviceAddress;
    /**
     * Appended after "00" when the pairing receiver converts it to PIN bytes, e.g. "0000" becomes
     * "000000".
     */
    private String mPin = "0000";
    private SharedPreferences mSharedPreferences;

    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;

    private BLEProperties mBLEProperties;

    /**
     * The five properties whose addresses were last written; slot i maps to bytes 2i and 2i+1 of a
     * read response.
     */
    private ArrayList<BLEProperty> mCurrentProperties = new ArrayList<>();
    /**
     * Padding source used while the read queue is still empty, including when the constructor
     * builds the initial read group.
     */
    private ArrayList<BLEProperty> mFillProperties = new ArrayList<>();

    /**
     * Public histories appended on each parsed read of the slider, thermocouple and ambient keys.
     */
    public ArrayList<Integer> sliderValues = new ArrayList<>();
    public ArrayList<Integer> exhaustValues = new ArrayList<>();
    public ArrayList<Integer> ambientValues = new ArrayList<>();

    /**
     * Groups of exactly NUM_PARAMETERS properties, visited in turn by readData.
     */
    private ArrayList<ArrayList<BLEProperty>> mReadQueue = new ArrayList<>();
    /**
     * FIFO of pending writes; the head stays queued until its data write is sent.
     */
    private ArrayList<BLEWriteItem> mWriteQueue = new ArrayList<>();

    /**
     * Last known value per property key, filled by reads and by writes when they are sent.
     * setReadQueue replays it, and it is cleared when the bond is lost.
     */
    private HashMap<String, Integer> mCachedValues = new HashMap<>();

    private ScanCallback mScanCallback;

    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothGattCallback mGattCallback;
    private BroadcastReceiver pairingRequest;
    private BroadcastReceiver bondingListener;

    /**
     * The order matters: the saved address must be loaded before scanning can auto-connect, and
     * mFillProperties must be filled before the first read group is padded from it. The
     * constructor then registers the listeners and starts the loop, which idles every 1.2 s until
     * a device is connected.
     */
    public BLEConnector(Context context) {
        mContext = context;
        mHandler = new Handler();
        mUIHandler = new Handler(context.getMainLooper());
        mIterationHandler = new Handler();
        mIterationBackupHandler = new Handler();

        mSharedPreferences = mContext.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        mConnectedDeviceAddress = mSharedPreferences.getString("connectedDeviceAddress", "");
        mBLEProperties = new BLEProperties();

        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            filters = new ArrayList<>();
        }

        mFillProperties.add(mBLEProperties.getProperty("cAmbientTemp"));
        mFillProperties.add(mBLEProperties.getProperty("vTcTemp1"));
        mFillProperties.add(mBLEProperties.getProperty("BoardTemp"));
        mFillProperties.add(mBLEProperties.getProperty("vPtTempDec1"));
        mFillProperties.add(mBLEProperties.getProperty("vPtTempDec3"));

        // mReadQueue is still empty here, so the initial group is the five fill properties copied
        // from mFillProperties.
        mReadQueue.add(fillMissingReadParameters(new ArrayList<BLEProperty>()));

        setListeners();
        nextIteration();
    }

    /**
     * Lazy and unsynchronized; only the first caller's context is kept, and later contexts are
     * ignored.
     */
    public static BLEConnector getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BLEConnector(context);
        }

        return mInstance;
    }

    public void setActiveActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Builds and registers both receivers on mContext, along with the scan and GATT callbacks; it
     * runs once from the constructor.
     */
    private void setListeners() {
        pairingRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Reflection reaches hidden BluetoothDevice methods to set the PIN and confirm
                // pairing on mDevice; any exception is only printed.
                if(action.equals(PAIRING_REQUEST)) {
                    try {
                        Method m = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
                        byte[] pinBytes = (byte[]) m.invoke(BluetoothDevice.class, "00" + mPin);
                        Method setPin = mDevice.getClass().getMethod("setPin", byte[].class);
                        setPin.invoke(mDevice, (Object) pinBytes);

                        Method setPairingConfirmation = mDevice.getClass().getMethod("setPairingConfirmation", boolean.class);
                        setPairingConfirmation.invoke(mDevice, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mContext.registerReceiver(pairingRequest, new IntentFilter(PAIRING_REQUEST));

        bondingListener = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                String action = intent.getAction();

                if(action.equals(BOND_STATE_CHANGED)) {
                    final BluetoothDevice device = intent.getParcelableExtra(EXTRA_DEVICE);
                    final int bondState = intent.getIntExtra(EXTRA_BOND_STATE, 0);

                    if (device == null) {
                        return;
                    }
                    // True when the bond event is for the device this class asked to bond or
                    // connect.
                    final boolean beingPaired = mDevice != null && device.getAddress().equals(mDevice.getAddress());

                    // Only the device being paired and the saved one count, so another device's
                    // bond changes keep the saved address and the GATT.
                    if (!beingPaired && !device.getAddress().equals(mConnectedDeviceAddress)) {
                        return;
                    }
                    // A bonded state stores the address; any other state for a matching device
                    // clears it, so auto-connect stops targeting it.
                    mConnectedDeviceAddress = (bondState == BluetoothDevice.BOND_BONDED) ? device.getAddress() : "";

                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("connectedDeviceAddress", mConnectedDeviceAddress);
                    editor.apply();

                    // Only a device this class paired itself gets a GATT connection, opened 1200
                    // ms after bonding completes.
                    if (bondState == BluetoothDevice.BOND_BONDED && beingPaired) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
                            }
                        }, READ_WRITE_WAIT);
                    }

                    // A lost or ongoing bond drops cached values; the client is closed only once
                    // the bond is fully gone, not while bonding.
                    if (bondState != BluetoothDevice.BOND_BONDED) {
                        mCachedValues.clear();

                        if (bondState != BluetoothDevice.BOND_BONDING && mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                            mDevice = null;
                            mPin = null;
                        }
                    }
                }
            }
        };
        mContext.registerReceiver(bondingListener, new IntentFilter(BOND_STATE_CHANGED));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        BluetoothDevice device = result.getDevice();

                        if (device == null) {
                            return;
                        }

                        // Auto-connect needs all four conditions: it is enabled, no device is
                        // current, the address matches the saved one, and the device is already
                        // bonded.
                        if (mAutoconnect && mDevice == null && device.getAddress().equals(mConnectedDeviceAddress) && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            connectDevice(device, null);
                        }

                        if (mMainScanCallback != null) {
                            // Every result is forwarded, with flags saying whether this class
                            // holds it connected over GATT and whether it is bonded.
                            mMainScanCallback.onScanItem(device, checkDeviceConnected(device), device.getBondState() == BluetoothDevice.BOND_BONDED);
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                    if (mMainScanCallback != null) {
                        mMainScanCallback.onScanFailed();
                    }
                }
            };
        }

        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Legacy results are posted to the main looper, then get the same auto-connect
                // check and forwarding as the newer scan path.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAutoconnect && mDevice == null && device.getAddress().equals(mConnectedDeviceAddress) && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            connectDevice(device, null);
                        }

                        if (mMainScanCallback != null) {
                            mMainScanCallback.onScanItem(device, checkDeviceConnected(device), device.getBondState() == BluetoothDevice.BOND_BONDED);
                        }
                    }
                });
            }
        };

        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Disconnect handling: with connectionRetries at 0, 1 and 2, a reconnect is
                // scheduled 300 ms later. On the next disconnect, with the counter at 3, the
                // client is closed and HomeActivity is started in a new cleared task with
                // connectStatus 0.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connectionRetries >= 3) {
                        mBluetoothGatt.close();
                        mDevice = null;
                        mPin = null;

                        if (mActivity != null) {
                            Intent backIntent = new Intent(mActivity, HomeActivity.class);
                            backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            backIntent.putExtra("connectStatus", 0);
                            mActivity.startActivity(backIntent);
                        }
                    } else {
                        connectionRetries++;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectDevice(mDevice, mPin);
                            }
                        }, FETCH_INTERVAL);
                        mConnected = false;
                    }
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Ignored when mDevice was cleared in the meantime; otherwise the retry count
                    // resets and service discovery begins.
                    if (mDevice != null) {
                        connectionRetries = 0;
                        mBluetoothGatt.discoverServices();
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // On success it stores both characteristics and enables notifications. Only after
                // that does it mark the link connected and idle; the early returns leave
                // mConnected false, so isCommunicationReady keeps the loop idle.
                BluetoothGattService alinService = mBluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                if (alinService != null && status == BluetoothGatt.GATT_SUCCESS) {
                    alinAddressChar = alinService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                    alinDataChar = alinService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));

                    if (alinDataChar == null) {
                        return;
                    }

                    mBluetoothGatt.setCharacteristicNotification(alinDataChar, true);
                    BluetoothGattDescriptor descriptor = alinDataChar.getDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"));

                    if (descriptor == null) {
                        return;
                    }

                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);

                    // Stamping the time makes nextIteration wait a further 1200 ms before the
                    // first address write.
                    mLastCommunication = new Date();
                    mCommunicatingData = false;
                    mConnected = true;

                    if (mMainScanCallback != null) {
                        mMainScanCallback.onDeviceConnected();
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Every slot of mCurrentProperties is parsed; results that arrive while paused are
                // dropped.
                if (status == BluetoothGatt.GATT_SUCCESS && !mPausedReading) {
                    for (int i = 0; i < NUM_PARAMETERS; i++) {
                        parseValueBroadcast(characteristic, i);
                    }
                }

                // With no write pending, the 300 ms step finds only about 300 ms since this
                // completion and reschedules for 1200 ms, so reads repeat about every 1.5 s.
                int waitTime = (mWriteQueue.size() > 0) ? READ_WRITE_WAIT : FETCH_INTERVAL;
                mIterationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextIteration();
                    }
                }, waitTime);

                mLastCommunication = new Date();
                mCommunicatingData = false;
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Covers both address writes and data writes; the next step runs no earlier than
                // 1200 ms later.
                mIterationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextIteration();
                    }
                }, READ_WRITE_WAIT);

                mLastCommunication = new Date();
                mCommunicatingData = false;
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                mLastCommunication = new Date();
                mCommunicatingData = false;
            }

            // Notifications are not handled; values arrive only through explicit reads.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            }
        };
    }

    /**
     * Decodes the slot at byte offset offset*2 using the property's format; for example offset 3
     * reads from byte 6. It appends to a history list when the key matches one of three named
     * properties, then broadcasts and caches the value.
     */
    private void parseValueBroadcast(BluetoothGattCharacteristic characteristic, int offset) {
        BLEProperty property = mCurrentProperties.get(offset);

        if (property == null) {
            return;
        }

        int value = characteristic.getIntValue(property.getType(), offset * 2);
        String key = property.getKey();

        if (key.equals(mBLEProperties.getProperty("cAmbientTemp").getKey())) {
            ambientValues.add(value);

            Log.d("AMBIENT", "SAVING AMBIENT VALUE");
        } else if (key.equals(mBLEProperties.getProperty("vTcTemp1").getKey())) {
            exhaustValues.add(value);
            Log.d("EXHAUST", "SAVING EXHAUST VALUE");
        } else if (key.equals(mBLEProperties.getProperty("cAirSlider").getKey())) {
            sliderValues.add(value);
            Log.d("SLIDER", "SAVING SLIDER VALUE");
        }

        sendValueBroadcast(key, value);
        mCachedValues.put(key, value);
    }

    private void sendValueBroadcast(String key, int value) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra("propertyKey", key);
        intent.putExtra("value", value);

        mContext.sendBroadcast(intent);
    }

    /**
     * Posted on mHandler and sent 75 ms later; setReadQueue uses it to replay cached values.
     */
    private void sendDelayedValueBroadcast(final String propertyKey, final int value) {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                intent.putExtra("propertyKey", propertyKey);
                intent.putExtra("value", value);

                mContext.sendBroadcast(intent);
            }
        }, DELAYED_VALUE_WAIT);
    }

    public void setOnScanCallback(OnScanCallback callback) {
        mMainScanCallback = callback;
    }

    public void removeOnScanCallback() {
        mMainScanCallback = null;
    }

    /**
     * The autoconnect flag is stored even when the method returns early. Before Lollipop the
     * adapter's legacy scan is used; otherwise the LE scanner is fetched again if it was null,
     * because getBluetoothLeScanner returns null while Bluetooth is off.
     */
    public void scanLeDevice(final boolean enable, boolean autoconnect) {
        mAutoconnect = autoconnect;

        if (mBluetoothAdapter == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mLeScanCallback == null) {
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mLEScanner == null) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }

            if (mLEScanner == null || mScanCallback == null) {
                return;
            }
        }

        // Starting schedules a stop and onScanEnd after 4000 ms; stopping does both at once.
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    } else {
                        mLEScanner.stopScan(mScanCallback);
                    }

                    if (mMainScanCallback != null) {
                        mMainScanCallback.onScanEnd();
                    }
                }
            }, SCAN_PERIOD);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                mLEScanner.startScan(filters, settings, mScanCallback);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mLEScanner.stopScan(mScanCallback);
            }

            if (mMainScanCallback != null) {
                mMainScanCallback.onScanEnd();
            }
        }
    }

    /**
     * A bonded device has its address saved and a GATT connection opened with autoConnect false.
     * An unbonded device with a password stores it as the PIN and starts bonding, and the bond
     * receiver connects once bonding succeeds. In other cases only mDevice is set.
     */
    public void connectDevice(BluetoothDevice device, String password) {
        if (device == null) {
            return;
        }

        mDevice = device;

        int deviceStatus = mDevice.getBondState();

        if (deviceStatus == BluetoothDevice.BOND_BONDED) {
            mConnectedDeviceAddress = device.getAddress();

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("connectedDeviceAddress", mConnectedDeviceAddress);
            editor.apply();

            // A retry after a disconnect comes here too: the client that it replaces is closed.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
        } else if (deviceStatus == BluetoothDevice.BOND_NONE && password != null) {
            mPin = password;
            mDevice.createBond();
        }
    }

    /**
     * Clears the saved address as well, so scans no longer auto-connect to it; the argument is
     * only checked for null.
     */
    public void disconnectDevice(BluetoothDevice device) {
        if (device != null) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("connectedDeviceAddress", "");
            editor.apply();

            mConnectedDeviceAddress = "";
            mDevice = null;
            mPin = null;
        }
    }

    /**
     * Unlike disconnectDevice, this keeps the saved address, so a later scan with autoconnect can
     * reconnect the bonded device.
     */
    public void closeConnection(BluetoothDevice device) {
        if (device != null) {
            mDevice = null;
            mPin = null;

            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
        }
    }

    public boolean checkDeviceConnected(BluetoothDevice device) {
        // An equal device from another scan result counts as the same device.
        if (mDevice != null && mDevice.equals(device) && mBluetoothManager != null) {
            // The device counts as connected only if the manager also lists it among connected
            // GATT devices.
            List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

            if (devices.contains(device)) {
                return true;
            }
        }

        return false;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void clearCachedValues() {
        mCachedValues.clear();
    }

    /**
     * The queue is cleared first, so null or empty input leaves no read groups, and nextIteration
     * then only serves writes. Unknown keys are skipped, but a cached value for any given name is
     * still replayed. For example, seven known keys a..g give [a,b,c,d,e] and then [f,g,a,b,c],
     * padded from the first group; three keys give [a,b,c] plus the first two fill properties.
     */
    public void setReadQueue(String[] parameters) {
        ArrayList<BLEProperty> tmpQueue = new ArrayList<>();
        mReadQueue.clear();

        if (parameters == null || parameters.length < 1) {
            return;
        }

        int counter = 0;

        for (String parameter : parameters) {
            BLEProperty property = mBLEProperties.getProperty(parameter);

            if (mCachedValues.containsKey(parameter)) {
                int value = mCachedValues.get(parameter);
                sendDelayedValueBroadcast(parameter, value);
            }

            if (property != null) {
                tmpQueue.add(property);
                counter++;
                if (counter == NUM_PARAMETERS) {
                    mReadQueue.add(new ArrayList<>(tmpQueue));
                    tmpQueue.clear();
                    tmpQueue = new ArrayList<>();
                    counter = 0;
                }
            }
        }

        if (counter > 0 && counter < NUM_PARAMETERS) {
            mReadQueue.add(fillMissingReadParameters(tmpQueue));
        }

        mResetReadParameters = true;
    }

    /**
     * Like setReadQueue, except that each string becomes both key and address of an unsigned
     * 16-bit property, so no name is rejected and no cached value is replayed.
     */
    public void setRawReadQueue(String[] parameters) {
        ArrayList<BLEProperty> tmpQueue = new ArrayList<>();
        mReadQueue.clear();

        if (parameters == null || parameters.length < 1) {
            return;
        }

        int counter = 0;

        for (String parameter : parameters) {
            BLEProperty property = new BLEProperty(parameter, parameter, BluetoothGattCharacteristic.FORMAT_UINT16);

            tmpQueue.add(property);

            counter++;
            if (counter == NUM_PARAMETERS) {
                mReadQueue.add(new ArrayList<>(tmpQueue));
                tmpQueue.clear();
                tmpQueue = new ArrayList<>();
                counter = 0;
            }
        }

        if (counter > 0 && counter < NUM_PARAMETERS) {
            mReadQueue.add(fillMissingReadParameters(tmpQueue));
        }

        mResetReadParameters = true;
    }

    /**
     * Adds NUM_PARAMETERS minus size entries to the given list and returns the same list, taking
     * them from the first read group or, while the queue is empty, from mFillProperties. A list
     * already holding five gets nothing added.
     */
    private ArrayList<BLEProperty> fillMissingReadParameters(ArrayList<BLEProperty> parameters) {
        int counter = NUM_PARAMETERS - parameters.size();

        ArrayList<BLEProperty> fillParameters = (mReadQueue.size() > 0) ? mReadQueue.get(0) : mFillProperties;

        for (int i = 0; i < counter; i++) {
            parameters.add(fillParameters.get(i));
        }

        return parameters;
    }

    public void pauseReading() {
        mPausedReading = true;
    }

    public void resumeReading() {
        mPausedReading = false;
    }

    /**
     * Unknown keys are ignored. When idle, the loop runs at once; otherwise the next scheduled
     * step picks up the write.
     */
    public void addWriteData(String key, int value) {
        BLEProperty property = mBLEProperties.getProperty(key);

        if (property != null) {
            mWriteQueue.add(new BLEWriteItem(property, value));

            if (!mCommunicatingData) {
                nextIteration();
            }
        }
    }

    /**
     * Requires a current device that is still bonded, a completed service discovery, the data
     * characteristic and a GATT client.
     */
    private boolean isCommunicationReady() {
        if (mDevice == null) {
            return false;
        }

        int deviceStatus = mDevice.getBondState();

        if (!mConnected || deviceStatus != BluetoothDevice.BOND_BONDED || alinDataChar == null || mBluetoothGatt == null) {
            return false;
        }

        return true;
    }

    /**
     * Both handlers are emptied first, so repeated calls leave one pending step. An operation
     * starts only when the link is ready, at least 1200 ms have passed since the last completion,
     * nothing is in flight, and there is a write, or reads are unpaused and a read group exists.
     * Writes take precedence.
     */
    private void nextIteration() {
        long lastCommunication = new Date().getTime() - mLastCommunication.getTime();
        mIterationHandler.removeCallbacksAndMessages(null);
        mIterationBackupHandler.removeCallbacksAndMessages(null);

        if (isCommunicationReady() && lastCommunication >= READ_WRITE_WAIT && !mCommunicatingData && !(mWriteQueue.size() < 1 && mPausedReading) && (mWriteQueue.size() >= 1 || mReadQueue.size() >= 1)) {
            Log.d("READING OR WRITING", "READING OR WRITING");
            if (mWriteQueue.size() > 0) {
                writeData();
            } else {
                readData();
            }

            // If no callback ends the operation, this restarts the loop after 10 s; while
            // mCommunicatingData is still true, that step only reschedules.
            mIterationBackupHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextIteration();
                }
            }, BACKUP_ITERATION_TIMER);
        } else {
            mIterationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextIteration();
                }
            }, READ_WRITE_WAIT);
        }
    }

    /**
     * A write takes two passes. If slot 0 holds another property, only the address list with this
     * property in slot 0 is written, and the item stays queued. On the step after that write's
     * callback, slot 0 matches, so the value is written and the item removed.
     */
    private void writeData() {
        BLEWriteItem writeItem = mWriteQueue.get(0);

        BLEProperty property = writeItem.getProperty();

        // This ensures a five-slot list exists before slot 0 is replaced, padded from the first
        // read group, or from mFillProperties while the read queue is empty.
        if (mCurrentProperties.size() != NUM_PARAMETERS) {
            mCurrentProperties = fillMissingReadParameters(new ArrayList<BLEProperty>());
        }

        if (!mCurrentProperties.get(0).getKey().equals(property.getKey())) {
            // A copy, so the queued read group keeps its slot 0, and reading maps its addresses
            // again after the write.
            mCurrentProperties = new ArrayList<>(mCurrentProperties);
            mCurrentProperties.set(0, property);
            mResetReadParameters = true;
            writeAddressCharacteristic();
        } else {
            writeDataCharacteristic(writeItem);
            mWriteQueue.remove(0);
        }
    }

    /**
     * Reading also alternates. When the group changed or a reset is pending, the group's addresses
     * are written. Otherwise the data characteristic is read and the index advances with
     * wraparound. With groups g0 and g1 this gives: address g0, read g0, address g1, read g1, and
     * so on. With one group, reads repeat without rewriting addresses.
     */
    private void readData() {
        if (mResetReadParameters || mCurrentPropertiesNumber != mSelectedPropertiesNumber) {
            // Resets an index left out of range after the queue shrank.
            if (mSelectedPropertiesNumber >= mReadQueue.size() || mSelectedPropertiesNumber < 0) {
                mSelectedPropertiesNumber = 0;
            }

            mCurrentProperties = mReadQueue.get(mSelectedPropertiesNumber);

            writeAddressCharacteristic();

            mResetReadParameters = false;
            mCurrentPropertiesNumber = mSelectedPropertiesNumber;
        } else {
            readDataCharacteristic();

            mSelectedPropertiesNumber++;

            if (mSelectedPropertiesNumber >= mReadQueue.size()) {
                mSelectedPropertiesNumber = 0;
            }
        }
    }

    /**
     * Returns without marking busy when the link is not ready or the slot list is incomplete, so
     * the loop retries. Otherwise it joins the five address strings and hex-decodes them; for
     * instance five four-digit addresses make 20 characters, or 10 bytes.
     */
    private void writeAddressCharacteristic() {
        if (!isCommunicationReady() || mCurrentProperties.size() != NUM_PARAMETERS) {
            return;
        }

        mCommunicatingData = true;
        String initialAddress = "";

        for (int i = 0; i < NUM_PARAMETERS; i++) {
            BLEProperty property = mCurrentProperties.get(i);
            initialAddress += property.getAddress();
        }

        alinAddressChar.setValue(hexStringToByteArray(initialAddress));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        mBluetoothGatt.writeCharacteristic(alinAddressChar);
    }

    /**
     * The value is encoded at offset 0 in the property's format (little-endian), and 1, 2 or 4
     * bytes are copied into a zeroed 10-byte buffer. A UINT16 value of 300 becomes 0x2C, 0x01 and
     * then eight zeros. A format outside the six listed leaves the limit at 0, so all ten bytes
     * are zero.
     */
    private void writeDataCharacteristic(BLEWriteItem writeItem) {
        if (!isCommunicationReady()) {
            return;
        }

        mCommunicatingData = true;

        BLEProperty property = writeItem.getProperty();
        int value = writeItem.getValue();

        alinDataChar.setValue(value, property.getType(), 0);

        byte[] paddedValue = new byte[10];
        byte[] encodedValue = alinDataChar.getValue();

        int limit = 0;

        switch (property.getType()) {
            case BluetoothGattCharacteristic.FORMAT_UINT8:
            case BluetoothGattCharacteristic.FORMAT_SINT8:
                limit = 1;
                break;
            case BluetoothGattCharacteristic.FORMAT_UINT16:
            case BluetoothGattCharacteristic.FORMAT_SINT16:
                limit = 2;
                break;
            case BluetoothGattCharacteristic.FORMAT_UINT32:
            case BluetoothGattCharacteristic.FORMAT_SINT32:
                limit = 4;
                break;
        }

        for (int i = 0; i < paddedValue.length; i++) {
            paddedValue[i] = (i < limit) ? encodedValue[i] : 0x00;
        }

        alinDataChar.setValue(paddedValue);
        // Cached when sent, before the write callback confirms it.
        mCachedValues.put(property.getKey(), value);

        mBluetoothGatt.writeCharacteristic(alinDataChar);
    }

    /**
     * The result arrives in onCharacteristicRead, which parses it and schedules the next step.
     */
    private void readDataCharacteristic() {
        if (!isCommunicationReady()) {
            return;
        }
        mCommunicatingData = true;

        mBluetoothGatt.readCharacteristic(alinDataChar);
    }

    /**
     * Two characters make one byte, high nibble first, e.g. "0A1F" gives {0x0A, 0x1F}. An
     * odd-length string throws when reading the missing second character.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
