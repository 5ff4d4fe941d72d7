package com.synono.bts.util;

import com.synono.bts.R;

public class Utils {

    private static final int[] SIGNAL = {R.drawable.signal_0, R.drawable.signal_1,
            R.drawable.signal_2, R.drawable.signal_3, R.drawable.signal_4};
    private static final int[] WHITE_SIGNAL = {R.drawable.signal_white_0, R.drawable.signal_white_1,
            R.drawable.signal_white_2, R.drawable.signal_white_3, R.drawable.signal_white_4};

    /**
     * Hex bytes separated by spaces, for the logs; null gives "null".
     */
    public static String toString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02X ", b));
        }
        return builder.toString().trim();
    }

    /**
     * The type name of one of the five configurations the settings radios set. Other dimmer
     * versions read as the heater alone, as the settings radios preselect for them.
     */
    public static int getDeviceTypeRes(byte dimmerVersion, boolean hasHeater) {
        switch (dimmerVersion) {
            case 1:
                return hasHeater ? R.string.type_heater_single : R.string.type_single;
            case 2:
                return hasHeater ? R.string.type_heater_duo : R.string.type_duo;
            default:
                return R.string.type_heater;
        }
    }

    public static int getSignalResource(int rssi) {
        return SIGNAL[getSignalLevel(rssi)];
    }

    /**
     * The white icons are for the dark operation screen.
     */
    public static int getWhiteSignalResource(int rssi) {
        return WHITE_SIGNAL[getSignalLevel(rssi)];
    }

    /**
     * 0 for no reading (an RSSI of 0, as a broadcast without the extra gives) or a signal below
     * -90 dBm, then one step per 10 dBm up to 4 at -60 dBm and above.
     */
    private static int getSignalLevel(int rssi) {
        if (rssi == 0 || rssi < -90) {
            return 0;
        }
        return Math.min(4, (rssi + 100) / 10);
    }
}
