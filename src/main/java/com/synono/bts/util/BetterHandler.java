/*
 * Adds shortcuts to Handler that take a pooled Message for a code, with an optional object and
 * delay, post it, and return whether it was queued.
 */
package com.synono.bts.util;

import android.os.Handler;

public class BetterHandler extends Handler {
    public boolean sendMessage(int what, Object obj) {
        return sendMessage(obtainMessage(what, obj));
    }

    public boolean sendMessageDelayed(int what, int delay) {
        return sendMessageDelayed(obtainMessage(what), delay);
    }

    public boolean sendMessageDelayed(int what, Object obj, int delay) {
        return sendMessageDelayed(obtainMessage(what, obj), delay);
    }
}
