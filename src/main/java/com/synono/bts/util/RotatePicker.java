package com.synono.bts.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.synono.bts.R;

public class RotatePicker extends ImageView {

    // Parts of the intent
    static public final String TOUCH_BROADCAST_ACTION = "touchBroadcast";
    static public final String TOUCH_BROADCAST_DATA = "touchBroadcastData";

    /**
     * Modes to choose
     */
    public static final int MODE_GRAY = 0;
    public static final int MODE_AMBIENT = 2;

    public enum DisplayMode {
        COMPLETE,
        HALF_TOP,
        HALF_BOTTOM
    }

    private DisplayMode displayMode = DisplayMode.COMPLETE;

    private Matrix mMatrix;
    private Bitmap mPicker;

    /**
     * Draws the picker after the first layout pass, while it has not been sized yet
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The listener stays registered, so this guard stops later layout passes from scaling
            // and translating the matrix again. A size of 0 means drawStuff has not run yet.
            if (mSizeX == 0) {
                drawStuff();
            }
        }
    };

    private boolean mEnabled = true;
    private float mDegree = 0;
    private int mMode = 1;
    private int mMin = 0;
    private int mMax = 360;
    private int mSizeX = 0;
    private int mSizeY = 0;

    private RotatePickerListener mRotatePickerListener = null;

    /**
     * This Animation class is used to make the rotation smooth
     *
     * It is initiated with a beginning angle and a finishing angle and draws the transformation
     */
    public class RotateAnimation extends Animation {

        private static final float SPEED = 0.4f;

        private float mStart;
        private float mEnd;
        private boolean cc;

        public RotateAnimation(float start, float end) {

            this.mStart = start;
            this.mEnd = end;

            this.setInterpolator(new AccelerateDecelerateInterpolator());

            // The animation takes the shorter way round. Duration is degrees travelled / SPEED
            // (0.4 deg/ms): 0 to 90 takes 225 ms, and 10 to 350 travels only 20 degrees, taking 50
            // ms.
            if (Math.abs(mEnd - mStart) > 180) {
                this.setDuration((long) ((360f - Math.abs(mEnd - mStart)) / SPEED));
                this.cc = true;
            } else {
                this.setDuration((long) (Math.abs(mEnd - mStart) / SPEED));
                this.cc = false;
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (cc) {
                if (mStart >= mEnd)
                    rotatePicker(360 - mDegree + (360f - Math.abs(mEnd - mStart))
                            * interpolatedTime + mStart);
                else
                    rotatePicker(360 - mDegree - (360f - Math.abs(mEnd - mStart))
                            * interpolatedTime + mStart);
            } else {
                // rotatePicker expects a delta from mDegree. Adding 360 - mDegree turns an
                // absolute angle into that delta. With mDegree 30 and a target of 90 the delta is
                // 420, and calculateDegree folds 450 back to 90.
                rotatePicker(360 - mDegree + (mEnd - mStart) * interpolatedTime + mStart);
            }
        }
    }

    private class MyOnTouchListener implements OnTouchListener {
        private double startAngle;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (mEnabled) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startAngle = getAngle(event.getX(), event.getY());
                        sendTouchBroadcast(true);
                        break;

                    case MotionEvent.ACTION_MOVE:

                        double currentAngle = getAngle(event.getX(), event.getY());
                        float rotateDegree = (float) (startAngle - currentAngle);

                        // Maps degrees to a value: degree / 360 * (max - min) + min. With min 0
                        // and max 360, 90 degrees gives 90.
                        float intermediate = (calculateDegree(rotateDegree) / 360)
                                * (mMax - mMin) + mMin;

                        // A move that would exceed 255 is dropped without updating startAngle, so
                        // the next move is measured from the last accepted point.
                        if (255f < intermediate)
                            break;

                        rotatePicker(rotateDegree);
                        startAngle = currentAngle;

                        if (mRotatePickerListener != null) {
                            mRotatePickerListener.onChange(
                                    (mDegree / 360) * (mMax - mMin) + mMin);
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        if (mRotatePickerListener != null) {
                            // onFingerUp gets the value rounded to a whole number, while onChange
                            // gets it unrounded.
                            mRotatePickerListener.onFingerUp(
                                    Math.round(mDegree / 360 * (mMax - mMin) + mMin), mDegree);
                        }
                        sendTouchBroadcast(false);
                        break;
                }
            }
            // Events are consumed even while disabled, so views underneath never receive these
            // touches.
            return true;
        }


    }

    public RotatePicker( Context context ) {
        super(context);
        init();
    }

    public RotatePicker( Context context, AttributeSet attrs ) {
        super(context, attrs);
        // The XML mode has to be read before init so that init loads the matching bitmap.
        setUpFromXml(context, attrs);
        init();
    }

    public RotatePicker( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
        setUpFromXml(context, attrs);
        init();
    }

    /**
     * Scales the picker image and positions it according to the display mode
     */
    private void drawStuff() {
        // The picker is 230 dp wide, so a density of 2.0 gives 460 px. The half modes use 115 dp
        // for the height.
        mSizeX = (int) (230 * getContext().getResources().getDisplayMetrics().density);
        mSizeY = (int) (230 * getContext().getResources().getDisplayMetrics().density);

        //resize picker
        Matrix resize = new Matrix();
        resize.postScale((float) mSizeX / mPicker.getWidth(),
                (float) mSizeX / mPicker.getHeight());

        //create the resized image
        Bitmap.createBitmap(mPicker, 0, 0, mPicker.getWidth(),
                mPicker.getHeight());

        Bitmap resizedBitmap = Bitmap.createBitmap(mPicker, 0, 0, mPicker.getWidth(),
                mPicker.getHeight(), resize, false);


        float valueX;
        float valueY;

        switch (displayMode) {
            case COMPLETE:
                valueX = mSizeX / 2 - resizedBitmap.getWidth() / 2;
                valueY = mSizeY / 2 - resizedBitmap.getHeight() / 2;
                break;
            case HALF_TOP:
                mSizeY = (int) (115 * getContext().getResources().getDisplayMetrics().density);
                valueX = 0;
                valueY = 0;
                break;
            case HALF_BOTTOM:
                mSizeY = (int) (115 * getContext().getResources().getDisplayMetrics().density);
                valueX = 0;
                // The image moves up by its own height so that the wheel centre sits on the top
                // edge, which is the pivot used for HALF_BOTTOM.
                valueY = -mSizeY;
                break;
            default:
                mSizeY = (int) (230 * getContext().getResources().getDisplayMetrics().density);
                valueX = mSizeX / 2 - resizedBitmap.getWidth() / 2;
                valueY = mSizeY / 2 - resizedBitmap.getHeight() / 2;
                break;
        }

        // postTranslate adds to the existing matrix. Only init creates a fresh one, so init must
        // run before each drawStuff.
        mMatrix.postTranslate(valueX, valueY);
        this.setImageBitmap(resizedBitmap);
        this.setImageMatrix(mMatrix);

    }

    private void init() {

        mMatrix = new Matrix();
        this.setScaleType(ScaleType.MATRIX);
        mDegree = 0;

        switch (mMode) {
            case MODE_AMBIENT:
                mPicker = BitmapFactory.decodeResource(getResources(),
                        R.drawable.mode_ambient_half);
                break;
            case MODE_GRAY:
                if (displayMode.equals(DisplayMode.HALF_BOTTOM)) {
                    mPicker = BitmapFactory.decodeResource(getResources(),
                            R.drawable.mode_grey_half_mirrored);
                } else {
                    mPicker = BitmapFactory.decodeResource(getResources(),
                            R.drawable.mode_grey_half);
                }
                break;
            default:
                mPicker = BitmapFactory.decodeResource(getResources(),
                        R.drawable.mode_grey_half);
                break;
        }

        this.setOnTouchListener(new MyOnTouchListener());
        this.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    /**
     * This is used to load Values from XML
     *
     * @param context hint: this context of this app
     * @param attrs hint: the Attributes to load
     */
    private void setUpFromXml( Context context, AttributeSet attrs ) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.rotatepicker);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.rotatepicker_mode:
                    mMode = a.getInt(attr, 1);
                    break;
                case R.styleable.rotatepicker_min:
                    mMin = a.getInt(attr, 1);
                    break;
                case R.styleable.rotatepicker_max:
                    mMax = a.getInt(attr, 1);
                    break;
            }
        }
        a.recycle();

    }

    /**
     * Calles to rotate the Picker
     *
     * @param degree: by this value (+/-) it will be rotated
     */
    private void rotatePicker(float degree) {

        switch(displayMode) {
            case COMPLETE:
                mMatrix.postRotate(degree, mSizeX / 2, mSizeX / 2);
                break;
            case HALF_TOP:
                mMatrix.postRotate(degree, mSizeX / 2, mSizeY);

                break;
            case HALF_BOTTOM:
                mMatrix.postRotate(degree, mSizeX / 2, 0);
                break;
            default:
                mMatrix.postRotate(degree, mSizeX / 2, mSizeX / 2);
        }

        // mDegree is the accumulated rotation folded into [0, 360).
        mDegree = calculateDegree(degree);
        this.setImageMatrix(mMatrix);
    }

    /*
     * *****************Strange Angle Calculation***********************
     */

    private int getQuadrant( double x, double y ) {
        // Points on an axis count as the quadrant on their non-negative side.
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }

    /**
     * This method makes sure that the Degree which is calculated is represented between 0 and 360.
     *
     * @param degree to be scaled to -360 - 360
     * @return a proper degree between 0 and 360
     */
    private float calculateDegree( float degree ) {
        // Only one turn is added back, so mDegree + degree must be at least -360. Below that,
        // Java's % keeps the negative sign. For example, 10 + (-30) gives 340 and 350 + 20 gives
        // 10.
        float tmp = mDegree;
        tmp += degree;

        if (tmp < 0) {
            tmp += 360;
        }
        return tmp % 360;
    }

    /**
     * This is used to calculate the angle of the point where the user touches the picker
     *
     * @param xTouch x coordinate of the touch inside the view
     * @param yTouch y coordinate of the touch inside the view
     * @return the current apex angle in degree
     */
    private double getAngle( double xTouch, double yTouch ) {

        double x = 0;
        double y = 0;

        // x and y are taken relative to the pivot with y pointing up, so the angle grows
        // counterclockwise as on a math plot.
        if (displayMode.equals(DisplayMode.COMPLETE)) {
            x = xTouch - (mSizeX / 2d);
            y = mSizeX - yTouch - (mSizeY / 2d);
        } else if (displayMode.equals(DisplayMode.HALF_TOP)) {
            x = xTouch - (mSizeX / 2d);
            y = mSizeX - yTouch - mSizeY;
        } else {
            x = xTouch - (mSizeX / 2d);
            y = -yTouch;
        }

        // Returns 0 to 360, measured counterclockwise from the positive x axis: (0, 5) gives 90
        // and (-1, 0) gives 180. A touch exactly on the pivot divides 0 by 0 and returns NaN.
        switch (getQuadrant(x, y)) {
            case 1:
                return Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;

            case 2:
            case 3:
                return 180 - Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;

            case 4:
                return 360 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;

            default:
                // ignore, does not happen
                return 0;
        }
    }

    public void setRotatePickerListener(RotatePickerListener l) {
        this.mRotatePickerListener = l;
    }

    /**
     * @return the maximum value you can pick
     */
    public int getMax() {
        return mMax;
    }

    /**
     * Sets the maximum value you can pick
     *
     * @param mMax the maximum value
     */
    public void setMax( int mMax ) {
        this.mMax = mMax;
    }

    /**
     * @return the minimum value you can pick
     */
    public int getMin() {
        return mMin;
    }

    /**
     * Sets the minimum value you can pick
     *
     * @param mMin the minimum value
     */
    public void setMin( int mMin ) {
        this.mMin = mMin;
    }

    /**
     * Gets the mode of the rotatePicker
     *
     * @return Modes: <br/>
     * MODE_GRAY = 0<br/>
     * MODE_AMBIENT = 2<br/>
     * any other value: default picker<br/>
     */
    public int getMode() {
        return mMode;
    }

    @Override
    public void setEnabled( boolean enabled ) {
        mEnabled = enabled;
        // super.setEnabled is not called. Disabling only lowers alpha, and the touch listener
        // ignores input.
        if (enabled) {
            this.setAlpha(1.0f);
        } else {
            this.setAlpha(0.90f);
        }
    }

    @Override
    public boolean isEnabled() {
        return this.mEnabled;
    }

    /**
     * Sets the mode of the rotatePicker
     *
     * @param mode: can be MODE_GRAY or MODE_AMBIENT
     */
    public void setMode( int mode, DisplayMode displayMode ) {
        this.mMode = mode;
        this.displayMode = displayMode;

        // init resets mDegree to 0 and replaces the matrix and bitmap. drawStuff runs directly
        // because the layout guard fires only while mSizeX is 0.
        invalidate();
        init();
        drawStuff();

    }

    /**
     * Set the current degree
     *
     * @param value degree to set, range 0 to 360
     */
    public void setDegree( float value ) {
        rotatePicker(360 - mDegree + value);
    }

    /**
     * Rotate the picker soomth to a value
     *
     * @param value degree to set, range 0 to 360
     */
    public void setAnimatedDegree( float value ) {
        RotateAnimation converter = new RotateAnimation(mDegree, value);
        this.startAnimation(converter);
    }

    /**
     * Set the current value
     *
     * @param value value to set
     * (hint: make shure mMin < value < mMax)
     */
    public void setValue( float value ) {
        if (value <= mMax && value >= mMin) {
            // Values outside [mMin, mMax] are ignored without notice.
            setDegree(((value - mMin) / (mMax - mMin)) * 360);
        }
    }

    /**
     * Set the current value
     *
     * Rotate the picker soomth to a value
     *
     * @param value value to set
     * (hint: make shure mMin < value < mMax)
     */
    public void setAnimatedValue( float value ) {
        // Unlike setValue, this method has no range check.
        setAnimatedDegree(((value - mMin) / (mMax - mMin)) * 360);
    }

    /**
     * Rotate the picker soomth back to null(mMin)
     */
    public void resetToZero() {
        setAnimatedDegree(0f);
    }

    private void sendTouchBroadcast(boolean isTouched) {
        // This sends true on ACTION_DOWN and false on ACTION_UP or ACTION_CANCEL.
        Intent intent = new Intent(TOUCH_BROADCAST_ACTION);
        intent.putExtra(TOUCH_BROADCAST_DATA, isTouched);
        this.getContext().sendBroadcast(intent);
    }
}
