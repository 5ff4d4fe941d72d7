/*
 * Robolectric tests that open OperationActivity the way a user does and check its pages against a
 * BluetoothUnit. The unit is stored, MainActivity is launched, its first row is tapped, and the
 * main looper is run so that scanning and connecting happen. The tests cover the heater, single
 * and duo pages, RSSI and out-of-reach handling, the rotate picker and its hold on paging,
 * reconnection after a failed connect, and a peripheral without the expected service. Each test
 * starts from AppState.reset with the adapter enabled and ends with AppState.close.
 */
package com.synono.bts.ui;

import static org.junit.Assert.*;
import static com.synono.bts.AppState.run;
import static com.synono.bts.AppState.store;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synono.bts.AppState;
import com.synono.bts.R;
import com.synono.bts.util.CustomViewPager;
import com.synono.bts.util.RotatePicker;
import com.synono.bts.util.RotatePickerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import stubs.BluetoothUnit;

/**
 * Operating a unit: OperationActivity and its pages against the unit stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationTest {

    /**
     * The one address every test stores and connects to; gatts() looks the remote device up by it.
     */
    private static final String ADDRESS = "C4:BE:84:00:00:01";
    /**
     * Set when a test opens the operation screen; pager() and page() read from it.
     */
    private OperationActivity activity;

    @Before
    public void setUp() {
        AppState.reset();
        // With Bluetooth on, MainActivity asks for nothing at launch and can scan for the unit.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        AppState.close();
    }

    @Test
    public void heaterAndSinglePagesFollowTheUnitUntilItGoesOutOfReach() throws InterruptedException {
        BluetoothUnit unit = unit(1, true);
        // The heater starts on at level 0x42, that is 66, which the page shows as "66%".
        unit.setState(BluetoothUnit.HEATER, (byte) 1, (byte) 0x42);
        open();

        // Dimmer version 1 with a heater gives two pages, heater and single, with the
        // previous-page arrow shown.
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prevFragment).getVisibility());
        assertEquals("Living room", ((TextView) activity.findViewById(R.id.tvOperationName)).getText());
        View heater = page(HeaterOperationFragment.class), single = page(SingleOperationFragment.class);
        assertEquals("66%", text(heater, R.id.percentText));
        assertTrue(heater.findViewById(R.id.radio2).isEnabled());
        assertEquals("Off", text(single, R.id.stateText));

        // Choosing radio2 writes level 100 to the unit within 100 ms and shows "100%".
        heater.findViewById(R.id.radio2).performClick();
        run(100);
        assertEquals(100, unit.state(BluetoothUnit.HEATER)[1]);
        assertEquals("100%", text(heater, R.id.percentText));
        // Each on/off button flips its channel: the heater goes from on to off, and the single
        // channel from off to on.
        heater.findViewById(R.id.btnOperationOnOff).performClick();
        single.findViewById(R.id.btnOperationOnOff).performClick();
        run(100);
        assertEquals(0, unit.state(BluetoothUnit.HEATER)[0]);
        assertEquals("Off", text(heater, R.id.stateText));
        assertEquals(1, unit.state(BluetoothUnit.SINGLE)[0]);
        assertEquals("On", text(single, R.id.stateText));

        activity.findViewById(R.id.prevFragment).performClick();
        assertEquals(1, pager().getCurrentItem());

        // RSSI is polled every 3 s on a timer thread.
        unit.setRssi(-75);
        // A reading of -75 dBm gives level (-75 + 100) / 10 = 2. The loop sleeps 250 ms so the
        // timer thread can poll, then runs the looper 10 ms so the posted icon change lands, up to
        // 20 times.
        ImageView signal = single.findViewById(R.id.signalIndicator);
        for (int i = 0; i < 20 && shadowOf(signal.getDrawable()).getCreatedFromResId() != R.drawable.signal_white_2; i++) {
            Thread.sleep(250);
            run(10);
        }
        assertEquals(R.drawable.signal_white_2, shadowOf(signal.getDrawable()).getCreatedFromResId());

        // With the unit out of reach, the screen must finish within about 5 s of polling.
        unit.goOutOfReach();
        for (int i = 0; i < 20 && !activity.isFinishing(); i++) {
            Thread.sleep(250);
            run(10);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void duoSendsTheIntensityTwiceOnlyInComfortMode() {
        // Dimmer version 2 without a heater gives one duo page and no heater radios.
        BluetoothUnit unit = unit(2, false);
        open();
        assertEquals(1, pager().getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.radioGroup).getVisibility());
        View duo = page(DuoOperationFragment.class);

        // A drag on the full-circle picker turns the channel on, writes the intensity in byte 1,
        // repeats it in byte 6 and puts its 255 complement in byte 7.
        drag(duo.findViewById(R.id.rotatepicker2), true, 0, 260);
        byte[] state = unit.state(BluetoothUnit.DUO);
        assertEquals(1, state[0]);
        assertEquals(state[1], state[6]);
        assertEquals((byte) (255 - state[1]), state[7]);

        // After the switch, a drag on the half picker changes byte 1 but leaves bytes 6 and 7 as
        // they were.
        duo.findViewById(R.id.discreteSwitch).performClick();
        run(1000);
        drag(duo.findViewById(R.id.rotatepicker2), false, 300, 240);
        byte[] after = unit.state(BluetoothUnit.DUO);
        assertNotEquals(state[1], after[1]);
        assertEquals(state[6], after[6]);
        assertEquals(state[7], after[7]);

        activity.findViewById(R.id.backToList).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void heaterLevelNotOneOfTheThreeShowsLevelOne() {
        // Version 0 with a heater gives the heater page alone. Level 50 is not one of the three
        // levels, so the page shows the first level, "33%".
        unit(0, true).setState(BluetoothUnit.HEATER, (byte) 1, (byte) 50);
        open();

        assertEquals(View.GONE, activity.findViewById(R.id.prevFragment).getVisibility());
        assertEquals("33%", text(page(HeaterOperationFragment.class), R.id.percentText));
        // The page also reads the channel once connected.
        BluetoothGatt gatt = gatts().get(gatts().size() - 1);
        // The last read on the newest GATT client returns the eight state bytes set above.
        assertArrayEquals(new byte[]{1, 50, 0, 0, 0, 0, 0, 0}, shadowOf(gatt).getLatestReadBytes());
    }

    @Test
    public void pickerSnapsToTheEndsAndStopsPagingWhileTouched() {
        BluetoothUnit unit = unit(1, false);
        unit.setState(BluetoothUnit.SINGLE, (byte) 1, (byte) 255);
        open();
        View picker = page(SingleOperationFragment.class).findViewById(R.id.rotatepicker);

        // While a finger is down on the picker, the pager refuses touches.
        touch(picker, MotionEvent.ACTION_DOWN, true, 0);
        run(10);
        assertFalse(pager().onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
        // A touch a parent takes over ends in a cancel, which releases the picker too.
        touch(picker, MotionEvent.ACTION_CANCEL, true, 0);
        run(10);
        // After the cancel, the pager takes touches again.
        assertTrue(pager().onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
        touch(picker, MotionEvent.ACTION_DOWN, true, 0);
        run(10);
        // Releasing at 108 degrees snaps the value to 0, and paging is back after the up.
        touch(picker, MotionEvent.ACTION_MOVE, true, 108);
        touch(picker, MotionEvent.ACTION_UP, true, 108);
        run(100);
        assertTrue(pager().onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
        assertEquals(0, unit.state(BluetoothUnit.SINGLE)[1]);

        // Dragging from 108 back to 0 degrees snaps to the other end, 255.
        drag(picker, true, 108, 0);
        assertEquals((byte) 255, unit.state(BluetoothUnit.SINGLE)[1]);
    }

    @Test
    public void pickerWithAMinimumShowsTheValueItIsSetTo() {
        // A picker built without any screen, with a range of 50 to 250.
        RotatePicker picker = new RotatePicker(RuntimeEnvironment.getApplication());
        picker.setMin(50);
        picker.setMax(250);
        float[] released = new float[1];
        picker.setRotatePickerListener(new RotatePickerListener() {
            @Override
            public void onFingerUp(float value, float degree) {
                released[0] = value;
            }

            @Override
            public void onChange(float value) {
            }
        });

        // The value reported on release equals the value set, 150, with no shift by the minimum.
        picker.setValue(150);
        picker.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));
        assertEquals(150, released[0], 0);

        // Driving the animation's transformation at time 0 and at its full duration ends it
        // without the looper, so the next release reports the target, 100.
        picker.setAnimatedValue(100);
        Animation animation = picker.getAnimation();
        animation.getTransformation(0, new Transformation());
        animation.getTransformation(animation.getDuration(), new Transformation());
        picker.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));
        assertEquals(100, released[0], 0);
    }

    @Test
    public void reconnectingClosesTheConnectionThatNeverCameUp() {
        // The unit is out of reach before the first tap, so the first connection never comes up.
        // After that screen closes and the unit returns, a second tap must open a second client,
        // close the first and show the channel state.
        BluetoothUnit unit = unit(1, false);
        MainActivity main = AppState.launch(MainActivity.class, null).get();
        run(1500);
        unit.goOutOfReach();
        ActivityController<OperationActivity> first = tapRow(main);
        run(1500);
        first.close();
        run(1500);

        unit.comeIntoReach();
        activity = tapRow(main).get();
        run(1500);
        List<BluetoothGatt> gatts = gatts();
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertEquals("Off", text(page(SingleOperationFragment.class), R.id.stateText));
    }

    @Test
    public void aPeripheralWithoutTheSettingsServiceLeavesTheScreenWaiting() {
        // Only the standard Generic Access service, 0x1800, is offered after the connection; the
        // screen stays open and shows "Please wait..." instead of finishing.
        store(ADDRESS, "Living room", 1, false);
        MainActivity main = AppState.launch(MainActivity.class, null).get();
        run(1500);
        activity = tapRow(main).get();
        BluetoothGatt gatt = gatts().get(0);

        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(ADDRESS);
        run(1500);
        assertFalse(activity.isFinishing());
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
    }

    /** A stored unit of the given configuration, in reach. */
    private static BluetoothUnit unit(int dimmerVersion, boolean hasHeater) {
        store(ADDRESS, "Living room", dimmerVersion, hasHeater);
        BluetoothUnit unit = new BluetoothUnit(ADDRESS, "Living room", dimmerVersion, hasHeater, 1);
        unit.comeIntoReach();
        return unit;
    }

    /** Taps the unit's row in the list and runs the screen that opens until it is connected. */
    private void open() {
        MainActivity main = AppState.launch(MainActivity.class, null).get();
        run(1500);
        activity = tapRow(main).get();
        run(1500);
    }

    /**
     * Robolectric records the intent MainActivity starts rather than starting it. Launching it
     * through AppState lets close() end the screen after the test.
     */
    private static ActivityController<OperationActivity> tapRow(MainActivity main) {
        ListView list = main.findViewById(R.id.list_devices);
        shadowOf(list).performItemClick(0);
        return AppState.launch(OperationActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** The GATT clients the app has opened to the unit, oldest first. */
    private static List<BluetoothGatt> gatts() {
        // Robolectric's shadow of the remote device keeps every GATT client opened to it.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
    }

    private CustomViewPager pager() {
        return activity.findViewById(R.id.pager);
    }

    /**
     * Returns the view of the first fragment of the given type and throws AssertionError when
     * there is none.
     */
    private View page(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void drag(View picker, boolean complete, double fromDegrees, double toDegrees) {
        touch(picker, MotionEvent.ACTION_DOWN, complete, fromDegrees);
        touch(picker, MotionEvent.ACTION_MOVE, complete, toDegrees);
        touch(picker, MotionEvent.ACTION_UP, complete, toDegrees);
        run(100);
    }

    /** A touch at the given angle around the picker's pivot: its centre, or its top for a lower half. */
    private static void touch(View picker, int action, boolean complete, double degrees) {
        // Touches land 50 px from the pivot of a 230 dp picker. Angles turn counterclockwise from
        // the right, and y subtracts the sine because screen y grows downward; 0 degrees is 50 px
        // to the right of the pivot, and 90 degrees is 50 px above it.
        float size = 230 * picker.getResources().getDisplayMetrics().density;
        double angle = Math.toRadians(degrees);
        float pivotY = complete ? size / 2 : 0;
        picker.dispatchTouchEvent(event(action, (float) (size / 2 + 50 * Math.cos(angle)), (float) (pivotY - 50 * Math.sin(angle))));
    }

    /**
     * Down time and event time are both now, with meta state 0.
     */
    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

}
