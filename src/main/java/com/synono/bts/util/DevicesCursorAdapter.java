/*
 * Binds rows of a devices cursor to list items that show name, type, signal strength, solar and
 * light indicator toggles, and per-row settings and delete buttons. Availability comes from the
 * shared availableDevices map and connectedDevices set. A device present in both is shown in grey
 * with its RSSI icon and enabled. Any other device is shown in light grey with no signal and is
 * enabled only in delete mode. Row enabling is held in a position-keyed override array that
 * isEnabled consults. Settings and delete clicks move the cursor to the row, call the listener,
 * and move it back.
 */
package com.synono.bts.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.synono.bts.R;
import com.synono.bts.bluetooth.device.KochBluetoothDevice;
import com.synono.bts.database.DevicesTable;
import com.synono.bts.ui.DeviceListFragment;

import java.util.Map;
import java.util.Set;

public class DevicesCursorAdapter extends SimpleCursorAdapter {
	public static final int INVALID_POSITION = -1;
	private final Map<String, AvailabilityData> availableDevices;
	private final Set<String> connectedDevices;
	private final OnDeviceSettingsSelectedListener onDeviceSettingsSelectedListener;

	/**
	 * Holds isEnabled overrides keyed by list position; positions that were never set fall back to
	 * the default.
	 */
	private final SparseBooleanArray enabledArray = new SparseBooleanArray(5);

	public DevicesCursorAdapter(Context context, int layout, String[] from, int[] to,
    Map<String, AvailabilityData> availableDevices, Set<String> connectedDevices,
    OnDeviceSettingsSelectedListener onDeviceSettingsSelectedListener) {
		// Starts with no cursor, so one must be supplied later before rows appear. Flags 0
		// requests neither automatic requery nor a content observer.
		super(context, layout, null, from, to, 0);

		mTo = to;
		this.availableDevices = availableDevices;
		this.connectedDevices = connectedDevices;
		this.onDeviceSettingsSelectedListener = onDeviceSettingsSelectedListener;
		
	}

	public void setEnabled(int position, boolean flag)
	{
		enabledArray.put(position, flag);
	}

	public void setEnabled(KochBluetoothDevice device, boolean flag)
	{
		int position = getItemPosition(device);
		if(position != INVALID_POSITION)
			setEnabled(position, flag);
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Negative positions and positions never set use the base behaviour. The default of true
		// in get is not reached, because the key is known to exist.
		if(position < 0 || enabledArray.indexOfKey(position) < 0)
			return super.isEnabled(position);

		return enabledArray.get(position, true);
	}

	/**
	 * Scans linearly, comparing addresses, and moves mCursor itself, leaving it on the matching
	 * row or past the end. Returns INVALID_POSITION when there is no cursor, the cursor is empty,
	 * or device is null.
	 */
	public int getItemPosition(KochBluetoothDevice device) {
		if (mCursor != null && mCursor.moveToFirst() && device != null) {
			do {
				if (device.addressEquals(DevicesTable.getDeviceFromCursor(mCursor))) {
					return mCursor.getPosition();
				} else {
					mCursor.moveToNext();
				}
			} while (!mCursor.isAfterLast());
		}
		return INVALID_POSITION;
	}

	public interface OnDeviceSettingsSelectedListener {
		public void onDeviceSettingsSelected(View v, Cursor cursor, int position);
		public void onDeviceDeleteSelected(View v, Cursor cursor, int position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);

		final ViewHolder vh = new ViewHolder();
		vh.solarIndicator = (ToggleButton) v.findViewById(R.id.solarIndicator);
		vh.lightIndicator = (ToggleButton) v.findViewById(R.id.lightIndicator);
		vh.btnSettings = (Button) v.findViewById(R.id.btnDeviceSettings);
		vh.btnDelete = (Button) v.findViewById(R.id.btnDeviceDelete);
		// A focusable button inside a row would take focus from the list item and block row
		// clicks.
		vh.btnSettings.setFocusable(false);
		
		// Name and type views come from the first two entries of the to array, so that array needs
		// at least two entries.
		vh.textViewName = (TextView) v.findViewById(mTo[0]);
		vh.textViewType = (TextView) v.findViewById(mTo[1]);

		vh.availabilityIndicator = (ImageView) v.findViewById(R.id.availabilityIndicator);

		v.setTag(vh);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder vh = (ViewHolder) view.getTag();

		KochBluetoothDevice device = DevicesTable.getDeviceFromCursor(cursor);
		// Stored so the click listeners, which outlive this call and are kept through view reuse,
		// can find this row again.
		vh.position = cursor.getPosition();

		vh.btnSettings.setTag(device.getAddress());
		// Order matters: the availability step may replace the settings click listener with a
		// restart message, or hide the settings button after it is shown here.
		setupSettingsButton(cursor, vh, DeviceListFragment.mIsDelete);
		setupAvailabilityIndicator(device, vh);

		Log.d(getClass().toString(), "init cucc");
		
		vh.textViewName.setText(cursor.getString(mFrom[0]));
		vh.textViewType.setText(context.getResources().getString(
				Utils.getDeviceTypeRes(device.getEquipmentInfo().getDimmerVersion(), device.getEquipmentInfo().isHasHeater())));
	}

	private void setupSettingsButton(final Cursor cursor, final ViewHolder vh, boolean isDelete) {
		Button btnSettings = vh.btnSettings;
		Button btnDelete = vh.btnDelete;

		// Both buttons are shown only while the fragment is in delete mode.
		if(isDelete==true)
		{
			btnSettings.setVisibility(View.VISIBLE);
			btnDelete.setVisibility(View.VISIBLE);
		}
		else
		{
			btnSettings.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
		}
		
		if (btnSettings != null) {
			btnSettings.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// The cursor is shared with the adapter, so its position is saved, set to this
					// row for the listener, and then restored.
					final int position = cursor.getPosition();
					cursor.moveToPosition(vh.position);
					if (onDeviceSettingsSelectedListener != null) {
						onDeviceSettingsSelectedListener.onDeviceSettingsSelected(v, cursor, cursor.getPosition());
					}
					cursor.moveToPosition(position);
				}
			});
		}
		
		if (btnDelete != null) {
			btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// Uses the same save, move and restore steps as the settings button.
					final int position = cursor.getPosition();
					cursor.moveToPosition(vh.position);
					if (onDeviceSettingsSelectedListener != null) {
						onDeviceSettingsSelectedListener.onDeviceDeleteSelected(v, cursor, cursor.getPosition());
					}
					cursor.moveToPosition(position);
				}
			});
		}
	}

	private void setupAvailabilityIndicator(KochBluetoothDevice device, final ViewHolder vh) {
		// the device must be in the availableDevices map and connected. The entry is read once,
		// because the list's timer thread may remove it meanwhile.
		AvailabilityData availability = availableDevices.get(device.getAddress());
		if (availability != null
				&& connectedDevices.contains(device.getAddress())) {

			// A zero paringByte makes the settings button show only a restart message instead of
			// opening settings.
			if (availability.getParingByte() == 0)
			{
				vh.btnSettings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(mContext, "Please restart device", Toast.LENGTH_LONG).show();
					}
				});
			}

			int rssi = availability.getRssi();
			if (device.getEquipmentInfo().isHasHeater()) {				
				vh.solarIndicator.setVisibility(View.VISIBLE);
				// Checked when the advertised heater off mask has any bit set.
				vh.solarIndicator.setChecked((availability.getHeaterOffMask() != 0));
			} else {
				vh.solarIndicator.setVisibility(View.GONE);
			}
			if (device.getEquipmentInfo().getDimmerVersion() != 0) {			
				vh.lightIndicator.setVisibility(View.VISIBLE);
				vh.lightIndicator.setChecked(availability.getLightOffMask() != 0);
			} else {
				vh.lightIndicator.setVisibility(View.GONE);
			}

			
			vh.availabilityIndicator
				.setImageResource(Utils.getSignalResource(rssi));
			
			// Marks this row enabled through getItemPosition, which scans the cursor.
			setEnabled(device, true);
			vh.textViewName.setTextColor(mContext.getResources()
					.getColor(R.color.grey));
			vh.textViewType.setTextColor(mContext.getResources().getColor(
					R.color.grey));
		} else {
			vh.availabilityIndicator
					.setImageResource(R.drawable.signal_0);
			vh.textViewName.setTextColor(mContext.getResources().getColor(
					R.color.light_grey));
			vh.textViewType.setTextColor(mContext.getResources().getColor(
					R.color.light_grey));

			// An unavailable device never shows settings, and its row is enabled only while delete
			// mode is on.
			vh.btnSettings.setVisibility(View.GONE);
			setEnabled(device, DeviceListFragment.mIsDelete );
			
			if (device.getEquipmentInfo().isHasHeater()) {					
				vh.solarIndicator.setVisibility(View.VISIBLE);
				// With no live data, the indicators show unchecked.
				vh.solarIndicator.setChecked(false);
			} else {
				vh.solarIndicator.setVisibility(View.GONE);
			}
			if (device.getEquipmentInfo().getDimmerVersion() != 0) {			
				vh.lightIndicator.setVisibility(View.VISIBLE);
				vh.lightIndicator.setChecked(false);
			} else {
				vh.lightIndicator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Caches view lookups for each row; position is updated on every bind because rows are reused.
	 */
	private static class ViewHolder {
		int position;
		TextView textViewName, textViewType;
		Button btnSettings;
		Button btnDelete;
		ImageView availabilityIndicator;
		ToggleButton solarIndicator, lightIndicator;
	}
}
