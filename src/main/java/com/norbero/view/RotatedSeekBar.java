/*
 * Lays a standard SeekBar on its side: width and height are swapped when measuring and sizing, the
 * canvas is rotated before the stock drawing, and vertical touch positions are turned into
 * progress here. SeekBar's own touch handling is skipped, so the listener is also kept here to
 * report the start and stop of tracking.
 */
package com.norbero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar drawn standing up. With rotateInverted false it is turned by 90 degrees (progress 0 at
 * the top), with true by 270 degrees (progress 0 at the bottom).
 */
public class RotatedSeekBar extends SeekBar {
    private final boolean rotateInverted;
    /**
     * Null until set; each call in onTouchEvent checks for that.
     */
    private OnSeekBarChangeListener listener;

    public RotatedSeekBar(Context context, boolean rotateInverted) {
        super(context);
        this.rotateInverted = rotateInverted;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // SeekBar keeps its listener private; the touch handling below calls it itself.
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped so the bar sizes itself as if it were horizontal, then
        // swaps the result back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapped sizes make the stock code lay out the track and thumb along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (rotateInverted) {
            // A point (x, y) of the lying bar is drawn at (y, height - x), so x = 0 (progress 0)
            // ends up at the bottom.
            canvas.rotate(-90);
            canvas.translate(-getHeight(), 0);
        } else {
            // A point (x, y) is drawn at (width - y, x), so progress 0 is at the top.
            canvas.rotate(90);
            canvas.translate(0, -getWidth());
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromY(event.getY());
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        // Every event is consumed while the bar is enabled, including actions not handled above.
        return true;
    }

    private void setProgressFromY(float y) {
        // The lying frame's left and right padding sit at the top and bottom of the standing bar.
        // A length of zero or less leaves progress unchanged.
        int height = getHeight() - getPaddingLeft() - getPaddingRight();
        if (height <= 0) return;
        // Example: height 220, padding 10 each side, y 60 gives (60 - 10) / 200 = 0.25, so
        // progress 25 of max 100, or 75 when inverted.
        float fraction = Math.max(0f, Math.min(1f, (y - getPaddingLeft()) / height));
        if (rotateInverted) fraction = 1f - fraction;
        // setProgress reports the change to the listener (fromUser false).
        setProgress(Math.round(fraction * getMax()));
        // Repeats the swapped size update so the thumb is placed for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
