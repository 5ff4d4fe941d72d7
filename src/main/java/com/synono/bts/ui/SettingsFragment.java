/*
 * Lets the user rename a dimmer, pick its version and heater option, and run a write test against
 * it, all over a connection opened in onResume and closed in onPause. Bluetooth events arrive
 * through EventBus on the main thread. Service discovery shows the controls and requests the NAME
 * characteristic. Reading that name sets the baseline (mInitName) and unlocks the UI. The save
 * button sends the changed name or settings, stores the device locally and closes the dialog. The
 * test runs one ServiceTestCase list as a chain: each confirmed write, after a one-second delay,
 * triggers the next write until the list ends.
 */
package com.synono.bts.ui;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.synono.bts.R;
import com.synono.bts.bluetooth.BluetoothHelper;
import com.synono.bts.bluetooth.device.Dimmer;
import com.synono.bts.bluetooth.device.KochBluetoothDevice;
import com.synono.bts.database.DevicesTable;
import com.synono.bts.events.CharacteristicChangedEvent;
import com.synono.bts.events.CharacteristicReadEvent;
import com.synono.bts.events.CharacteristicWriteEvent;
import com.synono.bts.events.ConnectionStateChangeEvent;
import com.synono.bts.events.NewDeviceAddedEvent;
import com.synono.bts.util.ServiceTestCase;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.UUID;

public class SettingsFragment extends DialogFragment implements TextWatcher {

    private static final String TAG = "DimmerSettingsFragment" ;
    private BluetoothHelper bluetoothHelper;
    private EditText editText;
    private String mInitName;
    /**
     * Radio id selected from the stored equipment info; compared with the current selection to
     * decide whether settings are sent and whether name editing and testing are allowed.
     */
    private int mCheckedRadio;
    /**
     * Index 0..4 into ServiceTestCase's outer list, matching radio0..radio4 as chosen at view
     * creation; later radio changes do not update it.
     */
    private int testValue = 0;
    /**
     * Position within the selected test list; reset in startTest and advanced only in stepTest.
     */
    private int testCounter = 0;
    private Button btnConnect, btnTest;
    private KochBluetoothDevice device;

    private RadioGroup radioGroup;
    private TextView textViewTestResult;
    /**
     * Settings payload built by the radio listener: data[0] is the dimmer version, data[1] is 1
     * with heater and 0 without, so radio3 gives {0x01, 0x00}.
     */
    private byte[] data = {0x00, 0x00};

    public SettingsFragment() {
    }

    /**
     * The device travels as a parcelable under "device", which onCreate reads back; onCreateView
     * uses device without a null check, so the arguments must carry it.
     */
    public static SettingsFragment newInstance(Dimmer device) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable("device",device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bluetoothHelper = BluetoothHelper.getInstance();
        if (getArguments() != null) {
            device = getArguments().getParcelable("device");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        getDialog().setTitle("Dimmer settings");
        editText = (EditText) view.findViewById(R.id.etDimmerSettingsName);
        textViewTestResult = (TextView) view.findViewById(R.id.tvDimmerSettingsTest);
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        btnTest = (Button) view.findViewById(R.id.btnDimmerSettingsTest);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });
        // Kept hidden until the SERVICE_DISCOVERED event reveals them.
        btnTest.setVisibility(View.GONE);
        radioGroup.setVisibility(View.GONE);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Name editing and testing stay enabled only while the selection equals the
                // initial one, so a settings change is not combined with a test or an edited name.
                editText.setEnabled(checkedId == mCheckedRadio);
                btnTest.setEnabled(checkedId == mCheckedRadio);
                switch (checkedId){
                    // version 0 with heater
                    case R.id.radio0:
                        data[1] = 0x01;
                        data[0] = 0x00;
                        device.getEquipmentInfo().setDimmerVersion((byte) 0x00);
                        device.getEquipmentInfo().setHasHeater(true);
                        break;
                    // version 1 with heater
                    case R.id.radio1:
                        data[1] = 0x01;
                        data[0] = 0x01;
                        device.getEquipmentInfo().setDimmerVersion((byte) 0x01);
                        device.getEquipmentInfo().setHasHeater(true);
                        break;
                    // version 2 with heater
                    case R.id.radio2:
                        data[1] = 0x01;
                        data[0] = 0x02;
                        device.getEquipmentInfo().setDimmerVersion((byte) 0x02);
                        device.getEquipmentInfo().setHasHeater(true);
                        break;
                    // version 1 without heater
                    case R.id.radio3:
                        data[1] = 0x00;
                        data[0] = 0x01;
                        device.getEquipmentInfo().setDimmerVersion((byte) 0x01);
                        device.getEquipmentInfo().setHasHeater(false);
                        break;
                    // version 2 without heater
                    case R.id.radio4:
                        data[1] = 0x00;
                        data[0] = 0x02;
                        device.getEquipmentInfo().setDimmerVersion((byte) 0x02);
                        device.getEquipmentInfo().setHasHeater(false);
                        break;
                }
            }
        });
        editText.addTextChangedListener(this);
        // Selects the radio matching the stored version and heater flag; unknown versions fall
        // back to radio0, and testValue is set to the same radio number.
        switch (device.getEquipmentInfo().getDimmerVersion()){
            case 0x00 :
                radioGroup.check(R.id.radio0);
                testValue = 0;
                break;
            case 0x01 :
                if (device.getEquipmentInfo().isHasHeater()) {
                    radioGroup.check(R.id.radio1);
                    testValue = 1;
                } else {
                    radioGroup.check(R.id.radio3);
                    testValue = 3;
                }
                break;
            case 0x02 :
                if (device.getEquipmentInfo().isHasHeater()) {
                    radioGroup.check(R.id.radio2);
                    testValue = 2;
                } else {
                    radioGroup.check(R.id.radio4);
                    testValue = 4;
                }
                break;
            default:
                radioGroup.check(R.id.radio0);
                testValue = 0;
                break;
        }
        // Read after the check above, so it holds the id for the stored configuration.
        mCheckedRadio = radioGroup.getCheckedRadioButtonId();
        btnConnect = (Button) view.findViewById(R.id.btnDimmerSettingsConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isModified = false;
                String newName = editText.getText().toString();
                // Sends the name when none was read from the device, or when the text is non-empty
                // and differs; clearing the field after a name was read keeps the old name.
                if (mInitName == null || (!newName.isEmpty() && !mInitName.equals(newName))) {
                    Log.d(this.getClass().toString(), "name sent");
                    device.setName(newName);
                    bluetoothHelper.send(device, Dimmer.DimmerCharacteristic.NAME,newName,true);
                    isModified = true;
                }

                // Sends the settings only if the selection moved away from the initial radio,
                // using the FOUR_CHANNEL_SETTINGS UUID string as the service argument.
                if (mCheckedRadio != radioGroup.getCheckedRadioButtonId()) {
                    Log.d(this.getClass().toString(), "settings sent");

                    bluetoothHelper.send(device,Dimmer.DimmerCharacteristic.SETTINGS,data,Dimmer.DimmerCharacteristic.FOUR_CHANNEL_SETTINGS.getUUID().toString(),true);
                    isModified = true;
                }

                // The device is stored locally even when nothing was sent; NewDeviceAddedEvent is
                // posted only when the save reports success.
                saveDimmer(device);

                if (isModified) {
                    // The progress dialog stays up for 2000 ms before both it and this dialog are
                    // dismissed.
                    final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "Save changes. Please restart bluetooth...", true);
                    dialog.show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            dismiss();
                        }
                    }, 2000);
                } else {
                    dismiss();
                }
            }
        });

        // Everything starts disabled; the CharacteristicReadEvent handler enables it once a
        // non-empty name is read.
        setUIEnabled(false);
        return view;
    }

    /**
     * Hides the editing controls, shows the result text and writes the first test case; the
     * remaining cases are driven by the write-event handler and stepTest.
     */
    private void startTest(){
        testCounter = 0;
        btnConnect.setEnabled(false);
        radioGroup.setVisibility(View.GONE);
        editText.setVisibility(View.GONE);
        textViewTestResult.setVisibility(View.VISIBLE);
        runTestCase(ServiceTestCase.getServiceTestCaseList().get(testValue).get(testCounter));
    }

    private void runTestCase(ServiceTestCase testCase){
        // Each case is written to DEFAULT_CHAR of its own service, and its description is appended
        // so that stepTest can finish the line with OK or NO.
        bluetoothHelper.send(device, Dimmer.DimmerCharacteristic.DEFAULT_CHAR, testCase.getValue(), testCase.getServiceUUID(), true);
        textViewTestResult.setText(textViewTestResult.getText().toString() + testCase.getDescription());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w(TAG, "onResume(" + device.getAddress() + ")");
        // Paired with disconnectAll and unregister in onPause, so the connection and event
        // delivery last only while the fragment is resumed.
        bluetoothHelper.connect(device);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bluetoothHelper.disconnectAll();
        EventBus.getDefault().unregister(this);
    }

    private void saveDimmer(KochBluetoothDevice device){
        if(DevicesTable.saveDevice(getActivity(),device)){
            EventBus.getDefault().post(new NewDeviceAddedEvent(device));
        }
    }

    /**
     * Only a NAME read with a non-empty value counts: it becomes mInitName, the baseline for
     * onTextChanged and the save button, and unlocks the UI.
     */
    public void onEventMainThread(CharacteristicReadEvent event) {
        Log.d(this.getClass().toString(), "name found: " + event.getBluetoothGattCharacteristic().getStringValue(0));
        if (event.getBluetoothGattCharacteristic().getUuid().equals(Dimmer.DimmerCharacteristic.NAME.getUUID())) {
            if (event.getBluetoothGattCharacteristic().getStringValue(0)!=null && !event.getBluetoothGattCharacteristic().getStringValue(0).isEmpty() ) {
                final String deviceName = event.getBluetoothGattCharacteristic().getStringValue(0);
                mInitName = deviceName;
                editText.setText(deviceName);
                device.setName(deviceName);

                setUIEnabled(true);
            }
        }
    }

    /**
     * Any characteristic change triggers a fresh read of the name.
     */
    public void onEventMainThread(CharacteristicChangedEvent event) {

        bluetoothHelper.readUUIDAndService(Dimmer.DimmerCharacteristic.GENERIC_ACCESS.getUUID(), Dimmer.DimmerCharacteristic.NAME.getUUID());
    }

    public void onEventMainThread(final CharacteristicWriteEvent event) {
        // Only writes on the current test case's service advance the test, each after a 1000 ms
        // delay.
        if (event.getBluetoothGattCharacteristic().getService().getUuid().equals(UUID.fromString(ServiceTestCase.getServiceTestCaseList().get(testValue).get(testCounter).getServiceUUID()))) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stepTest(event);
                }
            }, 1000);
        }
    }

    private void stepTest(final CharacteristicWriteEvent event){
        textViewTestResult.setText(textViewTestResult.getText().toString()+(event.getIsSuccess()?" OK":" NO")+ System.getProperty ("line.separator"));

        // With three cases, counters 0 and 1 each start the next write, and at 2 the test ends.
        if(testCounter < ServiceTestCase.getServiceTestCaseList().get(testValue).size()-1){
            runTestCase(ServiceTestCase.getServiceTestCaseList().get(testValue).get(++testCounter));
        }
        else{
            // Turns the test button into Clear; btnConnect stays disabled until clearTest runs.
            btnTest.setText("Clear");
            btnTest.setEnabled(true);
            btnConnect.setEnabled(false);
            btnTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearTest();
                }
            });
        }
    }

    /**
     * Restores the editing view, empties the result text and binds the button back to startTest.
     */
    private void clearTest(){
        radioGroup.setVisibility(View.VISIBLE);
        editText.setVisibility(View.VISIBLE);
        textViewTestResult.setVisibility(View.GONE);
        textViewTestResult.setText("");
        btnConnect.setEnabled(true);
        btnTest.setText("Test");
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });
    }

    public void onEventMainThread(ConnectionStateChangeEvent event) {
        // Only SERVICE_DISCOVERED is handled: it reveals the controls and requests the name, whose
        // result arrives in the CharacteristicReadEvent handler.
        if (ConnectionStateChangeEvent.ConnectionState.SERVICE_DISCOVERED.equals(event.getConnectionState())) {
            Log.d(this.getClass().toString(), "connected!! " + event.isConnected());
            radioGroup.setVisibility(View.VISIBLE);
            btnTest.setVisibility(View.VISIBLE);
            bluetoothHelper.readUUIDAndService(Dimmer.DimmerCharacteristic.GENERIC_ACCESS.getUUID(), Dimmer.DimmerCharacteristic.NAME.getUUID());
        }
    }

    private void setRadioEnabled(boolean isEnabled) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioGroup.getChildAt(i).setEnabled(isEnabled);
        }
    }

    // UI

    protected void setUIEnabled(boolean enabled) {
        // editText is null before onCreateView; the other views are assigned in that same method.
        if (editText != null) {
            editText.setEnabled(enabled);
            btnConnect.setEnabled(enabled);
            btnTest.setEnabled(enabled);
            setRadioEnabled(enabled);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Until a name is read, radios and test stay off; afterwards they are enabled only while
        // the text equals the read name, so typing one extra character disables them.
        if(mInitName==null)
        {
            setRadioEnabled(false);
            btnTest.setEnabled(false);
        }
        else
        {
            btnTest.setEnabled(mInitName.equals(s.toString()));
            setRadioEnabled(mInitName.equals(s.toString()));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
