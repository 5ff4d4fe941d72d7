/*
 * Base activity that initialises the BluetoothHelper singleton with the application context when
 * it is created. On every resume it asks the user to enable Bluetooth if the adapter is off, then
 * calls disconnectAll on the helper.
 */
package com.synono.bts.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.synono.bts.bluetooth.BluetoothHelper;

public abstract class AbstractKochActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BluetoothHelper.getInstance().init(getApplicationContext());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/* Check if Bluetooth is enabled, if not, provide option to enable Bluetooth*/
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// startActivity does not wait for the user's answer, so disconnectAll below runs right
			// away whatever the user chooses.
			startActivity(enableBtIntent);
		}
		
		/* disconnect all connected devices */
		BluetoothHelper.getInstance().disconnectAll();
	}
}
