/*
 * Drives a heater over Bluetooth from one main on/off button and three level radio buttons. All
 * controls stay disabled until the device reports its state. After service discovery the heater
 * characteristic is read, and a heater characteristic event is decoded into deviceState, which
 * then sets the enabled controls, icons and percent text. Clicks only send commands and
 * deviceState changes only when the device reports back, so the on/off toggle acts on the last
 * reported state.
 */
package com.synono.bts.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.synono.bts.R;
import com.synono.bts.bluetooth.BluetoothHelper;
import com.synono.bts.bluetooth.device.Dimmer;
import com.synono.bts.events.CharacteristicChangedEvent;
import com.synono.bts.events.ConnectionStateChangeEvent;

import java.util.UUID;

public class HeaterOperationFragment extends BaseFragement {

    private static final long DOUBLE_PRESS_INTERVAL = 250;
    private long lastPressTime;
    private boolean mHasDoubleClicked = false;
    /**
     * Last state reported by the device, starting at OFF; the on/off listener reads it to choose
     * between the off and on commands.
     */
    private DeviceState deviceState = DeviceState.OFF;
    private RadioButton radio0,radio1,radio2;
    private ImageView mainButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_heater_operation, container, false);
        mainButton = (ImageView) view.findViewById(R.id.mainButton);
        radio0 = (RadioButton) view.findViewById(R.id.radio0);
        radio1 = (RadioButton) view.findViewById(R.id.radio1);
        radio2 = (RadioButton) view.findViewById(R.id.radio2);

        this.initViews(view);
        // Disabled until the first heater value reaches connectionUIInit, so no command is sent
        // before the current level is known.
        setUiEnabled(false);

        radio0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each level button writes a two-byte command to the heater service (entry 2 of
                // the activity's service list): a first byte of 1 for on, then the level byte,
                // here 0x21, which is 33 in decimal.
                BluetoothHelper.getInstance().send(getDevice(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR, new byte[]{1, 0x21}, OperationActivity.serviceArray[2], true); // on at 33%
            }
        });
        radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothHelper.getInstance().send(getDevice(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR, new byte[]{1, 0x42}, OperationActivity.serviceArray[2], true); // on at 66%
            }
        });
        radio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothHelper.getInstance().send(getDevice(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR, new byte[]{1, 0x64}, OperationActivity.serviceArray[2], true); // on at 100%
            }
        });
        return view;
    }

    @Override
    protected void setUiEnabled(boolean isEnabled) {
        super.setUiEnabled(isEnabled);
        mainButton.setEnabled(isEnabled);
        radio0.setEnabled(isEnabled);
        radio1.setEnabled(isEnabled);
        radio2.setEnabled(isEnabled);
    }



    @Override
    View.OnClickListener onClicklistenerOnOff() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any of ONE, TWO or THREE counts as on and sends the single off byte; deviceState
                // itself is not changed here but waits for the next device report.
                if (!deviceState.equals(DeviceState.OFF)) {
                    BluetoothHelper.getInstance().send(getDevice(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR, new byte[]{0x00}, OperationActivity.serviceArray[2], true); // Off
                } else {
                    BluetoothHelper.getInstance().send(getDevice(), Dimmer.DimmerCharacteristic.DEFAULT_CHAR, new byte[]{0x01}, OperationActivity.serviceArray[2], true); // On
                }
                }
        };
    }

    public void onEventMainThread(ConnectionStateChangeEvent event) {
        if (ConnectionStateChangeEvent.ConnectionState.SERVICE_DISCOVERED.equals(event.getConnectionState())) {
            Log.d(getClass().toString(), "connected!! " + event.isConnected());
            // Requests the heater characteristic on the heater service once discovery has
            // finished; the UI stays disabled until a heater characteristic value is handled
            // below.
            BluetoothHelper.getInstance().readUUIDAndService(UUID.fromString(OperationActivity.serviceArray[2]), Dimmer.DimmerCharacteristic.DEFAULT_CHAR.getUUID()); // Read current state of the heater
        }
    }

    public void onEventMainThread(CharacteristicChangedEvent event) {
        // Values from other services, such as a dimmer's, are ignored by comparing the service
        // UUID string with the heater entry.
        if (OperationActivity.serviceArray[2].equals(event.getBluetoothGattCharacteristic().getService().getUuid().toString())) {
            connectionUIInit(event.getBluetoothGattCharacteristic().getValue());
        }
    }

    private void connectionUIInit(byte[] data) {
        setUiEnabled(true);
        // A zero first byte means off, whatever follows; otherwise the second byte picks the
        // level, so a non-zero first byte needs a value of at least two bytes. For example {1,
        // 0x42} gives TWO.
        if (data[0] == 0) {
            deviceState = DeviceState.OFF;
        } else {
            switch (data[1]) {
                case 0x21:
                    deviceState = DeviceState.ONE;
                    break;
                case 0x42:
                    deviceState = DeviceState.TWO;
                    break;
                case 0x64:
                    deviceState = DeviceState.THREE;
                    break;
                // An unrecognised level byte is shown as the lowest level rather than as off.
                default:
                    deviceState = DeviceState.ONE;
            }
        }
        initUIState();
    }

    private void initUIState() {
        // setState receives true for every level other than OFF.
        setState(!deviceState.equals(DeviceState.OFF));

        switch (deviceState) {
            case OFF:
                setImageButtonDrawable(R.drawable.power);
                mainButton.setImageResource(R.drawable.circle_off);
                break;
            case ONE:
                setImageButtonDrawable(R.drawable.one);
                // The percent shown matches the level byte in decimal: 0x21 is 33, 0x42 is 66,
                // 0x64 is 100.
                setPercentText(33);
                mainButton.setImageResource(R.drawable.circle_one);
                break;
            case TWO:
                setImageButtonDrawable(R.drawable.two);
                setPercentText(66);
                mainButton.setImageResource(R.drawable.circle_two);
                break;
            case THREE:
                setImageButtonDrawable(R.drawable.three);
                setPercentText(100);
                mainButton.setImageResource(R.drawable.circle_three);
                break;
            default:
                setImageButtonDrawable(R.drawable.power);
                mainButton.setImageResource(R.drawable.circle_off);
                break;
        }
    }


    enum DeviceState {
        OFF, ONE, TWO, THREE
    }

}
