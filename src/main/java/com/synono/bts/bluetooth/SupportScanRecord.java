package com.synono.bts.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanRecord;
import android.os.Build;

/**
 * A scan record that both scan paths can give: from Lollipop's ScanRecord, or parsed from the raw
 * advertisement that LeScanCallback hands over before Lollipop.
 */
public class SupportScanRecord {

    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final byte[] mBytes;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SupportScanRecord(ScanRecord scanRecord) {
        this(scanRecord.getBytes());
    }

    private SupportScanRecord(byte[] bytes) {
        mBytes = bytes;
    }

    /**
     * Null for a null or empty advertisement.
     */
    public static SupportScanRecord parseFromBytes(byte[] scanRecord) {
        return (scanRecord == null || scanRecord.length == 0) ? null : new SupportScanRecord(scanRecord);
    }

    public byte[] getBytes() {
        return mBytes;
    }

    /**
     * Walks the AD structures (length, type, data) up to the first of length 0 and returns the
     * data that follows the little-endian company id in the first manufacturer specific structure
     * of that id, or null when there is none.
     */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        int index = 0;
        while (index < mBytes.length && mBytes[index] != 0) {
            int length = mBytes[index] & 0xFF;
            int end = Math.min(index + 1 + length, mBytes.length);
            if (length >= 3 && index + 3 < end
                    && (mBytes[index + 1] & 0xFF) == TYPE_MANUFACTURER_SPECIFIC_DATA
                    && ((mBytes[index + 2] & 0xFF) | (mBytes[index + 3] & 0xFF) << 8) == manufacturerId) {
                byte[] data = new byte[end - index - 4];
                System.arraycopy(mBytes, index + 4, data, 0, data.length);
                return data;
            }
            index = end;
        }
        return null;
    }
}
