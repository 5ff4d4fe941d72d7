/*
 * Drives MainActivity under Robolectric while BluetoothUnit objects advertise on the shadow
 * adapter, and checks what the device list, the add dialog and the settings dialog show and what
 * the units end up holding. Each test stores units through AppState.store, brings some
 * BluetoothUnit into reach, then calls start, which launches the activity and sets the list field.
 * The row, name and signal helpers all read that field. After each user action the tests call
 * AppState.run or idle before asserting. openSettings needs start to have run first.
 */
package com.synono.bts.ui;

import static org.junit.Assert.*;
import static com.synono.bts.AppState.run;
import static com.synono.bts.AppState.store;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.synono.bts.AppState;
import com.synono.bts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import stubs.BluetoothUnit;

/**
 * Scan and availability, add and settings, through MainActivity against the unit stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitSetupTest {

    /**
     * Unit addresses reused across tests, each stored or left unstored as the test needs.
     */
    private static final String A = "C4:BE:84:00:00:01", B = "C4:BE:84:00:00:02", C = "C4:BE:84:00:00:03";
    /**
     * Both set by start, so row, name, signal and openSettings only work after it.
     */
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        AppState.reset();
        // Switched on before every test so the launched activity finds Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        AppState.close();
    }

    @Test
    public void storedUnitsShowWhetherTheyAreInReach() throws InterruptedException {
        store(A, "Living room", 1, true);
        store(B, "Bedroom", 2, false);
        // Unit A is built with hasHeater true, and its heater channel's first byte is 1, which
        // BluetoothUnit copies into the byte it advertises at index 13. The test expects the solar
        // indicator on, and the light indicator off because the single-dimmer state stays zero.
        BluetoothUnit unit = new BluetoothUnit(A, "Living room", 1, true, 1);
        unit.setState(BluetoothUnit.HEATER, (byte) 1, (byte) 66);
        // RSSI -75 is expected to show as signal_2, while row 1, stored but never advertised,
        // shows signal_0.
        unit.setRssi(-75);
        unit.comeIntoReach();
        // Not stored, yet advertising, so it is the second of the two entries the loop below waits
        // on.
        BluetoothUnit porch = new BluetoothUnit(C, "Porch", 1, false, 1);
        porch.comeIntoReach();
        start();

        assertEquals(R.drawable.signal_2, signal(0));
        assertTrue(((ToggleButton) row(0).findViewById(R.id.solarIndicator)).isChecked());
        assertFalse(((ToggleButton) row(0).findViewById(R.id.lightIndicator)).isChecked());
        assertEquals(activity.getColor(R.color.grey), name(0).getCurrentTextColor());
        assertEquals(R.drawable.signal_0, signal(1));
        assertEquals(activity.getColor(R.color.light_grey), name(1).getCurrentTextColor());

        unit.goOutOfReach();
        porch.goOutOfReach();
        // The list's timer runs on its own thread, every 5 s; the pass that drops the two units
        // redraws the list.
        Map<?, ?> available = ReflectionHelpers.getStaticField(DeviceListFragment.class, "mAvailableDevices");
        // Ends as soon as the map no longer holds two entries, or after 40 passes (at most 20 s of
        // real sleep). Each pass sleeps so the timer thread can run, then calls run(500) before
        // checking again.
        for (int i = 0; i < 40 && available.size() == 2; i++) {
            Thread.sleep(500);
            run(500);
        }
        // One more sleep and run after the map shrinks, so the redraw from that pass is in place
        // when row 0 is read.
        Thread.sleep(200);
        run(10);
        assertEquals(R.drawable.signal_0, signal(0));
    }

    @Test
    public void advertisementsThatAreNotAUnitsAreIgnored() {
        store(C, "Porch", 1, false);
        start();
        // Fourteen data bytes laid out as BluetoothUnit.advertisement lays out a unit's, with 12
        // first and 1 at index 1. The first advertisement starts with {0x02, 0x01, 0x06} instead
        // of the {0x03, 0x19, 0x00, 0x00} a BluetoothUnit sends. The second keeps that start but
        // changes the first data byte from 12 to 13.
        byte[] data = {12, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};
        advertise(C, concat(new byte[]{0x02, 0x01, 0x06}, manufacturerData(data)));
        data[0] = 13;
        advertise(C, concat(new byte[]{0x03, 0x19, 0x00, 0x00}, manufacturerData(data)));
        run(1000);

        // Neither advertisement may mark the stored porch row as in reach, so it still shows
        // signal_0.
        assertEquals(R.drawable.signal_0, signal(0));
    }

    @Test
    public void storedUnitWithAnotherConfigurationHasItsRowUpdated() {
        store(A, "Living room", 1, true);
        // Stored with 1, but the unit advertises dimmer version 2 with a heater. The row type is
        // expected to follow the advertisement and read type_heater_duo.
        new BluetoothUnit(A, "Living room", 2, true, 1).comeIntoReach();
        start();
        run(1000);

        assertEquals(activity.getString(R.string.type_heater_duo), ((TextView) row(0).findViewById(R.id.tvDeviceType)).getText());
    }

    @Test
    public void addListsUnitsNotStoredAndSavesThePickedOne() {
        store(A, "Living room", 1, true);
        // A is already stored, so the add dialog lists only B and C. C advertises no name, so its
        // entry is expected to read type_duo, for a version 2 dimmer without heater.
        new BluetoothUnit(A, "Living room", 1, true, 1).comeIntoReach();
        new BluetoothUnit(B, "Bedroom", 2, false, 1).comeIntoReach();
        new BluetoothUnit(C, null, 2, false, 1).comeIntoReach();
        start();

        activity.findViewById(R.id.btnBtcAdd).performClick();
        run(2000);
        ListView available = ShadowDialog.getLatestDialog().findViewById(R.id.list_available);
        assertEquals(2, available.getCount());
        assertEquals("Bedroom", available.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.type_duo), available.getItemAtPosition(1));

        // Picking Bedroom opens the settings dialog with the advertised name filled in. Its
        // connect button saves the unit, which is then expected as a second row in the main list.
        shadowOf(available).performItemClick(0);
        run(1500);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals("Bedroom", ((EditText) settings.findViewById(R.id.etDimmerSettingsName)).getText().toString());
        settings.findViewById(R.id.btnDimmerSettingsConnect).performClick();
        AppState.idle();

        assertFalse(settings.isShowing());
        assertEquals(2, list.getCount());
        assertEquals("Bedroom", name(1).getText().toString());
    }

    @Test
    public void settingsRenameAndReconfigureTheUnit() {
        // BluetoothUnit changes its name only when the app writes the name characteristic, so
        // unit.getName proves the rename went over the link.
        BluetoothUnit unit = startWithStoredUnit(1);

        Dialog settings = openSettings();
        ((EditText) settings.findViewById(R.id.etDimmerSettingsName)).setText("Kitchen");
        settings.findViewById(R.id.btnDimmerSettingsConnect).performClick();
        run(3500);
        assertEquals("Kitchen", unit.getName());
        assertEquals("Kitchen", name(0).getText().toString());

        // Edit mode is already on here, and openSettings leaves it so. radio4 is expected to set
        // dimmer version 2 without heater, which BluetoothUnit changes only on a two-byte settings
        // write. While that write is pending, a ProgressDialog is the latest dialog.
        settings = openSettings();
        settings.findViewById(R.id.radio4).performClick();
        settings.findViewById(R.id.btnDimmerSettingsConnect).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        run(3500);
        assertEquals(2, unit.getDimmerVersion());
        assertFalse(unit.hasHeater());
        assertEquals(activity.getString(R.string.type_duo), ((TextView) row(0).findViewById(R.id.tvDeviceType)).getText());
    }

    @Test
    public void serviceTestRunsEachCaseThenClears() {
        BluetoothUnit unit = startWithStoredUnit(1);

        Dialog settings = openSettings();
        TextView result = settings.findViewById(R.id.tvDimmerSettingsTest);
        TextView test = settings.findViewById(R.id.btnDimmerSettingsTest);
        assertEquals(View.VISIBLE, test.getVisibility());
        // After 3.5 s the heater channel's second state byte is expected at 100. After 5 s more,
        // all seven result lines end in "... OK" and the single channel's first byte is back to 0.
        test.performClick();
        run(3500);
        assertEquals(100, unit.state(BluetoothUnit.HEATER)[1]);
        run(5000);

        String[] lines = result.getText().toString().split("\n");
        assertEquals(7, lines.length);
        for (String line : lines) assertTrue(line, line.endsWith("... OK"));
        assertEquals(0, unit.state(BluetoothUnit.SINGLE)[0]);
        assertEquals("Clear", test.getText().toString());

        // The same button, now labelled Clear, hides the results and brings back the radio group.
        test.performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.radioGroup).getVisibility());
        assertEquals(View.GONE, result.getVisibility());
        assertEquals("Test", test.getText().toString());
    }

    @Test
    public void settingsRefusedUntilAUnitAwaitingPairingRestarts() {
        // Pairing byte 0, advertised by BluetoothUnit at index 1, makes the app refuse settings.
        // No dialog is shown, so openSettings returns null, and a toast asks for a restart.
        startWithStoredUnit(0);

        assertNull(openSettings());
        assertEquals("Please restart device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWithAnEmptiedNameSendsNoNameAndCloses() {
        BluetoothUnit unit = startWithStoredUnit(1);

        // Emptying the name closes the dialog, but the unit keeps its old name and row 0 still
        // shows it.
        Dialog settings = openSettings();
        ((EditText) settings.findViewById(R.id.etDimmerSettingsName)).setText("");
        settings.findViewById(R.id.btnDimmerSettingsConnect).performClick();
        AppState.idle();
        run(1000);

        assertFalse(settings.isShowing());
        assertEquals("Living room", unit.getName());
        assertEquals("Living room", name(0).getText().toString());
    }

    /** A stored heater with single dimmer, in reach, with the given pairing byte. */
    private BluetoothUnit startWithStoredUnit(int pairing) {
        // Stores the same configuration the unit advertises, so the row matches and only pairing
        // differs between callers.
        store(A, "Living room", 1, true);
        BluetoothUnit unit = new BluetoothUnit(A, "Living room", 1, true, pairing);
        unit.comeIntoReach();
        start();
        return unit;
    }

    private void start() {
        activity = AppState.launch(MainActivity.class, null).get();
        run(1500);
        list = activity.findViewById(R.id.list_devices);
    }

    private Dialog openSettings() {
        ToggleButton edit = activity.findViewById(R.id.btnBtcRemove);
        // Clicking only when the toggle is off keeps a second call in the same test from switching
        // edit mode back off.
        if (!edit.isChecked()) edit.performClick();
        AppState.idle();
        // Always row 0, so this helper works on the first listed unit.
        row(0).findViewById(R.id.btnDeviceSettings).performClick();
        run(1500);
        // When the click opens no dialog, this returns whatever dialog was shown last, which is
        // null if none was.
        return ShadowDialog.getLatestDialog();
    }


    private static void advertise(String address, byte[] advertisement) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Builds a scan result by hand, with RSSI -60 and timestamp 0, and hands it to every
        // callback on the shadow scanner. The advertisement reaches the app with no BluetoothUnit
        // behind the address.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static byte[] manufacturerData(byte[] data) {
        // Wraps data in a manufacturer-specific structure (type 0xFF). The length byte counts the
        // type byte, the two bytes after it and the data, so 14 data bytes give 17.
        return concat(new byte[]{(byte) (data.length + 3), (byte) 0xFF, 0x59, 0x00}, data);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // Returns a new array holding first, then second; the inputs are left as they are.
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private View row(int position) {
        // getChildAt indexes the child views the ListView currently holds, which matches adapter
        // position while the first row is at the top.
        return list.getChildAt(position);
    }

    private TextView name(int position) {
        return row(position).findViewById(R.id.tvDeviceName);
    }

    private int signal(int position) {
        // Gives the resource id the indicator's drawable was created from, for comparison with
        // R.drawable.signal_0 or signal_2.
        return shadowOf(((ImageView) row(position).findViewById(R.id.availabilityIndicator)).getDrawable()).getCreatedFromResId();
    }

}
