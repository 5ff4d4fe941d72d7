/*
 * A dialog list filled from DeviceFoundEvent posts while it is resumed: it registers with the
 * default EventBus in onResume and unregisters in onPause, so finds arriving while it is paused
 * are not seen. Each find is dropped if its address is in the caller's stored set or already
 * listed, and otherwise goes into mDevices and the adapter together. That shared order is what
 * lets a clicked position pick the device it posts in AvailableDeviceSelectedEvent.
 */
package com.synono.bts.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.synono.bts.R;
import com.synono.bts.bluetooth.device.KochBluetoothDevice;
import com.synono.bts.events.AvailableDeviceSelectedEvent;
import com.synono.bts.events.DeviceFoundEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the units the scan finds that are not stored yet, each once, by name. Picking one posts
 * AvailableDeviceSelectedEvent and closes the dialog.
 */
public class AvailableDevicesFragment extends DialogFragment {

    /**
     * The caller's live set of stored addresses.
     */
    private Set<String> mPairedDevices;
    /**
     * Holds the found devices in the same order as the names in mAdapter, so index n in one is row
     * n in the other.
     */
    private final List<KochBluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    /**
     * Keeps the caller's set itself, so addresses stored later are filtered too; the set must not
     * be null, since every DeviceFoundEvent calls contains on it.
     */
    public static AvailableDevicesFragment newInstance(Set<String> pairedDevices) {
        AvailableDevicesFragment fragment = new AvailableDevicesFragment();
        fragment.mPairedDevices = pairedDevices;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_available_devices, container, false);
        getDialog().setTitle("Available devices");
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's position indexes mDevices directly, which relies on both lists having
                // grown together.
                EventBus.getDefault().post(new AvailableDeviceSelectedEvent(mDevices.get(position)));
                dismiss();
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread because of the method name, so the adapter can be
     * changed here. A second find of the same unit, say two adverts from one address, stops at the
     * addressEquals loop and adds nothing.
     */
    public void onEventMainThread(DeviceFoundEvent event) {
        KochBluetoothDevice device = event.getDevice();
        if (mPairedDevices.contains(device.getAddress())) {
            return;
        }
        for (KochBluetoothDevice listed : mDevices) {
            if (listed.addressEquals(device)) {
                return;
            }
        }
        // Both lists take the device in the same call, which keeps their positions matching.
        mDevices.add(device);
        mAdapter.add(device.getName());
    }
}
