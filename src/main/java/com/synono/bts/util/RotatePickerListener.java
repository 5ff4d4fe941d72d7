package com.synono.bts.util;

/**
 * RotatePickerListener is used to give notifications about interaction with the rotatePicker
 */
public interface RotatePickerListener {

    /**
     * fired when Finger is released
     * @param value the picked value
     * @param degree the exact angle wher the picker is released
     */
    void onFingerUp(float value, float degree);


    /**
     * fired when picker is pushed
     * @param value the picked value
     */
    void onChange(float value);

}
