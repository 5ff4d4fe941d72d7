/*
 * Controls a connected device through a rotary intensity picker, an optional color picker and an
 * on/off button, writing commands to the default characteristic of service serviceArray[1]. A
 * switch chooses between a one-picker mode and a two-picker mode, and setButtons rearranges the
 * pickers for that mode. After service discovery the fragment requests a read of that
 * characteristic. initView parses each change reported for that service and updates the power
 * state, the percentage and the picker positions. setWithHand keeps the first report after a user
 * gesture from moving the pickers.
 */
package com.synono.bts.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.synono.bts.R;
import com.synono.bts.bluetooth.BluetoothHelper;
import com.synono.bts.bluetooth.device.Dimmer;
import com.synono.bts.events.CharacteristicChangedEvent;
import com.synono.bts.events.ConnectionStateChangeEvent;
import com.synono.bts.util.RotatePicker;
import com.synono.bts.util.RotatePickerListener;

import java.util.UUID;

public class DuoOperationFragment extends BaseFragement {

    /**
     * Last state reported by the device: on/off commands are chosen from isOn, and intensity and
     * whiteColor are 0–255 values taken from bytes 1 and 7 of the characteristic.
     */
    private boolean isOn = false;
    private int whiteColor = 0;
    private int intensity = 0;
    private boolean isComfort = true;
    private RotatePicker rotatePickerColor;
    private RotatePicker rotatePickerIntensity;
    private Switch switchButton;
    /**
     * Set when the user releases a picker and cleared by the next initView, which leaves the
     * pickers alone while it is set, so that report does not overwrite the position the user
     * chose.
     */
    private boolean setWithHand = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_duo_operation, container, false);
        switchButton = (Switch) view.findViewById(R.id.discreteSwitch);
        // The mode starts from the switch's layout state, so the first setButtons call matches it.
        isComfort = switchButton.isChecked();

        final View pickBottom = view.findViewById(R.id.pick_bottom);

        // 当滑块变动时
        switchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isComfort = switchButton.isChecked();
                setButtons(pickBottom);

            }
        });

        rotatePickerColor = (RotatePicker) view.findViewById(R.id.rotatepicker);
        rotatePickerColor.setMode(RotatePicker.MODE_AMBIENT, RotatePicker.DisplayMode.HALF_TOP);

        rotatePickerIntensity = (RotatePicker) view.findViewById(R.id.rotatepicker2);
        rotatePickerIntensity.setMode(RotatePicker.MODE_GRAY, RotatePicker.DisplayMode.COMPLETE);
        rotatePickerColor.setRotatePickerListener(new RotatePickerListener() {

            @Override
            public void onFingerUp(float value, float degree) {
                int newValue = calculateValue(value);
                Log.d(getClass().toString(), "value up: " + newValue + " intensity: " + intensity);
                setWithHand = true;
                // Eight bytes: the on flag, the current intensity, four zeros, the picked value
                // and its complement. Example: a pick of 200 with intensity 100 gives {1, 100, 0,
                // 0, 0, 0, 200, 55}, where 200 is written as (byte) -56.
                byte[] command = new byte[]{0x01, (byte) intensity, 0, 0, 0, 0, (byte) newValue,
                        (byte) (255 - newValue)};

                BluetoothHelper.getInstance().send(getDevice(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR, command,
                        OperationActivity.serviceArray[1], true);
            }

            @Override
            public void onChange(float value) {
            }
        });

        rotatePickerIntensity.setRotatePickerListener(new RotatePickerListener() {

            @Override
            public void onFingerUp(float value, float degree) {
                int newValue = calculateValue(value);
                Log.d(getClass().toString(), "value down: " + value);
                setWithHand = true;
                byte[] command;
                // In one-picker mode the value goes into the intensity byte and into the
                // value/complement pair. In two-picker mode only the on flag and the intensity are
                // sent, and the color is left to the other picker.
                if (isComfort)
                    command = new byte[]{0x01, (byte) newValue, 0, 0, 0, 0, (byte) newValue,
                            (byte) (255 - newValue)};
                else
                    command = new byte[]{0x01, (byte) newValue};

                BluetoothHelper.getInstance().send(getDevice(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR, command,
                        OperationActivity.serviceArray[1], true);
            }

            @Override
            public void onChange(float value) {
                setRotatePickerValue(value);
            }
        });

        initViews(view);
        setUiEnabled(true);

        setButtons(pickBottom);
        return view;
    }

    private void setButtons(View pickBottom) {
        if (isComfort) {
            rotatePickerColor.setVisibility(View.GONE);
            rotatePickerIntensity.setMode(RotatePicker.MODE_AMBIENT, RotatePicker.DisplayMode.COMPLETE);
            // INVISIBLE rather than GONE keeps the bottom view's space in the layout.
            pickBottom.setVisibility(View.INVISIBLE);
        } else {
            rotatePickerColor.setVisibility(View.VISIBLE);
            rotatePickerIntensity.setMode(RotatePicker.MODE_GRAY, RotatePicker.DisplayMode.HALF_BOTTOM);
            pickBottom.setVisibility(View.VISIBLE);
            // Restores the color picker to the last reported value when it reappears.
            rotatePickerColor.setAnimatedValue(whiteColor);
        }
        // The intensity picker is set to 255 - intensity, so intensity 255 puts it at 0.
        rotatePickerIntensity.setAnimatedValue(255 - intensity);
    }

    @Override
    protected void setUiEnabled(boolean enabled) {
        super.setUiEnabled(enabled);
        rotatePickerColor.setEnabled(enabled);
        switchButton.setEnabled(enabled);
    }

    public void onEventMainThread(CharacteristicChangedEvent characteristicChangeEvent) {

        // Only changes on service serviceArray[1] are handled; UUIDs are compared as strings.
        if (OperationActivity.serviceArray[1].equals(characteristicChangeEvent.getBluetoothGattCharacteristic()
                .getService().getUuid().toString())) {
            Log.d(getClass().toString(), "duo changed: "
                    + characteristicChangeEvent.getBluetoothGattCharacteristic().getService().getUuid().toString());

            setUiEnabled(true);
            initView(characteristicChangeEvent.getBluetoothGattCharacteristic().getValue());
        }
    }

    public void onEventMainThread(ConnectionStateChangeEvent connectionStateChangeEvent) {

        if (ConnectionStateChangeEvent.ConnectionState.SERVICE_DISCOVERED.equals(connectionStateChangeEvent
                .getConnectionState())) {
            Log.d(getClass().toString(), "connected!! " + connectionStateChangeEvent.isConnected());
            // Once services are known, requests a read of the default characteristic on the same
            // service that the change handler listens to.
            BluetoothHelper.getInstance().readUUIDAndService(UUID.fromString(OperationActivity.serviceArray[1]),
                    Dimmer.DimmerCharacteristic.DEFAULT_CHAR.getUUID());
        }
    }

    @Override
    View.OnClickListener onClicklistenerOnOff() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Chosen from the last reported state: turning off sends {0x00, 0x00} and turning
                // on sends only {0x01}. isOn changes only when the device reports back.
                if (isOn) {
                    BluetoothHelper.getInstance().send(getDevice(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR,
                            new byte[]{0x00, 0x00}, OperationActivity.serviceArray[1], true);
                } else {
                    BluetoothHelper.getInstance().send(getDevice(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR,
                            new byte[]{0x01}, OperationActivity.serviceArray[1], true);
                }
            }
        };
    }

    private void initView(byte[] value) {

        isOn = value[0] == 0x01;
        setState(isOn);
        setImageButtonDrawable(isOn ? R.drawable.power_on : R.drawable.power);

        // & 0xFF turns the signed byte into 0–255, e.g. byte -56 becomes 200.
        intensity = value[1] & 0xFF;
        whiteColor = value[7] & 0xFF;
        // In one-picker mode the picker is set from byte 7, which one-picker commands fill with
        // 255 minus the picked value; this matches the 255 - intensity that setButtons uses.
        if (isComfort) {
            if (!setWithHand)
                this.rotatePickerIntensity.setAnimatedValue(whiteColor);
            // Percent of full scale: 255 / 2.54 gives 100, and 127 gives 50.
            setPercentText((int) (intensity / 2.54));
        } else {
            if (!setWithHand) {
                this.rotatePickerColor.setAnimatedValue(whiteColor);
                this.rotatePickerIntensity.setAnimatedValue(255 - intensity);
            }
            setPercentText((int) (intensity / 2.54));

        }
        setWithHand = false;
    }
}
