/*
 * Holds the app-wide BLEConnector and exposes it to activities, which reach it by casting
 * getApplicationContext() to this class. Apart from the advanced-access flag, each method forwards
 * one call to the connector. The connector is set only in onCreate, so that must run before any
 * other method.
 */
package selvato.com.seo.utils;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.ble.BLEProperty;
import selvato.com.seo.ble.OnScanCallback;

public class GlobalAssistant extends Application {

    private BLEConnector mBLEConnector;
    /**
     * Kept only in memory here and starts as false for each new application instance.
     */
    private boolean mAdvancedAccess = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        mBLEConnector = BLEConnector.getInstance(this);
    }

    public void setActiveActivity(Activity activity) {
        mBLEConnector.setActiveActivity(activity);
    }

    public void setAdvancedAccess(boolean value) {
        mAdvancedAccess = value;
    }

    public boolean getAdvancedAccess() {
        return mAdvancedAccess;
    }

    public void scanLeDevice(boolean enable, boolean autoconnect) {
        mBLEConnector.scanLeDevice(enable, autoconnect);
    }

    /**
     * The one-argument form always autoconnects.
     */
    public void scanLeDevice(boolean enable) {
        mBLEConnector.scanLeDevice(enable, true);
    }

    public void setOnScanCallback(OnScanCallback onScanCallback) {
        mBLEConnector.setOnScanCallback(onScanCallback);
    }

    public void removeOnScanCallback() {
        mBLEConnector.removeOnScanCallback();
    }

    public void connectDevice(BluetoothDevice device, String password) {
        mBLEConnector.connectDevice(device, password);
    }

    public void disconnectDevice(BluetoothDevice device) {
        mBLEConnector.disconnectDevice(device);
    }

    public void closeConnection(BluetoothDevice device) {
        mBLEConnector.closeConnection(device);
    }

    public boolean checkDeviceConnected(BluetoothDevice device) {
        return mBLEConnector.checkDeviceConnected(device);
    }

    public BluetoothDevice getDevice() {
        return mBLEConnector.getDevice();
    }

    public void clearCachedValues() {
        mBLEConnector.clearCachedValues();
    }

    /**
     * Only the property's key reaches the connector, paired with the new value through
     * addWriteData.
     */
    public void writeData(BLEProperty property, int newValue) {
        mBLEConnector.addWriteData(property.getKey(), newValue);
    }

    /**
     * Sets the property keys the connector reads once resumeReading runs; setCurrentRawProperties
     * fills the connector's separate raw queue instead.
     */
    public void setCurrentProperties(String[] properties) {
        mBLEConnector.setReadQueue(properties);
    }

    public void setCurrentRawProperties(String[] properties) {
        mBLEConnector.setRawReadQueue(properties);
    }

    /**
     * ToneActivity calls this in onResume after setting the queue, and pairs it with
     * stopGettingProperties in onPause.
     */
    public void startGettingProperties() {
        mBLEConnector.resumeReading();
    }

    public void stopGettingProperties() {
        mBLEConnector.pauseReading();
    }

    /**
     * Returns the connector's own list, not a copy, so callers share its later changes; the two
     * getters below do the same.
     */
    public ArrayList<Integer> getSliderValues() {
        return mBLEConnector.sliderValues;
    }

    public ArrayList<Integer> getAmbientValues() {
        return mBLEConnector.ambientValues;
    }

    public ArrayList<Integer> getExhaustValues() {
        return mBLEConnector.exhaustValues;
    }
}
