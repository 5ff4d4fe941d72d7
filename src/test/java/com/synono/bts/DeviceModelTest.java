/*
 * Robolectric tests of the device model. EquipmentInfo is parsed from manufacturer bytes, and
 * Dimmer, Btc, EquipmentInfo and AvailabilityData go through a real Parcel and back. The tests
 * also check the CRC handshake bytes from Constants.CALC_CRC and the order in which
 * ConnectionData.ReleasableComparator sorts connections.
 */
package com.synono.bts;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.synono.bts.bluetooth.ConnectionData;
import com.synono.bts.bluetooth.device.Btc;
import com.synono.bts.bluetooth.device.Dimmer;
import com.synono.bts.util.AvailabilityData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {

    /**
     * Per the first test's assertions: id 12, pairing byte 5 at index 1, dimmer version 2 at index
     * 6, dimmer off mask 1 at index 7, heater flag 1 at index 12 and heat off mask 3 at index 13.
     */
    private static final byte[] ADVERTISED = {12, 5, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 1, 3};

    /**
     * Rewinding to 0 before reading is needed because writing leaves the position at the end.
     * Comparing size with position afterwards fails if the creator reads fewer fields than
     * writeToParcel wrote.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        assertEquals("whole parcel read", parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return copy;
    }

    @Test
    public void parsesFullAndShortManufacturerData() {
        EquipmentInfo info = EquipmentInfo.parse(ADVERTISED);
        assertEquals(EquipmentInfo.EquipmentID.SOLAR_MAGIC, info.getId());
        assertEquals(5, info.getParingByte());
        assertEquals(2, info.getDimmerVersion());
        assertEquals(1, info.getDimmerOffMask());
        assertTrue(info.isHasHeater());
        assertEquals(3, info.getHeatOffMask());

        // Five bytes stop before the version, mask and heater fields, which then read as 0 and
        // false rather than throwing. A lone unknown id byte, 7, leaves the id null.
        EquipmentInfo shortInfo = EquipmentInfo.parse(new byte[]{12, 1, 0, 0, 0});
        assertEquals(EquipmentInfo.EquipmentID.SOLAR_MAGIC, shortInfo.getId());
        assertEquals(0, shortInfo.getDimmerVersion());
        assertEquals(0, shortInfo.getDimmerOffMask());
        assertEquals(0, shortInfo.getHeatOffMask());
        assertFalse(shortInfo.isHasHeater());
        assertNull(EquipmentInfo.parse(new byte[]{7}).getId());
    }

    @Test
    public void devicesSurviveAParcel() {
        Uri uri = Uri.parse("content://com.synono.bts.provider/btcs/4");
        Dimmer dimmer = roundTrip(new Dimmer("00:11:22:33:44:55", "Kitchen", EquipmentInfo.parse(ADVERTISED), uri),
                Dimmer.CREATOR);
        assertEquals("00:11:22:33:44:55", dimmer.getAddress());
        assertEquals("Kitchen", dimmer.getName());
        assertEquals(uri, dimmer.getUri());
        assertEquals(Dimmer.Version.COLOR_TEMP, dimmer.getVersion());
        // Dimmer version 2 from ADVERTISED maps to COLOR_TEMP, and version 10 maps to
        // D_FOUR_CHANNEL.
        assertEquals(Dimmer.Version.D_FOUR_CHANNEL,
                new Dimmer("00:11:22:33:44:77", null, EquipmentInfo.parse(new byte[]{12, 1, 0, 0, 0, 0, 10}), null).getVersion());
        // A null id must also survive writing and reading back.
        assertNull(roundTrip(EquipmentInfo.parse(new byte[]{7}), EquipmentInfo.CREATOR).getId());
        assertTrue(dimmer.getEquipmentInfo().isHasHeater());
        assertEquals(3, dimmer.getEquipmentInfo().getHeatOffMask());

        Btc btc = roundTrip(new Btc("00:11:22:33:44:66", null, EquipmentInfo.parse(ADVERTISED),
                Btc.Type.FOUR_CHANNEL, null), Btc.CREATOR);
        assertEquals(Btc.Type.FOUR_CHANNEL, btc.getType());
        assertNull(btc.getName());
        assertEquals(2, btc.getFwVersion());

        // Positional arguments, matched by the getters below: -67 is the RSSI, 5 the pairing byte,
        // 99 the last advert, 1 the heater off mask and 2 the light off mask.
        AvailabilityData data = roundTrip(new AvailabilityData(1L, -67, true, 0, 0, 0, (byte) 5, 99L,
                (byte) 1, (byte) 2, true), AvailabilityData.CREATOR);
        assertEquals(-67, data.getRssi());
        assertEquals(5, data.getParingByte());
        assertEquals(99L, data.getLastAd());
        assertEquals(1, data.getHeaterOffMask());
        assertEquals(2, data.getLightOffMask());
    }

    @Test
    public void crcTagsAddressAndValue() {
        // With six zero bytes the CRC stays 0. The value 1 is then shifted left seven times to
        // 0x80, and the eighth shift overflows, giving 0x100 ^ 0x07 masked to 0x07.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 1, 0x07}, Constants.CALC_CRC("00:00:00:00:00:00", (byte) 1));
        // CRC-8 of the ASCII digits "1234567".
        assertArrayEquals(new byte[]{0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x78},
                Constants.CALC_CRC("31:32:33:34:35:36", (byte) 0x37));
        // Hex pairs above 7F parse to ints up to 255, and the cast to byte stores them as negative
        // values; the CRC masks each byte with 0xFF, so the sign does not change the result 0x43.
        byte[] data = Constants.CALC_CRC("AA:BB:CC:DD:EE:FF", (byte) 0x80);
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF,
                (byte) 0x80, 0x43}, data);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void releasesReleasableThenOldestConnectionsFirst() {
        // The third argument orders connections: releasable ones sort first, and within each group
        // the smaller number, named old here, comes first.
        ConnectionData newKept = new ConnectionData(null, null, 300);
        ConnectionData oldKept = new ConnectionData(null, null, 100);
        ConnectionData newReleasable = new ConnectionData(null, null, 400);
        newReleasable.setReleasable(true);
        ConnectionData oldReleasable = new ConnectionData(null, null, 200);
        oldReleasable.setReleasable(true);

        List<ConnectionData> connections = new ArrayList<>(Arrays.asList(newKept, newReleasable, oldKept, oldReleasable));
        Collections.sort(connections, new ConnectionData.ReleasableComparator());
        assertEquals(Arrays.asList(oldReleasable, newReleasable, oldKept, newKept), connections);
    }
}
