/*
 * Hosts the controls for the one Bluetooth device passed in the launching intent, paging between
 * heater and dimmer fragments according to the device's equipment info. Each resume connects the
 * device; after service discovery the activity subscribes to the heater or dimmer characteristic
 * and then polls RSSI every three seconds, closing itself when the GATT link reports disconnected.
 * RSSI events from the event bus are rebroadcast as intents, and touch broadcasts from the rotate
 * picker turn paging off and on. Pausing cancels the poll and finishes the activity, so leaving
 * the screen ends it.
 */
package com.synono.bts.ui;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.synono.bts.R;
import com.synono.bts.bluetooth.BluetoothHelper;
import com.synono.bts.bluetooth.device.Dimmer;
import com.synono.bts.bluetooth.device.KochBluetoothDevice;
import com.synono.bts.events.ConnectionStateChangeEvent;
import com.synono.bts.events.RssiValueUpdateEvent;
import com.synono.bts.util.CustomViewPager;
import com.synono.bts.util.RotatePicker;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class OperationActivity extends FragmentActivity {

    /**
     * Service UUIDs by role: entry 2 is used for the heater, while a dimmer uses the entry at its
     * dimmer version minus one.
     */
    public static String serviceArray[] = new String[]{"0000f008-0000-1000-8000-00805f9b34fb",
            "0000f010-0000-1000-8000-00805f9b34fb", "0000f098-0000-1000-8000-00805f9b34fb"};
    public static String EXTRA_RSSI = "rssi";
    public static String ACTION_RSSI = "actionRSSI";
    /**
     * Singleton, the same instance the fragments reach through getInstance.
     */
    protected final BluetoothHelper bluetoothHelper = BluetoothHelper.getInstance();
    private CustomViewPager pager;
    private KochBluetoothDevice device;
    private BluetoothManager bluetoothManager;
    private Timer timer;
    private ImageButton prevButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bts_detail);
        DeviceFragmentAdapter adapter = new DeviceFragmentAdapter(getSupportFragmentManager());
        // Sticky registration also delivers the latest sticky event of each subscribed type posted
        // before this point, so an earlier state change still reaches the handlers below.
        EventBus.getDefault().registerSticky(this);
        this.pager = (CustomViewPager) findViewById(R.id.pager);
        this.findViewById(R.id.backToList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        prevButton = (ImageButton) findViewById(R.id.prevFragment);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two pages; when the adapter has only one page, initializeUI
                // hides this button.
                if (pager.getCurrentItem() == 0) {
                    pager.setCurrentItem(1);
                } else {
                    pager.setCurrentItem(0);
                }

            }
        });
        this.device = getIntent().getParcelableExtra("device");
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Runs on every scroll step, so the page indicator and button icon follow the page
                // being shown: page 0 checks radio0, any other page checks radio1, each with its
                // own button drawable.
                if (position == 0) {
                    ((RadioButton) findViewById(R.id.radio0)).setChecked(true);
                    prevButton.setImageDrawable(getResources().getDrawable(R.drawable.dimmer_icon_off));

                } else {
                    ((RadioButton) findViewById(R.id.radio1)).setChecked(true);
                    prevButton.setImageDrawable(getResources().getDrawable(R.drawable.heatcontrol_off));

                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        Toast.makeText(this, "Please wait...", Toast.LENGTH_LONG).show();
        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because onPause finishes the activity, this normally runs once per instance; the result
        // is handled by the ConnectionStateChangeEvent handler below.
        this.bluetoothHelper.connect(device);
        registerReceiver(rotateTouchReceiver, new IntentFilter(RotatePicker.TOUCH_BROADCAST_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(ConnectionStateChangeEvent event) {
        if (ConnectionStateChangeEvent.ConnectionState.SERVICE_DISCOVERED.equals(event.getConnectionState())) {
            Log.d(getClass().toString(), "connected!! " + event.isConnected());
            if (event.isConnected()) {
                // A heater device subscribes on the heater service; otherwise the dimmer version
                // picks the service, e.g. version 2 uses serviceArray[1].
                if (device.getEquipmentInfo().isHasHeater()) {
                    bluetoothHelper.setCharacteristicNotification(UUID.fromString(serviceArray[2]), event.getGatt(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR); // Heater

                } else {
                    bluetoothHelper.setCharacteristicNotification(UUID.fromString(serviceArray[device.getEquipmentInfo().getDimmerVersion() - 1]), event.getGatt(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR); // Dimmer
                }
                // Polling starts only for a discovery event that reports connected, after the
                // notification has been set up.
                startConnectionHandler(event.getGatt());
            }
        }
    }

    public void startConnectionHandler(final BluetoothGatt gatt) {
        final Handler handler = new Handler();
        final int delay = 3000; //milliseconds
        timer = new Timer();
        // The timer thread only posts to the handler, so the RSSI request and the finish call run
        // on the thread that created the handler, here the main thread since this is called from
        // onEventMainThread.
        TimerTask task = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        bluetoothHelper.getDeviceRssi();

                        // A disconnected GATT link closes the screen on the next tick.
                        if (bluetoothManager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {
                            finish();
                        }
                    }
                });
            }
        };
        // The first tick runs at once, then every 3000 ms until onPause cancels the timer.
        timer.schedule(task, 0, delay);
    }


    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(rotateTouchReceiver);
        // timer stays null if no connected discovery event arrived, since only
        // startConnectionHandler creates it.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        // Leaving the foreground ends the activity, so it is never resumed; coming back needs a
        // new launch with the device extra.
        finish();

    }

    public void onEventMainThread(RssiValueUpdateEvent event) {
        Log.v(this.getClass().toString(), "onRssiValueUpdated: " + event.getRssi());
        // Forwards each RSSI reading as a broadcast under ACTION_RSSI with the value in
        // EXTRA_RSSI.
        Intent intent = new Intent(ACTION_RSSI);
        intent.putExtra(EXTRA_RSSI, event.getRssi());
        sendBroadcast(intent);
    }

    protected void initializeUI(boolean hasMultipleFragments) {
        TextView tvName = (TextView) findViewById(R.id.tvOperationName);
        View radioGroup = findViewById(R.id.radioGroup);
        // With a single page, the page indicator and page button are hidden because there is
        // nothing to switch to.
        radioGroup.setVisibility(hasMultipleFragments ? View.VISIBLE : View.GONE);
        tvName.setText(device.getName());
        prevButton.setVisibility(hasMultipleFragments ? View.VISIBLE : View.GONE);
    }

    public KochBluetoothDevice getDevice() {
        return this.device;
    }

    /**
     * A true TOUCH_BROADCAST_DATA turns paging off, so drags on a control don't swipe pages. False
     * or a missing extra turns paging back on.
     */
    private BroadcastReceiver rotateTouchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean data = intent.getBooleanExtra(RotatePicker.TOUCH_BROADCAST_DATA, false);
            pager.setPagingEnabled(!data);
            pager.invalidate();
        }
    };

    public class DeviceFragmentAdapter extends FragmentPagerAdapter {

        public DeviceFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // getCount also sets up the UI, so each call shows or hides the page controls. Two
            // pages need both a heater and a non-zero dimmer version; for example a heater with
            // version 0 gets one page and no page controls.
            if (device.getEquipmentInfo().isHasHeater() && device.getEquipmentInfo().getDimmerVersion() != 0) {
                initializeUI(true);
                return 2;
            }
            initializeUI(false);
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Page 0 is the heater when present, otherwise the dimmer; page 1 exists only
            // alongside a heater, so it is the dimmer. Version 1 gets SingleOperationFragment and
            // any other version DuoOperationFragment.
            if (position == 0) {
                if (device.getEquipmentInfo().isHasHeater()) {
                    fragment = new HeaterOperationFragment();
                } else if (device.getEquipmentInfo().getDimmerVersion() == 1) {
                    fragment = new SingleOperationFragment();
                } else {
                    fragment = new DuoOperationFragment();
                }
            } else {
                if (device.getEquipmentInfo().getDimmerVersion() == 1) {
                    fragment = new SingleOperationFragment();
                } else {
                    fragment = new DuoOperationFragment();
                }
            }
            return fragment;
        }
    }
}
