package com.synono.bts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.synono.bts.bluetooth.BluetoothHelper;
import com.synono.bts.bluetooth.device.Dimmer;
import com.synono.bts.database.DevicesTable;
import com.synono.bts.ui.DeviceListFragment;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric keeps static fields from one test to the next: this gives each test the fresh
 * process a phone would start the app in.
 */
public class AppState {

    private static final List<ActivityController<?>> launched = new ArrayList<>();

    public static void reset() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(BluetoothHelper.class, "sINSTANCE", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(DeviceListFragment.class, "mAvailableDevices").clear();
        ReflectionHelpers.setStaticField(DeviceListFragment.class, "LAST_FOUND", 0L);
        DeviceListFragment.mIsDelete = false;
        // The list's loader queries the provider in an AsyncTask: run it on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts an activity as the system does; close() ends it, as leaving the app does. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller;
    }

    /** Ends what launch started, so that no screen's timers outlive its test. */
    public static void close() {
        for (ActivityController<?> controller : launched) controller.close();
        launched.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on for the given time. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Stores a unit of the given configuration, as Save in its settings does. */
    public static void store(String address, String name, int dimmerVersion, boolean hasHeater) {
        DevicesTable.saveDevice(RuntimeEnvironment.getApplication(), new Dimmer(address, name, EquipmentInfo.parse(
                new byte[]{12, 1, 0, 0, 0, 0, (byte) dimmerVersion, 0, 0, 0, 0, 0, (byte) (hasHeater ? 1 : 0), 0}), null));
    }
}
