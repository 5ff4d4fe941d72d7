package com.synono.bts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.synono.bts.bluetooth.BluetoothHelper;
import com.synono.bts.ui.DeviceListFragment;

import de.greenrobot.event.EventBus;

import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Robolectric keeps static fields from one test to the next: this gives each test the fresh
 * process a phone would start the app in.
 */
public class AppState {

    public static void reset() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(BluetoothHelper.class, "sINSTANCE", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(DeviceListFragment.class, "mAvailableDevices").clear();
        ReflectionHelpers.setStaticField(DeviceListFragment.class, "LAST_FOUND", 0L);
        DeviceListFragment.mIsDelete = false;
        // The list's loader queries the provider in an AsyncTask: run it on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
