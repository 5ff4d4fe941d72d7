/*
 * Builds one BluetoothLeScanner per activity on the default adapter, with cyclic scanning on, and
 * exposes startScan and stopScan to switch it. A row picked in DeviceListFragment arrives as a
 * content URI, is read back through DevicesTable and is handed to OperationActivity. While
 * resumed, the activity is registered on the default EventBus, so a unit picked in the
 * available-devices dialog opens its SettingsFragment.
 */
package com.synono.bts.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.synono.bts.R;
import com.synono.bts.bluetooth.BluetoothLeScanner;
import com.synono.bts.bluetooth.device.Dimmer;
import com.synono.bts.database.DevicesTable;
import com.synono.bts.events.AvailableDeviceSelectedEvent;

import de.greenrobot.event.EventBus;

/**
 * The launcher: shows the stored devices, scans while they show, opens a device's operation
 * screen and the settings of a unit picked to be added.
 */
public class MainActivity extends AbstractKochActivity implements DeviceListFragment.Callbacks {

    private static final String TAG_SETTINGS = "settings";

    private BluetoothLeScanner mScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before setContentView, so the scanner exists before any fragment in the layout
        // can call startScan.
        mScanner = new BluetoothLeScanner(BluetoothAdapter.getDefaultAdapter(), this);
        mScanner.setCyclicScanEnabled(true);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so a picked unit opens its settings only while this
        // screen is in front.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void startScan() {
        mScanner.scan(true);
    }

    public void stopScan() {
        mScanner.scan(false);
    }

    @Override
    public void onItemSelected(Uri device) {
        Intent intent = new Intent(this, OperationActivity.class);
        // The stored row travels under the key "device", which the operation screen's intent
        // carries.
        intent.putExtra("device", DevicesTable.getDeviceFromUri(this, device));
        startActivity(intent);
    }

    public void onEventMainThread(AvailableDeviceSelectedEvent event) {
        // The cast takes the picked unit to be a Dimmer; any other KochBluetoothDevice would throw
        // ClassCastException here.
        SettingsFragment.newInstance((Dimmer) event.getDevice()).show(getFragmentManager(), TAG_SETTINGS);
    }
}
