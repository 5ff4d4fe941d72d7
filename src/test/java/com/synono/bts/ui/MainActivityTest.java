/*
 * Robolectric tests of the launcher screen, each run after AppState.reset and followed by
 * AppState.close. With Bluetooth off, they check the empty list and the request to enable it. With
 * it on, they check that scanning and the availability timer follow resume and pause, that rows
 * far down a long list are disabled when their units are not found, and that removing a unit asks
 * before deleting it from the provider.
 */
package com.synono.bts.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.synono.bts.AppState;
import com.synono.bts.R;
import com.synono.bts.database.BtsContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    @After
    public void tearDown() {
        AppState.close();
    }

    @Test
    public void startShowsEmptyListAndAsksForBluetooth() {
        MainActivity activity = AppState.launch(MainActivity.class, null).get();
        // Runs the queued main-looper work, including the list loader, before the views are
        // checked.
        AppState.idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        // Bluetooth is left off here; the next test turns it on and sees no start request.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next.getAction());
    }

    @Test
    public void scansAndPrunesOnlyWhileTheListShows() throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The count of Timer- threads before launch is the baseline the last assertion returns to.
        long timers = timerThreads();
        ActivityController<MainActivity> controller = AppState.launch(MainActivity.class, null);

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        // After 2.1 s of cyclic scanning there is still exactly one registered callback, so scan
        // cycles do not pile up registrations.
        AppState.run(2100);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        // Pausing removes the scan callback at once, and resuming adds it back.
        controller.pause();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        controller.resume();
        AppState.run(2100);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        controller.pause();
        // Time passing while paused must not start a new scan cycle.
        AppState.run(2100);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Each resume's availability timer ends with the pause.
        for (int i = 0; i < 20 && timerThreads() > timers; i++) Thread.sleep(50);
        assertEquals(timers, timerThreads());
    }

    @Test
    public void unitsOutOfReachCannotBeOpenedFarDownALongList() {
        // Thirty stored units with addresses ending 00 to 1D; no scan in the test reports any of
        // them.
        for (int i = 0; i < 30; i++) AppState.store(String.format("00:11:22:33:44:%02X", i), "Unit " + i, 1, false);
        MainActivity activity = AppState.launch(MainActivity.class, null).get();
        AppState.idle();
        ListView list = activity.findViewById(R.id.list_devices);
        // Scrolls to the last row and runs the looper 100 ms so that the row is laid out.
        list.setSelection(29);
        AppState.run(100);

        assertEquals(29, list.getLastVisiblePosition());
        // The row is visible but disabled, because its unit was never found in reach.
        assertFalse(list.getAdapter().isEnabled(29));
    }

    @Test
    public void removeAsksFirstAndDeletesOnOk() {
        AppState.store("00:11:22:33:44:55", "Kitchen", 1, true);
        MainActivity activity = AppState.launch(MainActivity.class, null).get();
        AppState.idle();
        ListView list = activity.findViewById(R.id.list_devices);
        assertEquals(1, list.getCount());
        // The per-row delete button stays hidden until remove mode is turned on.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btnDeviceDelete).getVisibility());

        activity.findViewById(R.id.btnBtcRemove).performClick();
        AppState.idle();
        View delete = list.getChildAt(0).findViewById(R.id.btnDeviceDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        // The negative button dismisses the question and keeps the row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppState.idle();
        assertEquals(1, list.getCount());

        list.getChildAt(0).findViewById(R.id.btnDeviceDelete).performClick();
        // The positive button deletes the row. After the loader reruns, the list is empty, the
        // empty view shows and the provider holds no rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppState.idle();
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        Cursor cursor = activity.getContentResolver().query(BtsContentProvider.CONTENT_URI_BTCS, null, null, null, null);
        assertEquals(0, cursor.getCount());
    }

    /**
     * Counts live threads named "Timer-", the name java.util.Timer gives its threads.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}
