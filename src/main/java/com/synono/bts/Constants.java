package com.synono.bts;

/**
 * Values shared with the units.
 */
public class Constants {

    /**
     * Handshake written to the first characteristic of FOUR_CHANNEL_SETTINGS on every connection:
     * the unit's six address bytes in the order written, the value byte, then a CRC-8 (polynomial
     * 0x07, initial value 0) over those seven bytes. "00:11:22:33:44:55" with 0x00 gives
     * 00 11 22 33 44 55 00 followed by its CRC.
     */
    public static byte[] CALC_CRC(String address, byte value) {
        String[] parts = address.split(":");
        byte[] data = new byte[parts.length + 2];
        for (int i = 0; i < parts.length; i++) {
            data[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        data[parts.length] = value;

        int crc = 0;
        for (int i = 0; i < data.length - 1; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xFF;
            }
        }
        data[data.length - 1] = (byte) crc;

        return data;
    }
}
