/*
 * Shows the stored devices from the content provider in a list and merges in live scan results, so
 * each row can reflect whether its device is currently advertising. A CursorLoader fills the
 * adapter with the device table, while DeviceFoundEvent handlers record per-address advertisement
 * data in a static map that a timer prunes every five seconds. onResume starts scanning, the
 * timer, the loader and event registration, and onPause stops the scan, the timer and the
 * registration, so the two must stay paired. Row clicks reach the host activity through Callbacks.
 * The adapter's settings and delete buttons open a settings dialog or a delete confirmation.
 */
package com.synono.bts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.synono.bts.R;
import com.synono.bts.bluetooth.BluetoothHelper;
import com.synono.bts.bluetooth.device.Dimmer;
import com.synono.bts.bluetooth.device.KochBluetoothDevice;
import com.synono.bts.database.BtsContentProvider;
import com.synono.bts.database.DevicesTable;
import com.synono.bts.events.DeviceFoundEvent;
import com.synono.bts.events.DeviceRemovedEvent;
import com.synono.bts.events.DeviceSettingsChangedEvent;
import com.synono.bts.events.NewDeviceAddedEvent;
import com.synono.bts.util.AvailabilityData;
import com.synono.bts.util.DevicesCursorAdapter;

import de.greenrobot.event.EventBus;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A fragment representing the list of paired BTC devices.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class DeviceListFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Single loader id: onCreateLoader, onLoadFinished and onLoaderReset act only on this id, and
     * onCreateLoader returns null for any other.
     */
    public static final int BTC_LOADER_ID = 1;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. The BTC selection events.
     */
    public static interface Callbacks {

        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(Uri device);
    }

    private static final String TAG = "BtcListFragment";
    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks itemSelectorCallback = new Callbacks() {

        @Override
        public void onItemSelected(Uri device) {
        }
    };
    /*
     * State definitions
     */
    private static final String STATE_AVAILABLE_DEVICES = "available_devices";
    /**
     * Set from the remove toggle and reset to false on every resume; the adapter is refreshed
     * after each change.
     */
    public static boolean mIsDelete = false;
    private ToggleButton btnRemove;
    /**
     * Static, so scan results outlive a fragment instance. Keyed by device address; the timer in
     * onResume drops entries older than HANDLER_TIME. Concurrent, because scan results write it on
     * the main thread while the timer thread prunes it.
     */
    private static ConcurrentHashMap<String, AvailabilityData> mAvailableDevices = new ConcurrentHashMap<String, AvailabilityData>();
    /**
     * Serves as both interval and age limit in milliseconds: the timer first runs after 5000 ms
     * and then every 5000 ms, and it drops entries whose last advertisement is more than 5000 ms
     * from now.
     */
    private static int HANDLER_TIME = 5000;
    /**
     * Minimum gap in milliseconds between list refreshes caused by scan results; LAST_FOUND holds
     * the time of the last such refresh and, being static, is shared by all instances.
     */
    private static int LAST_AD_TIME = 750;
    private static long LAST_FOUND = 0;

    /*
     * The fragment's current callback objects
     */
    private Callbacks mCallbacks = itemSelectorCallback;
    /*
     * View elements
     */
    private ListView mListView = null;
    private DevicesCursorAdapter mDevicesAdapter = null;
    /**
     * Maps each stored device address to the mode computed in onLoadFinished (firmware version
     * plus heater flag); the adapter gets a live key-set view of it.
     */
    private HashMap<String, Byte> mConnectedDevices = new HashMap<String, Byte>();
    /**
     * Addresses of stored devices, handed to the add dialog and trimmed when a device is deleted.
     */
    private Set<String> mPairedDevices = new HashSet<String>();
    /**
     * Prunes mAvailableDevices while the list is resumed.
     */
    private Timer mTimer;
    /**
     * Bound to the looper of the thread that creates the fragment, so the timer thread can request
     * a list refresh there instead of touching the adapter itself.
     */
    private Handler refreshHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            mDevicesAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DeviceListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here, before onCreateView, so the list can be given the adapter as soon as the
        // view exists.
        prepareAdapter();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_btc_list, container, false);
        mListView = (ListView) view.findViewById(R.id.list_devices);
        TextView tvEmpty = (TextView) view.findViewById(R.id.empty);
        Button btnAdd = (Button) view.findViewById(R.id.btnBtcAdd);
        btnRemove = (ToggleButton) view.findViewById(R.id.btnBtcRemove);

        mListView.setAdapter(mDevicesAdapter);
        mListView.setEmptyView(tvEmpty);
        // Keeps child views from taking focus so that row clicks reach the item click listener.
        mListView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The row id becomes the last path segment, e.g. id 7 gives CONTENT_URI_BTCS
                // followed by /7.
                Uri uri = Uri.withAppendedPath(BtsContentProvider.CONTENT_URI_BTCS, Long.toString(id));
                mCallbacks.onItemSelected(uri);
            }

        });

        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The paired set tells the add dialog which addresses are already stored; the
                // state key string is reused as the fragment tag.
                AvailableDevicesFragment.newInstance(mPairedDevices).show(getFragmentManager(),
                        STATE_AVAILABLE_DEVICES);
            }

        });

        btnRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The adapter is notified so rows are redrawn for the new delete state.
                mIsDelete = btnRemove.isChecked();
                mDevicesAdapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).startScan();
        // Resume always starts with delete mode off; mIsDelete is reset below to match.
        btnRemove.setChecked(false);

        // A new timer is started on every resume; onPause cancels it.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The concurrent map lets a pass remove entries, and take scan results, while it
                // iterates.
                try {
                    boolean isModified = false;
                    for (String address : mAvailableDevices.keySet()) {
                        // Math.abs treats a timestamp in the future the same as one in the past.
                        // Example: last advertisement at 1000 ms and a check at 6500 ms give 5500
                        // > 5000, so the entry is removed.
                        if (HANDLER_TIME < Math.abs(mAvailableDevices.get(address).getLastAd()
                                - System.currentTimeMillis())) {
                            Log.d(getClass().toString(), "device remove: " + address);
                            mAvailableDevices.remove(address);
                            isModified = true;
                        }
                    }
                    if (isModified) {
                        // Only a pass that removed something asks for a refresh, and it does so
                        // through the handler rather than on the timer thread.
                        refreshHandler.sendEmptyMessage(0);
                    }

                } catch (ConcurrentModificationException ex) {
                    Log.e(getClass().toString(), ex.toString());
                }
            }
        }, HANDLER_TIME, HANDLER_TIME);

        mIsDelete = false;
        // restartLoader rather than initLoader reloads the device table on each resume.
        getLoaderManager().restartLoader(BTC_LOADER_ID, null, this);
        // Sticky registration delivers the latest sticky event of each handled type right away, so
        // events posted while paused still arrive.
        EventBus.getDefault().registerSticky(this);

        // Every connection is dropped when the list comes back into view.
        BluetoothHelper.getInstance().disconnectAll();

    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).stopScan();
        // Cancelling stops pruning while paused; onResume creates a fresh timer because a
        // cancelled Timer cannot be rescheduled.
        mTimer.cancel();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails on attach, so item clicks never go to an activity that lacks the callback.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Back to the no-op callback, so clicks after detach go nowhere instead of to a detached
        // activity.
        mCallbacks = itemSelectorCallback;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Entries are copied into a plain HashMap before being stored as a Serializable under
        // STATE_AVAILABLE_DEVICES.
        HashMap<String, AvailabilityData> availableDevices = new HashMap<String, AvailabilityData>();
        for (Map.Entry<String, AvailabilityData> device : mAvailableDevices.entrySet()) {
            availableDevices.put(device.getKey(), device.getValue());
        }
        outState.putSerializable(STATE_AVAILABLE_DEVICES, availableDevices);
    }

    public void onEventMainThread(DeviceFoundEvent scanResultEvent) {
        Log.d(TAG,
                "Device found: " + scanResultEvent.getDevice().getName() + "("
                        + scanResultEvent.getDevice().getAddress() + "), rssi: " + scanResultEvent.getRssi());

        // Stamped with the receive time, which is what the pruning timer compares against,
        // together with the RSSI and the equipment readings from the advertisement.
        AvailabilityData availabilityData = new AvailabilityData(System.currentTimeMillis(),
                scanResultEvent.getRssi(), false, scanResultEvent.getDevice().getEquipmentInfo().getTemperature(),
                scanResultEvent.getDevice().getEquipmentInfo().getHumidity(), scanResultEvent.getDevice()
                        .getEquipmentInfo().getPressure(), scanResultEvent.getDevice().getEquipmentInfo()
                        .getParingByte(), scanResultEvent.getDevice().getEquipmentInfo().getLastAd(), scanResultEvent
                        .getDevice().getEquipmentInfo().getHeatOffMask(), scanResultEvent.getDevice()
                        .getEquipmentInfo().getDimmerOffMask(), scanResultEvent.getDevice().getEquipmentInfo()
                        .isHasHeater());

        // A repeat from the same address replaces the earlier entry and so refreshes its
        // timestamp.
        mAvailableDevices.put(scanResultEvent.getDevice().getAddress(), availabilityData);

        synchronized (mDevicesAdapter) {
            long currentFound = System.currentTimeMillis();
            // Throttles refreshes. With the last refresh at 9500 ms, a result at 10000 ms (gap
            // 500) is stored but only shown by a later refresh, while one at 10300 ms (gap 800)
            // refreshes the list.
            if (LAST_AD_TIME < currentFound - LAST_FOUND) {
                LAST_FOUND = currentFound;
                mDevicesAdapter.notifyDataSetChanged();
            }
        }

        // Same formula as onLoadFinished, e.g. dimmer version 2 with a heater gives 3.
        int deviceMode = scanResultEvent.getDevice().getEquipmentInfo().getDimmerVersion()
                + (scanResultEvent.getDevice().getEquipmentInfo().isHasHeater() ? 1 : 0);

        // The stored Byte is unboxed and compared as an int. Only devices already in the table
        // whose advertised mode differs from the stored one are saved again, with the base devices
        // URI set first.
        if (mConnectedDevices.containsKey(scanResultEvent.getDevice().getAddress())
                && mConnectedDevices.get(scanResultEvent.getDevice().getAddress()) != deviceMode) {

            scanResultEvent.getDevice().setUri(BtsContentProvider.CONTENT_URI_BTCS);
            DevicesTable.saveDevice(getActivity(), scanResultEvent.getDevice(), true);
        }

    }

    public void onEventMainThread(NewDeviceAddedEvent newDeviceAddedEvent) {

        // Disables the position equal to the current row count, one past the last existing row.
        mDevicesAdapter.setEnabled(mDevicesAdapter.getCount(), false);
        mDevicesAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(DeviceSettingsChangedEvent deviceSettingsChangedEvent) {

        // Re-enables the entry of the changed device.
        mDevicesAdapter.setEnabled(deviceSettingsChangedEvent.getDevice(), true);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os
     * .Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case BTC_LOADER_ID:
                // Null projection, selection and sort order load every column of every row in the
                // provider's default order.
                loader = new CursorLoader(getActivity(), BtsContentProvider.CONTENT_URI_BTCS, null, null, null, null);
                break;
        }
        return loader;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.content
     * .Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case BTC_LOADER_ID:
                synchronized (mDevicesAdapter) {
                    // swapCursor does not close the old cursor; the loader manages its cursors.
                    mDevicesAdapter.swapCursor(data);
                }
                // Walks the rows from the cursor's current position. Each row adds its address to
                // mPairedDevices and records its mode, firmware version plus heater flag (e.g. 2 +
                // 1, stored as byte 3), for comparison with scan results.
                while (data.moveToNext()) {
                    int dimmerOrHeaterMode = data.getInt(data.getColumnIndexOrThrow(DevicesTable.Columns.FW_VERSION.getName()))
                            + data.getInt(data.getColumnIndexOrThrow(DevicesTable.Columns.HAS_HEATER.getName()));
                    mPairedDevices.add(data.getString(data.getColumnIndexOrThrow(DevicesTable.Columns.ADDRESS.getName())));
                    mConnectedDevices.put(data.getString(data.getColumnIndexOrThrow(DevicesTable.Columns.ADDRESS.getName())),
                            (byte) dimmerOrHeaterMode);
                }
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.content
     * .Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case BTC_LOADER_ID:
                synchronized (mDevicesAdapter) {
                    // Detaches the cursor from the adapter when the loader resets, so the adapter
                    // stops reading a cursor the loader releases.
                    mDevicesAdapter.swapCursor(null);
                }
                break;
        }
    }

    private void prepareAdapter() {
        String[] from = {DevicesTable.Columns.NAME.getName(), DevicesTable.Columns.FW_VERSION.getName(),
                DevicesTable.Columns.ID.getName(), DevicesTable.Columns.HAS_HEATER.getName()};

        // Four source columns but only two target views; the adapter receives both arrays as
        // given.
        int[] to = {R.id.tvDeviceName, R.id.tvDeviceType};

        // The adapter holds the static availability map and a key-set view of mConnectedDevices,
        // so later changes to either reach it without rebuilding.
        mDevicesAdapter = new DevicesCursorAdapter(getActivity(), // context
                R.layout.btc_list_item, // layout
                from, to, mAvailableDevices, mConnectedDevices.keySet(),
                new DevicesCursorAdapter.OnDeviceSettingsSelectedListener() {

                    @Override
                    public void onDeviceSettingsSelected(View view, Cursor cursor, int position) {

                        // Rows disabled through setEnabled ignore the settings button.
                        if (mDevicesAdapter.isEnabled(position)) {
                            KochBluetoothDevice device = null;
                            synchronized (mDevicesAdapter) {
                                // Moving the shared cursor and reading the device happen under the
                                // adapter lock, the same lock held when the cursor is swapped.
                                cursor.moveToPosition(position);
                                device = DevicesTable.getDeviceFromCursor(cursor);
                                mDevicesAdapter.notifyDataSetChanged();
                            }

                            if (null != device) {
                                // launch dialog
                                SettingsFragment
                                        .newInstance((Dimmer) device).show(getFragmentManager(), STATE_AVAILABLE_DEVICES);
                            }
                        }
                    }

                    @Override
                    public void onDeviceDeleteSelected(View view, Cursor cursor, int position) {

                        if (mDevicesAdapter.isEnabled(position)) {
                            final KochBluetoothDevice device;
                            synchronized (mDevicesAdapter) {
                                cursor.moveToPosition(position);
                                device = DevicesTable.getDeviceFromCursor(cursor);
                                mDevicesAdapter.notifyDataSetChanged();
                            }

                            // The device is read before the dialog opens, so OK acts on that
                            // device even if the cursor moves in the meantime.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setMessage("Do you want to delete this device?")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (null != device) {
                                                // Deletes the row at the device's own URI, then
                                                // posts the removal and drops the address from the
                                                // paired set used by the add dialog.
                                                getActivity().getContentResolver()
                                                        .delete(device.getUri(), null, null);
                                                EventBus.getDefault().post(new DeviceRemovedEvent(device));
                                                mPairedDevices.remove(device.getAddress());
                                                mDevicesAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            builder.create().show();
                        }
                    }
                });
    }
}
