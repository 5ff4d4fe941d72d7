/*
 * Shows and controls one dimmer channel on the first service in OperationActivity.serviceArray.
 * Once services are discovered it reads DEFAULT_CHAR. Change notifications on that service enable
 * the UI and refresh the power state, picker and percent text. Releasing the picker and pressing
 * the power button write back to the same characteristic.
 */
package com.synono.bts.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synono.bts.R;
import com.synono.bts.bluetooth.BluetoothHelper;
import com.synono.bts.bluetooth.device.Dimmer;
import com.synono.bts.events.CharacteristicChangedEvent;
import com.synono.bts.events.ConnectionStateChangeEvent;
import com.synono.bts.util.RotatePicker;
import com.synono.bts.util.RotatePickerListener;

import java.util.UUID;

public class SingleOperationFragment extends BaseFragement {

    private RotatePicker rotatePicker;
    private boolean isOn = false;
    /**
     * Set when the user releases the picker so the next notification does not animate the picker
     * back; initView clears it.
     */
    private boolean setWithHand = false;

    public SingleOperationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_operation, container, false);

        rotatePicker = (RotatePicker) view.findViewById(R.id.rotatepicker);
        rotatePicker.setMode(RotatePicker.MODE_GRAY, RotatePicker.DisplayMode.COMPLETE);
        rotatePicker.setRotatePickerListener(new RotatePickerListener() {
            @Override
            public void onFingerUp(float value, float degree) {
                setWithHand = true;
                // One write both switches the channel on and sets its level.
                BluetoothHelper.getInstance().send(getDevice(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR,
                        new byte[]{0x01, (byte)calculateValue(value)},
                        OperationActivity.serviceArray[0],
                        true);
            }

            @Override
            public void onChange(float value) {
                setRotatePickerValue(value);
            }


        });
        initViews(view);

        setUiEnabled(false);

        return view;
    }

    @Override
    protected void setUiEnabled(boolean isEnabled) {
        super.setUiEnabled(isEnabled);
        rotatePicker.setEnabled(isEnabled);
    }

    // MessageEvents

    public void onEventMainThread(CharacteristicChangedEvent event) {
        // Notifications from other services are ignored.
        if (OperationActivity.serviceArray[0].equals(event.getBluetoothGattCharacteristic().getService().getUuid().toString())) {
            Log.d(this.getClass().toString(), "single changed: " + event.getBluetoothGattCharacteristic().getService().getUuid().toString());

            setUiEnabled(true);
            initView(event.getBluetoothGattCharacteristic().getValue());
        }
    }

    public void onEventMainThread(ConnectionStateChangeEvent event) {
        if (ConnectionStateChangeEvent.ConnectionState.SERVICE_DISCOVERED.equals(event.getConnectionState())) {
            Log.d(this.getClass().toString(), "connected!! " + event.isConnected());
            BluetoothHelper.getInstance().readUUIDAndService(
                    UUID.fromString(OperationActivity.serviceArray[0]),
                    Dimmer.DimmerCharacteristic.DEFAULT_CHAR.getUUID());
        }
    }

    @Override
    View.OnClickListener onClicklistenerOnOff() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOn) {
                    BluetoothHelper.getInstance().send(getDevice(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR,new byte[]{0x00,0x00},OperationActivity.serviceArray[0],true);
                }else{
                    BluetoothHelper.getInstance().send(getDevice(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR,new byte[]{0x01},OperationActivity.serviceArray[0],true);
                }
            }
        };
    }

    /**
     * Applies the on/off state and the level from the characteristic value.
     */
    private void initView(byte[] values) {
        // values[0] equal to 1 means on; values[1] is read unsigned, so a level of 200 does not
        // turn negative.
        isOn = (values[0] == 1);
        setState(isOn);
        int value = values[1] &0xFF;
        setImageButtonDrawable(isOn ? R.drawable.power_on : R.drawable.power);
        if (!setWithHand)
            rotatePicker.setAnimatedValue(calculateValue(value));
        // Percent is the level divided by 2.54, truncated: 254 gives 100 and 127 gives 50.
        setPercentText((int)(value/2.54));
        // Reset so that later notifications animate the picker again.
        setWithHand = false;
    }

}
