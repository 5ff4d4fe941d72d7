/*
 * Turns touch down and up events on two to five button views into taps, double taps, dimming start
 * and stop, learn-mode toggles and resets, and reports them to a listener. Each touch schedules
 * delayed messages on an internal handler, and later touches cancel or reschedule them, so the
 * message that survives decides the gesture. A release within TAP_DELAY of its press becomes a
 * pending tap or double tap. A single press held past DIMM_DELAY starts dimming. Two presses held
 * together past LEARN_DELAY switch learn mode. Per-button pressed flags and EventTypes live in two
 * maps shared by the touch path and the handler.
 */
package com.synono.bts.util;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

public class ButtonGestureDetector implements View.OnTouchListener {
    private static final String TAG = "ButtonGestureDetector";
    private static final int MSG_DIMM = 1;
    private static final int MSG_LEARN = 2;
    private static final int MSG_RESET = 3;
    private static final int MSG_TAP = 4;

    /**
     * Delays are in milliseconds. DIMM_DELAY is longer than TAP_DELAY, so when a button is held,
     * its pending tap fires first while it is still pressed (giving no toggle), and then dimming
     * starts.
     */
    public static final int RESET_DELAY = 50;
    public static final int DIMM_DELAY = 500;
    public static final int LEARN_DELAY = 3000;
    public static final int TAP_DELAY = 450;
    public static final int DOUBLE_TAP_DELAY = 300;

    public State mState = State.NORMAL;
    private View mBtn1;
    private View mBtn2;
    private View mBtn3;
    private View mBtn4;
    private View mBtnCenter;
    /**
     * Only buttons that were actually supplied have keys here. initButtonStates fills both maps,
     * so every button that can be touched has an entry when its release looks up its state.
     */
    private HashMap<ButtonID, EventType> mButtonStates = new HashMap<>(5);
    private HashMap<ButtonID, Boolean> mButtonPressed = new HashMap<>(5);
    private ButtonGestureDetectorListener mListener;
    private MyHandler mHandler;

    public enum EventType {
        SWITCH, DIMM, LEARN, DOUBLE_CLICK
    }

    private enum State {
        NORMAL, LEARN
    }

    /**
     * The constants are used as Message objects, and Handler matches these by identity; this works
     * because each enum constant is a single instance.
     */
    public enum ButtonID {
        BUTTON_1(0), BUTTON_2(1), BUTTON_3(2), BUTTON_4(3), BUTTON_CENTER(7);

        private int mId;

        ButtonID(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    public interface ButtonGestureDetectorListener {
        public void onStartDimming(ButtonID buttonID);
        public void onStopDimming(ButtonID buttonID);
        public void onToggle(ButtonID buttonID);
        public void onDoubleTap(ButtonID buttonID);
        public void onLearnModeStarted();
        public void onLearnModeEnded();
        public void onReset();
    }

    /**
     * Two-button variant; the optional views stay null, and the setup methods skip them.
     */
    public ButtonGestureDetector(ButtonGestureDetectorListener listener, View btn1,
                                 View btn2) {
        this(listener, btn1, btn2, null, null, null);
    }

    public ButtonGestureDetector(ButtonGestureDetectorListener listener, View btn1,
                                 View btn2, View btn3, View btn4, View btnCenter) {
        mListener = listener;
        mBtn1 = btn1;
        mBtn2 = btn2;
        mBtn3 = btn3;
        mBtn4 = btn4;
        mBtnCenter = btnCenter;

        mHandler = new MyHandler();

        // The touch handlers read the ButtonID back from the view tag, so the tags must be in
        // place before touches arrive.
        setTouchListeners();
        setTags();
        initButtonStates();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchActionDown(v);
                break;
            case MotionEvent.ACTION_UP:
                onTouchActionUp(v);
                break;
        }
        // Returns false so the view still gets the event for its own press and click handling.
        return false;
    }

    private void onTouchActionDown(View v) {
        ButtonID buttonID = (ButtonID) v.getTag();
        mButtonPressed.put(buttonID, true);

        // Each press restarts the tap timer, so a release before it fires counts as a quick tap.
        mHandler.removeMessages(MSG_TAP, buttonID);
        mHandler.sendMessageDelayed(MSG_TAP, buttonID, TAP_DELAY);

        int pressedCounter = 0;
        for (boolean pressed : mButtonPressed.values()) {
            if (pressed) {
                pressedCounter++;
            }
        }

        logv("pressedCounter(" + pressedCounter + ")");
        // When two or more buttons are held in learn mode, a reset follows after RESET_DELAY
        // unless a release cancels it. Outside learn mode, any pending dims are dropped and learn
        // mode is armed for LEARN_DELAY.
        if (pressedCounter > 1) {
            if (mState.equals(State.LEARN)) {
                mHandler.sendMessageDelayed(MSG_RESET, RESET_DELAY);
            } else {
                mHandler.removeMessages(MSG_DIMM);
                mHandler.sendMessageDelayed(MSG_LEARN, LEARN_DELAY);
            }
        } else {
            // A single press outside learn mode arms dimming for this button only.
            if (mState.equals(State.NORMAL)) {
                mHandler.sendMessageDelayed(MSG_DIMM, buttonID, DIMM_DELAY);
            }
        }
    }

    private void onTouchActionUp(View v) {
        ButtonID buttonID = (ButtonID) v.getTag();
        logv("onTouchActionUp(" + buttonID + ", " + String.valueOf(mButtonStates.get(buttonID)) + ")");
        mButtonPressed.put(buttonID, false);
        // Releasing any button cancels the multi-button learn and reset timers, so the buttons
        // must be held together for the full delay.
        mHandler.removeMessages(MSG_LEARN);
        mHandler.removeMessages(MSG_RESET);
        mHandler.removeMessages(MSG_DIMM, buttonID);

        // Handle Up action
        switch (mButtonStates.get(buttonID)) {
            case SWITCH:
                // In learn mode, a plain release schedules leaving learn mode after TAP_DELAY.
                if (mState == State.LEARN) {
                    mHandler.sendMessageDelayed(MSG_LEARN, TAP_DELAY);
                } else {
                    /**
                     * Tap event isn't sent yet, so it is a double tap!
                     * It will send the doubleTap event when the Tap
                     * event happens
                     */
                    if (mHandler.hasMessages(MSG_TAP, buttonID)) {
                        // Example: a press at 0 ms and a release at 200 ms leave the tap pending.
                        // The tap is pushed to 500 ms and the button is marked DOUBLE_CLICK. A
                        // second press before then re-arms the tap for 450 ms after that press,
                        // and its release takes the DOUBLE_CLICK branch. With no second press, the
                        // tap fires and toggles.
                        mHandler.removeMessages(MSG_TAP, buttonID);
                        mHandler.sendMessageDelayed(MSG_TAP, buttonID, DOUBLE_TAP_DELAY);
                        mButtonStates.put(buttonID, EventType.DOUBLE_CLICK);
                    }
                }
                break;

            // MSG_DIMM started the dimming; this release ends it and returns the button to tap
            // handling.
            case DIMM:
                mListener.onStopDimming(buttonID);
                mButtonStates.put(buttonID, EventType.SWITCH);
                break;

            // Consumes the release that follows entering learn mode.
            case LEARN:
                mButtonStates.put(buttonID, EventType.SWITCH);
                break;

            // The state is reset to SWITCH first, so the next press starts a fresh gesture.
            case DOUBLE_CLICK:
                mButtonStates.put(buttonID, EventType.SWITCH);
                if (mHandler.hasMessages(MSG_TAP, buttonID)) {
                    mListener.onDoubleTap(buttonID);
                    // The tap wasn't send yet (double tap)
                    mHandler.removeMessages(MSG_TAP, buttonID);
                } else {
                    mListener.onToggle(buttonID);
                    // The tap was send (single tap)
                }
                break;
        }
    }

    private void onReset() {
        mListener.onReset();
    }

    private void onLearn() {
        switch (mState) {
            case NORMAL:
                mState = State.LEARN;
                // Without this marking, the releases that follow entering learn mode would reach
                // the SWITCH case. In learn mode that case schedules leaving learn mode again.
                mButtonStates.put(ButtonID.BUTTON_1, EventType.LEARN);
                mButtonStates.put(ButtonID.BUTTON_2, EventType.LEARN);
                mListener.onLearnModeStarted();
                break;
            case LEARN:
                mState = State.NORMAL;
                mListener.onLearnModeEnded();
                break;
        }
    }

    private void setTouchListeners() {
        mBtn1.setOnTouchListener(this);
        mBtn2.setOnTouchListener(this);

        if (mBtn3 != null) {
            mBtn3.setOnTouchListener(this);
        }

        if (mBtn4 != null) {
            mBtn4.setOnTouchListener(this);
        }

        if (mBtnCenter != null) {
            mBtnCenter.setOnTouchListener(this);
        }
    }

    private void setTags() {
        mBtn1.setTag(ButtonID.BUTTON_1);
        mBtn2.setTag(ButtonID.BUTTON_2);

        if (mBtn3 != null) {
            mBtn3.setTag(ButtonID.BUTTON_3);
        }

        if (mBtn4 != null) {
            mBtn4.setTag(ButtonID.BUTTON_4);
        }

        if (mBtnCenter != null) {
            mBtnCenter.setTag(ButtonID.BUTTON_CENTER);
        }
    }

    /**
     * Buttons that were not supplied get no entries, so they are left out of the pressed count.
     */
    private void initButtonStates() {
        mButtonPressed.put(ButtonID.BUTTON_1, false);
        mButtonStates.put(ButtonID.BUTTON_1, EventType.SWITCH);
        mButtonPressed.put(ButtonID.BUTTON_2, false);
        mButtonStates.put(ButtonID.BUTTON_2, EventType.SWITCH);
        if (mBtn3 != null) {
            mButtonPressed.put(ButtonID.BUTTON_3, false);
            mButtonStates.put(ButtonID.BUTTON_3, EventType.SWITCH);
        }

        if (mBtn4 != null) {
            mButtonPressed.put(ButtonID.BUTTON_4, false);
            mButtonStates.put(ButtonID.BUTTON_4, EventType.SWITCH);
        }

        if (mBtnCenter != null) {
            mButtonPressed.put(ButtonID.BUTTON_CENTER, false);
            mButtonStates.put(ButtonID.BUTTON_CENTER, EventType.SWITCH);
        }
    }

    private void logv(String msg) {
    }

    private class MyHandler extends BetterHandler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DIMM:
                    logv("MSG_DIMM");
                    ButtonID buttonID = (ButtonID) msg.obj;
                    // Once dimming starts, any pending learn timer is dropped.
                    if (mState == State.NORMAL) {
                        mHandler.removeMessages(MSG_LEARN);
                    }
                    // If buttons 1 and 2 both have pending dims, the other button's dim is
                    // cancelled and neither starts dimming.
                    if (buttonID == ButtonID.BUTTON_1
                        && mHandler.hasMessages(MSG_DIMM, ButtonID.BUTTON_2)) {
                        mHandler.removeMessages(MSG_DIMM, ButtonID.BUTTON_2);
                    } else if (buttonID == ButtonID.BUTTON_2
                        && mHandler.hasMessages(MSG_DIMM, ButtonID.BUTTON_1)) {
                        mHandler.removeMessages(MSG_DIMM, ButtonID.BUTTON_1);
                    } else {
                        mButtonStates.put(buttonID, EventType.DIMM);
                        mListener.onStartDimming(buttonID);
                    }
                    break;
                case MSG_TAP:
                    logv("MSG_TAP");
                    buttonID = (ButtonID) msg.obj;
                    // The tap timer always returns the button to SWITCH. A toggle is reported only
                    // if the button was already released, so a held press gives no toggle.
                    mButtonStates.put(buttonID, EventType.SWITCH);
                    if (!mButtonPressed.get(buttonID)) {
                        mListener.onToggle(buttonID);
                    }
                    break;
                case MSG_LEARN:
                    logv("MSG_LEARN");
                    // Drops any further queued learn message, so one firing toggles learn mode
                    // only once.
                    mHandler.removeMessages(MSG_LEARN);
                    if (msg.obj != null) {
                        buttonID = (ButtonID) msg.obj;
                        mButtonStates.put(buttonID, EventType.LEARN);
                    }
                    onLearn();
                    break;
                case MSG_RESET:
                    logv("MSG_RESET");
                    // Pending taps are cleared so the presses that caused the reset produce no
                    // toggles. mState is left unchanged, so learn mode stays active.
                    mHandler.removeMessages(MSG_RESET);
                    mHandler.removeMessages(MSG_TAP);
                    mButtonStates.put(ButtonID.BUTTON_1, EventType.SWITCH);
                    mButtonStates.put(ButtonID.BUTTON_2, EventType.SWITCH);
                    onReset();
                    break;
            }
        }
    }
}
