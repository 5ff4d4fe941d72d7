/*
 * Base fragment for the operation screen, binding the shared on/off, state, percent and signal
 * views found in the layout passed to initViews. While resumed it is registered on the default
 * EventBus and receives RSSI broadcasts, which update the signal icon. Subclasses supply the
 * on/off click listener and use the helpers to show state and a percentage derived from a 0–255
 * value. Pausing undoes both registrations and disconnects all devices.
 */
package com.synono.bts.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synono.bts.R;
import com.synono.bts.bluetooth.BluetoothHelper;
import com.synono.bts.bluetooth.device.KochBluetoothDevice;
import com.synono.bts.util.Utils;

import de.greenrobot.event.EventBus;

public abstract class BaseFragement extends Fragment {

	private ImageButton imageButtonOnOff;
	private RadioButton onOff;
	private TextView stateText;
	private TextView percentText;
	private ImageView signal;

	/**
	 * Registered only between onResume and onPause. A broadcast without the extra falls back to 0,
	 * and initViews must already have assigned signal before the first broadcast arrives.
	 */
	private BroadcastReceiver rssiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int rssi = intent.getIntExtra(OperationActivity.EXTRA_RSSI, 0);
			signal.setImageResource(Utils.getWhiteSignalResource(rssi));
		}
	};

	protected KochBluetoothDevice getDevice() {
		// Casts the host activity, so this fragment must be attached to an OperationActivity or
		// the call throws ClassCastException.
		return ((OperationActivity) getActivity()).getDevice();
	}

	@Override
	public void onPause() {
		super.onPause();
		/* unregister from event bus */
		EventBus.getDefault().unregister(this);

		/* unregister b-cast receiver */
		getActivity().unregisterReceiver(rssiReceiver);
		
		/* disconnect all connected devices */
		BluetoothHelper.getInstance().disconnectAll();
	}

	@Override
	public void onResume() {
		super.onResume();
		/* register to event bus */
		EventBus.getDefault().registerSticky(this);

		/* register b-cast receiver */
		getActivity().registerReceiver(rssiReceiver,
				new IntentFilter(OperationActivity.ACTION_RSSI));
	}

	protected void initViews(View aView) {
		signal = (ImageView) aView.findViewById(R.id.signalIndicator);
		imageButtonOnOff = (ImageButton) aView.findViewById(R.id.btnOperationOnOff);
		onOff = (RadioButton) aView.findViewById(R.id.radioOnOff);
		stateText = (TextView) aView.findViewById(R.id.stateText);
		percentText = (TextView) aView.findViewById(R.id.percentText);
		// The listener is built by the subclass, so the subclass must be ready to create it when
		// initViews runs.
		imageButtonOnOff.setOnClickListener(onClicklistenerOnOff());
	}

	protected void setState(boolean isOn) {
		onOff.setChecked(isOn);
		stateText.setText(isOn ? "On" : "Off");
		// GONE hides the percent label and also frees its layout space while the state is off.
		percentText.setVisibility(isOn ? View.VISIBLE : View.GONE);
	}

	abstract View.OnClickListener onClicklistenerOnOff();

	/**
	 * Clamps inputs above 250 to 255, zeroes inputs below 5, then inverts the value. For example,
	 * 3 gives 255, 100 gives 155 and 252 gives 0, so the result always stays within 0 to 255.
	 */
	protected int calculateValue(float aVal) {
		float aValue = aVal > 250 ? 255 : aVal;
		/* values below 5 are treated as 0 */
		aValue = aValue < 5 ? 0 : aValue;
		/* inverted scale */
		return (int) Math.abs(255 - aValue);
	}

	protected void setRotatePickerValue(float val) {
		/* scale 0-255 down to percent */
		int aValue = (int) (calculateValue(val) / 2.54);
		setPercentText(aValue);
		// Shows the label even if setState(false) had hidden it, so calling this while off makes
		// the percentage visible again.
		percentText.setVisibility(View.VISIBLE);
	}
	
	protected void setPercentText(int val){
		percentText.setText(val+"%");
	}

	protected void setImageButtonDrawable(int resId) {
		imageButtonOnOff.setBackgroundResource(resId);
	}

	protected void setUiEnabled(boolean enabled) {
		// Only the image button is toggled; the radio button and text views keep their current
		// state.
		imageButtonOnOff.setEnabled(enabled);
	}
}
