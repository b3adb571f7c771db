/*
 * Draws a grey track with a coloured span and two round thumbs, and maps touches to whole-number
 * values. All state is kept as ints: valueToX places a value on the track for onDraw, and xToValue
 * turns a touch position back into a value for onTouchEvent. A press chooses which thumb to drag,
 * each move updates it, and the listener hears only about real changes.
 */
package com.elvofen.elvofen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range within [min, max]. Values move in whole steps, so the
 * selected values can index arrays directly. Only Integer values are handed back.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * The code keeps absoluteMin <= selectedMin <= selectedMax <= absoluteMax; the setters and
     * onTouchEvent clamp their values to hold this.
     */
    private final int absoluteMin;
    private final int absoluteMax;
    private int selectedMin;
    private int selectedMax;

    /** The thumb being dragged: true for the min thumb, false for the max thumb. */
    private boolean draggingMin;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T min, T max, Context context) {
        super(context);
        // intValue truncates, so a min of 2.7 becomes 2.
        absoluteMin = min.intValue();
        absoluteMax = max.intValue();
        selectedMin = absoluteMin;
        selectedMax = absoluteMax;
        // The thumb radius is 12 dp: at density 2 it is 24 px, which makes the view 72 px tall in
        // onMeasure.
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    @SuppressWarnings("unchecked")
    public T getSelectedMinValue() {
        return (T) Integer.valueOf(selectedMin);
    }

    @SuppressWarnings("unchecked")
    public T getSelectedMaxValue() {
        return (T) Integer.valueOf(selectedMax);
    }

    public void setSelectedMinValue(T value) {
        // The value is clamped between absoluteMin and the current max. With a range of 0..4 and a
        // max of 3, a value of 5 gives 3 and a value of -1 gives 0.
        selectedMin = Math.max(absoluteMin, Math.min(value.intValue(), selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selectedMax = Math.min(absoluteMax, Math.max(value.intValue(), selectedMin));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (thumbRadius * 3));
    }

    private float valueToX(int value) {
        float usable = getWidth() - 2 * thumbRadius;
        // For example, with a width of 360, a radius of 24 and a range of 0..4, the usable width
        // is 312 and value 2 sits at 24 + 312*2/4 = 180. Math.max stops a division by zero when
        // min equals max.
        return thumbRadius + usable * (value - absoluteMin) / Math.max(1, absoluteMax - absoluteMin);
    }

    private int xToValue(float x) {
        // Math.max(1, ...) avoids dividing by zero or by a negative number before layout gives the
        // view its width.
        float usable = Math.max(1, getWidth() - 2 * thumbRadius);
        // This reverses valueToX and rounds to the nearest step: with the numbers above, x=180
        // gives round(156/312*4) = 2.
        int value = absoluteMin + Math.round((x - thumbRadius) / usable * (absoluteMax - absoluteMin));
        return Math.max(absoluteMin, Math.min(absoluteMax, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.rgb(51, 153, 204));
        canvas.drawLine(valueToX(selectedMin), y, valueToX(selectedMax), y, paint);
        canvas.drawCircle(valueToX(selectedMin), y, thumbRadius, paint);
        canvas.drawCircle(valueToX(selectedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int value = xToValue(event.getX());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is dragged; on a tie, the one that can move that way.
                draggingMin = Math.abs(value - selectedMin) < Math.abs(value - selectedMax)
                        || (selectedMin == selectedMax && value < selectedMin);
                // This stops a parent view that scrolls, or a drawer, from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the press already moves the thumb
            case MotionEvent.ACTION_MOVE:
                int oldMin = selectedMin;
                int oldMax = selectedMax;
                // Each thumb is clamped at the other one, so the two can meet but never cross.
                if (draggingMin)
                    selectedMin = Math.min(value, selectedMax);
                else
                    selectedMax = Math.max(value, selectedMin);

                // The listener is called only when a value actually changes, so moving within one
                // step does not report again.
                if ((oldMin != selectedMin || oldMax != selectedMax) && listener != null)
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                invalidate();
                return true;
            // Up, cancel and other actions are also consumed, and draggingMin keeps its value
            // until the next press.
            default:
                return true;
        }
    }
}
