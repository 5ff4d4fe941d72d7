/*
 * Runs Bluetooth LE scans in fixed-length windows, choosing the platform scanner API by SDK level,
 * and turns matching advertisements into device models posted on the default EventBus. scan(true)
 * starts a window and posts a runnable on mHandler that stops it after mScanningPeriod
 * milliseconds. In cyclic mode that runnable starts the next window; otherwise it clears
 * mScanning. scan(false) cancels the pending runnable and stops the stored callback. Each result
 * goes through onDeviceFound, which checks a fixed prefix of the raw record, builds the device
 * through DeviceFactory and fills in a missing name from resources.
 */
package com.synono.bts.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.synono.bts.bluetooth.device.DeviceFactory;
import com.synono.bts.bluetooth.device.KochBluetoothDevice;
import com.synono.bts.events.DeviceFoundEvent;
import com.synono.bts.util.Utils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BluetoothLeScanner {

    private static final String TAG = "BluetoothLeScanner";

    /**
     * When true, the end of each window starts a new one instead of ending the scan, so scanning
     * continues until scan(false).
     */
    private boolean mCyclicScan = false;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Tracks the requested state. scan uses it to ignore repeated requests, and a non-cyclic
     * window clears it when it ends.
     */
    private boolean mScanning;
    private int mScanningPeriod = 2000;
    /**
     * Built with no looper argument, so it is bound to the looper of the thread that creates this
     * scanner, and the window-end runnables run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Held weakly so this scanner does not keep the context alive.
     */
    private WeakReference<Context> context;
    /**
     * The running window's callback and its end-of-window runnable, so that scan(false) stops
     * the window that is running.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;
    private Runnable mStopRestartRunnable;

    public BluetoothLeScanner(BluetoothAdapter adapter, Context context) {
        mBluetoothAdapter = adapter;
        this.context = new WeakReference<>(context);
    }

    /**
     * Does nothing when the adapter is off or the request matches the current state, so calling
     * scan(true) twice starts only one window. mScanning is set after the branch, and a window-end
     * runnable that reads it later sees the new value.
     */
    public void scan(boolean enable) {
        if (mBluetoothAdapter.isEnabled() && this.mScanning != enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanBluetoothLeLollipop(enable);
            } else {
                scanBluetoothLePreLollipop(enable);
            }
            this.mScanning = enable;
        }
    }

    @SuppressWarnings("deprecation")
    private void scanBluetoothLePreLollipop(final boolean enable) {
        // A new callback is made for each window. The runnable below stops exactly this one, while
        // scan(false) stops whatever mLeScanCallback holds.
        final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                onDeviceFound(device, rssi, SupportScanRecord.parseFromBytes(scanRecord));
            }
        };

        Runnable stopRestartRunnable = new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.stopLeScan(leScanCallback);
                if (mCyclicScan) {
                        // mScanning is still true here because scan(false) removes this runnable
                        // before it can run, so the call builds a new callback and a new window.
                        scanBluetoothLePreLollipop(mScanning);
                } else {
                    // Clearing the flag lets a later scan(true) pass the guard in scan.
                    mScanning = false;
                }
            }
        };

        if (enable) {
            // Cancels any pending window so that two window-end runnables never overlap.
            mHandler.removeCallbacks(mStopRestartRunnable);
            mStopRestartRunnable = stopRestartRunnable;
            mLeScanCallback = leScanCallback;
            mHandler.postDelayed(mStopRestartRunnable, mScanningPeriod);
            mBluetoothAdapter.startLeScan(leScanCallback);
        } else {
            mHandler.removeCallbacks(mStopRestartRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scanBluetoothLeLollipop(final boolean enable) {
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                onDeviceFound(result.getDevice(), result.getRssi(), new SupportScanRecord(result.getScanRecord()));
            }
        };

        // This may be null. In that case no scan starts, but the window runnable is still posted,
        // so cyclic mode retries every period.
        final android.bluetooth.le.BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        Runnable stopRestartRunnable = new Runnable() {
            @Override
            public void run() {
                // Read again at run time instead of reusing the captured scanner, and stopScan is
                // skipped when it is null.
                android.bluetooth.le.BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                if(scanner != null) {
                    scanner.stopScan(scanCallback);
                }

                if (mCyclicScan) {
                    scanBluetoothLeLollipop(mScanning);
                } else {
                    mScanning = false;
                }
            }
        };

        if (enable) {
            mHandler.removeCallbacks(mStopRestartRunnable);
            mStopRestartRunnable = stopRestartRunnable;
            mScanCallback = scanCallback;
            mHandler.postDelayed(mStopRestartRunnable, mScanningPeriod);
            if (bluetoothLeScanner != null) {
                ScanSettings.Builder builder = new ScanSettings.Builder();
                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                // An empty filter list reports every advertisement, and onDeviceFound does the
                // filtering. Low-power mode trades scan frequency for battery.
                bluetoothLeScanner.startScan(new ArrayList<ScanFilter>(), builder.build(), scanCallback);
            }
        } else {
            mHandler.removeCallbacks(mStopRestartRunnable);
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(mScanCallback);
            }
        }
    }

    /**
     * Drops null records and records whose first four raw bytes differ from the fixed prefix. Only
     * then is the manufacturer data for id 89 passed to DeviceFactory, which returns null for
     * unsupported equipment.
     */
    private void onDeviceFound(BluetoothDevice device, int rssi, SupportScanRecord scanRecord) {
        if(scanRecord != null) {
            if(scanRecord.getBytes()[0] == 0x03 && scanRecord.getBytes()[1] == 0x19 &&
               scanRecord.getBytes()[2] == 0x00 && scanRecord.getBytes()[3] == 0x00) {
                KochBluetoothDevice kochBluetoothDevice =
                        DeviceFactory.create(device, scanRecord.getManufacturerSpecificData(89));
                if(kochBluetoothDevice != null) {
                    Log.i(TAG, kochBluetoothDevice.getEquipmentId().toString() + " found: " +
                          device.getName() + "("
                          + device.getAddress() + "), rssi: " + rssi);
                    // A device that advertises no name gets a resource string chosen from its
                    // dimmer version and heater flag.
                    if(device.getName() == null) {
                        kochBluetoothDevice.setName(context.get().getResources().getString(
                                Utils.getDeviceTypeRes(
                                        kochBluetoothDevice.getEquipmentInfo().getDimmerVersion(),
                                        kochBluetoothDevice.getEquipmentInfo().isHasHeater())));
                    }
                    EventBus.getDefault().post(new DeviceFoundEvent(kochBluetoothDevice, rssi));
                }
            }
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * The value is in milliseconds, as postDelayed takes it, and it applies from the next window
     * onward.
     */
    public void setScanningPeriod(int scanningPeriod) {
        mScanningPeriod = scanningPeriod;
    }

    public void setCyclicScanEnabled(boolean cyclicScan) {
        mCyclicScan = cyclicScan;
    }
}
