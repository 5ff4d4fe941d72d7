/*
 * Checks two layers of the button protocol. Dimmer is built with frames::add, so every frame it
 * sends lands in the frames list in order. dimmerBuildsFrames calls the Dimmer directly and
 * compares frames byte for byte. touchesBecomeTapDoubleTapAndDimming dispatches MotionEvents to
 * two plain views watched by a ButtonGestureDetector, records each gesture by name and forwards
 * toggles and dimming to the same Dimmer, so it sees both the gestures and the frames they caused.
 * Gesture timing follows the main looper clock, which waitMs advances.
 */
package com.synono.bts.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Touches on the buttons become gestures (ButtonGestureDetector), gestures become frames
 * (util.Dimmer) for the CommunicationInterface its caller hands in.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonProtocolTest {

    /**
     * JUnit makes a fresh instance for each test, so both lists start empty every time.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private final Dimmer dimmer = new Dimmer(frames::add);
    private final List<String> gestures = new ArrayList<>();
    /**
     * Plain views with no listeners of their own; the second test hands them to the detector.
     */
    private final View button1 = new View(RuntimeEnvironment.getApplication());
    private final View button2 = new View(RuntimeEnvironment.getApplication());

    /**
     * Narrows int literals so frames can be written as 0x81 and the like; values above 127 wrap to
     * negative bytes.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    @Test
    public void dimmerBuildsFrames() {
        dimmer.toggle(ButtonGestureDetector.ButtonID.BUTTON_1);
        dimmer.startDimming(ButtonGestureDetector.ButtonID.BUTTON_CENTER);
        dimmer.stopDimming(ButtonGestureDetector.ButtonID.BUTTON_CENTER);
        dimmer.setLearnState(true);
        dimmer.doubleClick(ButtonGestureDetector.ButtonID.BUTTON_2);
        dimmer.reset();
        // A second toggle flips the dim bit back.
        dimmer.toggle(ButtonGestureDetector.ButtonID.BUTTON_1);

        // Frames are checked by index in call order. The stop frame {0x82, 0x21} has two bytes
        // where the others have eight.
        assertArrayEquals(bytes(0x81, 0xA7, 0x39, 0x09, 0xE9, 0x04, 0x00, 0xED), frames.get(0));
        assertArrayEquals(bytes(0x81, 0xA7, 0x39, 0x7A, 0x5A, 0x04, 0x00, 0x5E), frames.get(1));
        assertArrayEquals(bytes(0x82, 0x21), frames.get(2));
        assertArrayEquals(bytes(0x81, 0xA7, 0x39, 0x17, 0xF7, 0x04, 0x00, 0xFB), frames.get(3));
        assertArrayEquals(bytes(0x81, 0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC, 0xDE), frames.get(4));
        assertArrayEquals(bytes(0x81, 0xA7, 0x39, 0x05, 0xE5, 0x04, 0x00, 0xE9), frames.get(5));
    }

    private void touch(View button, int action) {
        // Down and up each stamp the current uptime, so the gap the detector sees between them is
        // whatever waitMs advanced the clock by in between.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    private void waitMs(long ms) {
        // Robolectric's paused looper moves its clock forward and runs main-looper tasks due in
        // that window, which is where the detector's delayed checks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void touchesBecomeTapDoubleTapAndDimming() {
        new ButtonGestureDetector(new ButtonGestureDetector.ButtonGestureDetectorListener() {
            public void onStartDimming(ButtonGestureDetector.ButtonID id) { gestures.add("dim " + id); dimmer.startDimming(id); }
            public void onStopDimming(ButtonGestureDetector.ButtonID id) { gestures.add("stop " + id); dimmer.stopDimming(id); }
            public void onToggle(ButtonGestureDetector.ButtonID id) { gestures.add("toggle " + id); dimmer.toggle(id); }
            public void onDoubleTap(ButtonGestureDetector.ButtonID id) { gestures.add("double " + id); }
            public void onLearnModeStarted() { gestures.add("learn"); }
            public void onLearnModeEnded() { gestures.add("learn end"); }
            public void onReset() { gestures.add("reset"); }
        }, button1, button2);

        // A 100 ms press then a second of quiet is expected as a toggle of BUTTON_1, giving one
        // frame.
        touch(button1, MotionEvent.ACTION_DOWN);
        waitMs(100);
        touch(button1, MotionEvent.ACTION_UP);
        waitMs(1000);

        // Two taps 100 ms apart are expected as one double tap; the listener sends no frame for
        // it.
        touch(button2, MotionEvent.ACTION_DOWN);
        touch(button2, MotionEvent.ACTION_UP);
        waitMs(100);
        touch(button2, MotionEvent.ACTION_DOWN);
        touch(button2, MotionEvent.ACTION_UP);
        waitMs(1000);

        // Held 800 ms, the press is expected to start dimming before release and stop on release,
        // giving two more frames.
        touch(button1, MotionEvent.ACTION_DOWN);
        waitMs(800);
        touch(button1, MotionEvent.ACTION_UP);
        waitMs(1000);

        // Three frames in all (toggle, start, stop). The last equals the stop frame
        // dimmerBuildsFrames got for BUTTON_CENTER, so that frame is the same for BUTTON_1.
        assertEquals(List.of("toggle BUTTON_1", "double BUTTON_2", "dim BUTTON_1", "stop BUTTON_1"), gestures);
        assertEquals(3, frames.size());
        assertArrayEquals(bytes(0x82, 0x21), frames.get(2));
    }
}
