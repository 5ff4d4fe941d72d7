/*
 * Stand-in for the maker's Bluetooth LE dimmer/heater unit: a device, not rebuilt here. It plays
 * one unit on Robolectric's Bluetooth shadows: it advertises to every running scan, offers the GATT
 * services the app uses when the app connects, and keeps its name, configuration (dimmer version,
 * heater) and the state of each channel. Advertised masks: [7] and [13] are set while the dimmer
 * and the heater channel are on.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Once comeIntoReach is called, the unit posts itself on the main looper once a second and hands
 * its current advertisement to each scan callback registered on the shadowed scanner. A
 * connectGatt call goes through takeConnection, which offers the name, settings and one channel
 * service per configured channel, then reports the link as connected on a later looper turn. The
 * Unit callback wrapper applies each app write to the unit's own state before forwarding it, then
 * posts a notification of the channel's new state. dropLink and the link checks make work posted
 * for a closed link do nothing.
 */
public class BluetoothUnit {

    public static final UUID SINGLE = uuid("f008"), DUO = uuid("f010"), HEATER = uuid("f098");
    private static final UUID GAP = uuid("1800"), NAME = uuid("2a00"), SETTINGS_SERVICE = uuid("e000"),
            SETTINGS = uuid("0001"), CHANNEL = uuid("0002"), CCC = uuid("2902");
    private static final int ADVERTISING_PERIOD = 1000;

    private final BluetoothDevice device;
    private final byte pairing;
    private String name;
    private byte dimmerVersion;
    private boolean hasHeater;
    private int rssi = -60;
    private boolean inReach;
    private BluetoothGatt link;
    private final Map<UUID, byte[]> states = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                        SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            handler.postDelayed(this, ADVERTISING_PERIOD);
        }
    };

    /**
     * A unit at the given address; name null for one that advertises none. Call comeIntoReach to
     * switch it on.
     */
    public BluetoothUnit(String address, String name, int dimmerVersion, boolean hasHeater, int pairing) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.pairing = (byte) pairing;
        this.dimmerVersion = (byte) dimmerVersion;
        this.hasHeater = hasHeater;
        for (UUID channel : new UUID[]{SINGLE, DUO, HEATER}) states.put(channel, new byte[8]);
        rename(name);
        shadowOf(device).setGattConnectionInterceptor(this::takeConnection);
    }

    public void comeIntoReach() {
        if (inReach) return;
        inReach = true;
        handler.post(advertising);
    }

    /** Stops advertising and drops the link, as when the unit is switched off. */
    public void goOutOfReach() {
        inReach = false;
        handler.removeCallbacks(advertising);
        if (link != null) {
            BluetoothGatt gatt = link;
            dropLink();
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void dropLink() {
        link = null;
        List<Object> connected = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        connected.removeIf(entry -> device.equals(ReflectionHelpers.callInstanceMethod(entry, "device")));
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (link != null) shadowOf(link).setRssi(rssi);
    }

    public String getName() {
        return name;
    }

    public int getDimmerVersion() {
        return dimmerVersion;
    }

    public boolean hasHeater() {
        return hasHeater;
    }

    public byte[] state(UUID channel) {
        return states.get(channel).clone();
    }

    /** Sets a channel as the unit's own switch does. */
    public void setState(UUID channel, byte... state) {
        System.arraycopy(state, 0, states.get(channel), 0, state.length);
    }

    public boolean isConnected() {
        return link != null;
    }

    private void rename(String newName) {
        name = newName;
        shadowOf(device).setName(newName);
    }

    private byte[] advertisement() {
        byte[] data = new byte[14];
        data[0] = 12;
        data[1] = pairing;
        data[6] = dimmerVersion;
        data[7] = dimmerVersion == 0 ? 0 : states.get(dimmerVersion == 1 ? SINGLE : DUO)[0];
        data[12] = (byte) (hasHeater ? 1 : 0);
        data[13] = hasHeater ? states.get(HEATER)[0] : 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x03, 0x19, 0x00, 0x00}, 0, 4);
        out.write(data.length + 3);
        out.write(0xFF);
        out.write(0x59);
        out.write(0x00);
        out.write(data, 0, data.length);
        if (name != null) {
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            out.write(text.length + 1);
            out.write(0x09);
            out.write(text, 0, text.length);
        }
        return out.toByteArray();
    }

    /** Called inside connectGatt: offers the services of the current configuration. */
    private void takeConnection(BluetoothGatt gatt) {
        if (!inReach) return;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service(GAP, NAME, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE, name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8)));
        shadow.addDiscoverableService(service(SETTINGS_SERVICE, SETTINGS, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        List<UUID> channels = new ArrayList<>();
        if (dimmerVersion == 1) channels.add(SINGLE);
        if (dimmerVersion == 2) channels.add(DUO);
        if (hasHeater) channels.add(HEATER);
        for (UUID channel : channels) {
            BluetoothGattService service = service(channel, CHANNEL, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, state(channel));
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHANNEL);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            shadow.allowCharacteristicNotification(characteristic);
            shadow.addDiscoverableService(service);
        }
        shadow.setRssi(rssi);
        shadow.setGattCallback(new Unit(shadow.getGattCallback()));
        link = gatt;
        handler.post(() -> {
            if (link != gatt) return;
            shadowOf(manager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(device.getAddress());
        });
    }

    private static BluetoothGattService service(UUID uuid, UUID characteristicUuid, int properties, byte[] value) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return service;
    }

    private static BluetoothManager manager() {
        return (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private void notifyState(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothGattCallback app) {
        handler.post(() -> {
            if (link != gatt) return;
            byte[] state = state(characteristic.getService().getUuid());
            characteristic.setValue(state);
            app.onCharacteristicChanged(gatt, characteristic, state);
        });
    }

    /** The unit's side of one link: does the unit's work, then answers the app's callback. */
    private class Unit extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Unit(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == gatt) dropLink();
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A unit lists its services in handle order.
            List<BluetoothGattService> services = ReflectionHelpers.getField(shadowOf(gatt), "services");
            services.sort(Comparator.comparing(BluetoothGattService::getUuid));
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            UUID service = characteristic.getService().getUuid();
            if (characteristic.getUuid().equals(NAME)) {
                rename(new String(value, StandardCharsets.UTF_8));
            } else if (characteristic.getUuid().equals(SETTINGS) && value.length == 2) {
                dimmerVersion = value[0];
                hasHeater = value[1] != 0;
            } else if (characteristic.getUuid().equals(CHANNEL)) {
                byte[] state = states.get(service);
                System.arraycopy(value, 0, state, 0, Math.min(value.length, state.length));
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic.getUuid().equals(CHANNEL)) {
                characteristic.setValue(state(service));
                notifyState(gatt, characteristic, app);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
            if (descriptor.getUuid().equals(CCC)
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifyState(gatt, descriptor.getCharacteristic(), app);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
