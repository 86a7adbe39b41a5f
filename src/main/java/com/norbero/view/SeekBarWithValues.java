/*
 * Wraps a SeekBar whose progress runs from 0 to max minus min and shows the chosen value as min
 * plus progress, with labels for the title, the minimum and the maximum. min, max, the title and
 * the unit come from the SeekBarWithValues styled attributes and default to 0, 100 and empty
 * strings. Each progress change rewrites the title label as title, value and unit. It then
 * forwards the raw progress to an optional outer listener.
 */
package com.norbero.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norbero.cloud.R;

/**
 * A custom view for a SeekBar with predefined min value and max value and automatic label
 * of current value.
 */
public class SeekBarWithValues extends RelativeLayout {
    private SeekBar seekBar;
    private SeekBar.OnSeekBarChangeListener listener;
    private TextView textTitle, textMin, textMax;
    /**
     * The bar's range is kept at max - min: setMin and setMax each recompute it from the other
     * field's current value.
     */
    private int max;
    private int min;
    private String title;
    private String unit;
    private View root;

    public SeekBarWithValues(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public SeekBarWithValues(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public SeekBarWithValues(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public SeekBarWithValues(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        root = inflate(getContext(), R.layout.seek_bar_with_values, this);

        textTitle = (TextView) root.findViewById(R.id.customSeekBarTitle);
        textMin = (TextView) root.findViewById(R.id.customSeekBarMin);
        textMax = (TextView) root.findViewById(R.id.customSeekBarMax);
        seekBar = (SeekBar) root.findViewById(R.id.customSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the shifted value. With min 10, progress 15, title Speed and
                // unit km/h, it reads "Speed: 25 km/h".
                if (progress != -1)
                    textTitle.setText(title + ": " + (min + progress) + " " + unit);
                // The listener receives the raw progress, not min + progress; getValue gives the
                // shifted value.
                if (listener != null) listener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(seekBar);
            }
        });

        // Reading through the theme lets defStyleAttr and defStyleRes supply defaults. The finally
        // block recycles the TypedArray even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SeekBarWithValues, defStyleAttr, defStyleRes);
        try {
            min = a.getInteger(R.styleable.SeekBarWithValues_min, 0);
            max = a.getInteger(R.styleable.SeekBarWithValues_max, 100);
            title = a.getString(R.styleable.SeekBarWithValues_text);
            unit = a.getString(R.styleable.SeekBarWithValues_unit);
            if (title == null) title = "";
            if (unit == null) unit = "";
        } finally {
            a.recycle();
        }

        Log.i("SeekBarWithValues", "Initialized with values: "+min +", "+max+", "+title);

        // Going through the setters makes the labels and the bar range match the attributes. max
        // is already read when setMin runs, so the range is correct from the first call. The title
        // label shows the title alone until the first progress change.
        setMin(min);
        setMax(max);
        setText(title);
    }

    public void setMin(int min) {
        this.min = min;
        textMin.setText(""+min);
        seekBar.setMax(max-min);
    }

    public void setMax(int max) {
        this.max = max;
        textMax.setText(""+max);
        seekBar.setMax(max-min);
    }

    /**
     * Only the title text changes here; the value and unit return on the next progress change.
     */
    public void setText(String text) {
        title = text;
        textTitle.setText(text);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        listener = l;
    }

    public int getValue() {
        return seekBar.getProgress() + min;
    }

    /**
     * Converts a value back to progress: with min 10, a value of 25 sets progress 15.
     */
    public void setValue(int value) {
        seekBar.setProgress(value-min);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

}
