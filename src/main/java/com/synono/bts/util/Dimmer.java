/*
 * Turns button gestures into byte frames and sends each one through the CommunicationInterface
 * given to the constructor. It keeps a dim flag for every button, all false at first, and one
 * learn flag. Those flags go into each 8-byte event frame. toggle and startDimming flip the
 * button's flag before the frame is built, so the frame carries the new state. stopDimming and
 * reset send short command frames instead, and the button is not encoded.
 */
package com.synono.bts.util;

import com.synono.bts.CommunicationInterface;

import java.util.HashMap;

public class Dimmer {
    /**
     * Two-byte identifier copied into bytes 1 and 2 of every event frame, where it also counts
     * toward the first checksum.
     */
    private static final byte[] HEX_ID = {(byte) 0xA7, (byte) 0x39};

    private static final int CMD_REPEAT_STOP = 0x21;
    private static final int CMD_CONFIG_ERASE = 0x40;

    /**
     * The constructor fills this with false for each ButtonID, so get always finds an entry for an
     * enum value before it is unboxed.
     */
    private HashMap <ButtonGestureDetector.ButtonID, Boolean> mDimmState;
    private boolean mLearnState;
    private CommunicationInterface mCommunicationInterface;

    public Dimmer(final CommunicationInterface communicationInterface) {
        mDimmState = new HashMap<ButtonGestureDetector.ButtonID, Boolean>(ButtonGestureDetector.ButtonID.values().length);
        mLearnState = false;
        mCommunicationInterface = communicationInterface;
        for (ButtonGestureDetector.ButtonID buttonID : ButtonGestureDetector.ButtonID.values()) {
            mDimmState.put(buttonID, false);
        }

    }

    /**
     * This sets the dim state to the reverse of the current state, and sends the toggle event.
     */
    public void toggle(final ButtonGestureDetector.ButtonID buttonID) {
        // The flip comes first, so bit 3 of the frame sent below already shows the new state.
        mDimmState.put(buttonID, ! mDimmState.get(buttonID));
        sendMessage(buttonID, ButtonGestureDetector.EventType.SWITCH);
    }

    public void doubleClick(final ButtonGestureDetector.ButtonID buttonID) {
        sendMessage(buttonID, ButtonGestureDetector.EventType.DOUBLE_CLICK);
    }

    /**
     * This reverses the dim state and then sends the dim command.
     */
    public void startDimming(final ButtonGestureDetector.ButtonID buttonID) {
        mDimmState.put(buttonID, ! mDimmState.get(buttonID));
        sendMessage(buttonID, ButtonGestureDetector.EventType.DIMM);
    }

    public void stopDimming(final ButtonGestureDetector.ButtonID buttonID) {
        sendCommand(CMD_REPEAT_STOP);
    }

    public void reset() {
        sendCommand(CMD_CONFIG_ERASE);
    }

    public boolean getLearnState()  { return mLearnState; }

    public void setLearnState(boolean enabled) {
        mLearnState = enabled;
    }

    /**
     * The erase command sends a fixed 8-byte frame. Any other id becomes two bytes: 0x82, then the
     * id's low byte. For example, CMD_REPEAT_STOP gives {0x82, 0x21}.
     */
    private void sendCommand(int cmdID) {
        byte [] data;
        if (cmdID == CMD_CONFIG_ERASE) {
            data = new byte[] {(byte) 0x81, (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE};
        } else {
            data = new byte[] {(byte) 0x82, (byte) (cmdID & 0xFF)};
        }
        mCommunicationInterface.send(data);
    }

    /**
     * Builds the 8 byte event message for a button and sends it.
     */
    private void sendMessage(final ButtonGestureDetector.ButtonID buttonID, final ButtonGestureDetector.EventType eventType) {
        byte data_byte;

        // Puts the button id in the upper nibble. Masking with 0xF0 keeps only 4 bits of the id,
        // so id 2 gives 0x20.
        data_byte = (byte) (buttonID.getId() << 4 & 0xF0);                         //store default buttonID

        if (mDimmState.get(buttonID)) {
            data_byte = (byte) (data_byte | (1 << 3));
        }

        if (mLearnState) {
            data_byte = (byte) (data_byte | (1 << 2));
        }

        // Sets the low two bits to the event code: 1 for switch, 2 for dim, 3 for double click.
        // Any other type leaves them 0.
        switch (eventType) {
            case SWITCH:
                data_byte = (byte) (data_byte | 1);
                break;

            case DIMM:
                data_byte = (byte) (data_byte | 2);
                break;

            case DOUBLE_CLICK:
                data_byte = (byte) (data_byte | 3);
                break;

            default:
                break;
        }

        byte[] data = new byte[8];

        data[0] =  (byte)0x81;

        data[1] = HEX_ID[0];
        data[2] =  HEX_ID[1];
        data[3] =  data_byte;
        // Java adds the bytes as signed ints, but masking to 8 bits gives the same result as an
        // unsigned sum mod 256. For example, button 2 with dim on and a switch gives data[3]=0x29.
        // Then 0xA7+0x39+0x29 = 265, so data[4]=0x09 and data[7]=0x09+0x04+0x00=0x0D.
        data[4] =  (byte)((data[1] + data[2] + data[3]) & 0xFF);
        data[5] =  (byte)0x04;
        data[6] =  (byte)0x00;
        data[7] =  (byte)((data[4] + data[5] + data[6]) & 0xFF);

        mCommunicationInterface.send(data);

    }
}
