/*
 * Builds an overlay panel of setting choices on top of the video view and reports taps through
 * OnSettingChangedListener. setContent stores the title, choices, selected index and LiveSettings
 * kind, then picks a scroll container and a rotation from the orientation code. It fills a
 * LinearLayout with a title and one button per choice. PRESET also gets a repeat-press number
 * selector from addNumberSelector, and EXPOSURE and NIGHT_EXPOSURE get a seek bar from addSeekBar.
 * The stored fields let rotate rebuild the same panel for a new orientation, and the listeners
 * created here share numberValue and seekBarValue. A click that reaches this view itself hides it.
 */
package com.norbero.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.norbero.cloud.R;
import com.norbero.utils.Utils;

public class InVideoSettingsView extends RelativeLayout {

    public interface OnSettingChangedListener {
        /**
         * selected is the index that was current when the panel was built, passed back unchanged;
         * value is the tapped choice index, a packed preset code, or an exposure level, depending
         * on parameter.
         */
        void onChange(int selected, int value, LiveSettings parameter);
    }

    public enum LiveSettings {
        STREAM, GPOUT, ICR_LED, EXPOSURE, AUTO_IRIS, MAX_GAIN, NIGHT_EXPOSURE, QUALITY, LAYOUT, PRIVACY, ZOOM_FOCUS_IRIS, PRESET
    }

    /**
     * Pixel sizes for the named dp amounts, computed once in init from the display density and
     * used for buttons, icons, margins and padding.
     */
    private int dp2;
    private int dp8;
    private int dp10;
    private int dp48;
    private int dp35;
    private int dp104;
    private int dp130;
    private int dp200;
    private OnSettingChangedListener onSettingChangedListener;

    private LiveSettings parameter;
    /**
     * Seek bar position: set from selected before the bar is built, updated on every move, and
     * mapped back to a level on release.
     */
    private int seekBarValue;
    /**
     * Preset number shown by the selector, kept within the selector's 1..255 range by its buttons;
     * it starts at 1 and setContent never resets it, so a rotate keeps the chosen number.
     */
    private int numberValue = 1;
    /**
     * Index of the choice drawn in red.
     */
    private int selected;
    private String[] choices;
    private String title;

    public InVideoSettingsView(Context context) {
        super(context);
        init();
    }

    public InVideoSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InVideoSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The four-argument RelativeLayout constructor exists only from API 21, so this one is marked
     * for that level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InVideoSettingsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Panel buttons consume their own clicks, so this fires for clicks that land on
                // the overlay itself; INVISIBLE hides it but keeps its layout space.
                if(getVisibility() == VISIBLE) setVisibility(INVISIBLE);
            }
        });

        dp2 = Utils.dpToPx(2, getContext());
        dp8 = Utils.dpToPx(8, getContext());
        dp10 = Utils.dpToPx(10, getContext());
        dp35 = Utils.dpToPx(35, getContext());
        dp48 = Utils.dpToPx(48, getContext());
        dp104 = Utils.dpToPx(104, getContext());
        dp130 = Utils.dpToPx(130, getContext());
        dp200 = Utils.dpToPx(200, getContext());
    }

    /**
     * Appends a less / value / more group to parent that changes numberValue within min..max
     * inclusive. degreesRotation 0 lays it out horizontally with plain icons; 90 or any other
     * value stacks it vertically and turns the icons and the label to match the panel.
     */
    private void addNumberSelector(int degreesRotation, final int min, final int max, ViewGroup parent) {
        final LinearLayout numberLayout = new LinearLayout(getContext());
        if(degreesRotation != 0) {
            numberLayout.setOrientation(LinearLayout.VERTICAL);
        }
        else numberLayout.setOrientation(LinearLayout.HORIZONTAL);

        Bitmap lessBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ptz_less);
        Bitmap moreBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ptz_more);
        Matrix matrix;

        final ImageButton lessBtn = new ImageButton(getContext());
        lessBtn.setLayoutParams(new ViewGroup.LayoutParams(dp48, dp48));
        lessBtn.setScaleType(ImageView.ScaleType.CENTER);
        lessBtn.setAdjustViewBounds(true);

        final ImageButton moreBtn = new ImageButton(getContext());
        moreBtn.setLayoutParams(new ViewGroup.LayoutParams(dp48, dp48));
        moreBtn.setScaleType(ImageView.ScaleType.CENTER);
        moreBtn.setAdjustViewBounds(true);

        final Button displayVal;

        // At 90 degrees the order is less, value, more. The final branch, used for 270, turns the
        // icons the other way and reverses the order to more, value, less, mirroring this case.
        if (degreesRotation == 90) {
            displayVal = new RotatedButton(getContext(), false, "", Color.BLACK).setSize(104);

            matrix = new Matrix();
            matrix.postRotate(90);

            // createBitmap with the rotation matrix returns a turned copy of the icon; the last
            // argument enables filtering while it is transformed.
            lessBtn.setImageBitmap(Bitmap.createBitmap(lessBmp, 0, 0, lessBmp.getWidth(), lessBmp.getHeight(), matrix, true));
            moreBtn.setImageBitmap(Bitmap.createBitmap(moreBmp, 0, 0, moreBmp.getWidth(), moreBmp.getHeight(), matrix, true));

            numberLayout.addView(lessBtn);
            numberLayout.addView(displayVal);
            numberLayout.addView(moreBtn);
        } else if (degreesRotation == 0) {
            displayVal = new Button(getContext());
            displayVal.setLayoutParams(new ViewGroup.LayoutParams(dp104, dp48));

            lessBtn.setImageBitmap(lessBmp);
            moreBtn.setImageBitmap(moreBmp);

            numberLayout.addView(lessBtn);
            numberLayout.addView(displayVal);
            numberLayout.addView(moreBtn);
        }
        else {
            displayVal = new RotatedButton(getContext(), true, "", Color.BLACK).setSize(104);

            matrix = new Matrix();
            matrix.postRotate(-90);

            lessBtn.setImageBitmap(Bitmap.createBitmap(lessBmp, 0, 0, lessBmp.getWidth(), lessBmp.getHeight(), matrix, true));
            moreBtn.setImageBitmap(Bitmap.createBitmap(moreBmp, 0, 0, moreBmp.getWidth(), moreBmp.getHeight(), matrix, true));

            numberLayout.addView(moreBtn);
            numberLayout.addView(displayVal);
            numberLayout.addView(lessBtn);
        }
        // A RotatedButton draws its text through computeLines, so setText is used only for a plain
        // Button; each repeat step makes the same split.
        if(displayVal instanceof RotatedButton) ((RotatedButton)displayVal).computeLines("" + numberValue);
        else displayVal.setText("" + numberValue);

        displayVal.setBackgroundResource(0);
        lessBtn.setBackgroundResource(R.drawable.background_image_button);
        moreBtn.setBackgroundResource(R.drawable.background_image_button);

        // Holding a button repeats the step, speeding up while it stays pressed
        OnTouchListener listener = new OnTouchListener() {
            // One listener serves both buttons, so this state is shared: repeating stops a second
            // press from starting a parallel loop, time is the next delay in ms, and step is the
            // pending runnable that release cancels.
            boolean repeating = false;
            int time = 200;
            Runnable step;

            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                // ACTION_MASK strips the pointer index so that multi-touch variants still match
                // these cases.
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        if (!repeating) {
                            repeating = true;

                            // The first step runs at once. Each repeat then reschedules itself
                            // until release or cancel removes it.
                            getHandler().post(step = new Runnable() {
                                @Override
                                public void run() {
                                    if (repeating) {
                                        // view is the button that got ACTION_DOWN; the value stops
                                        // at the bounds, so holding less at 1 leaves it at 1.
                                        if (view.equals(lessBtn)) {
                                            if (numberValue > min) numberValue--;
                                        } else if (view.equals(moreBtn)) {
                                            if (numberValue < max) numberValue++;
                                        }

                                        if(displayVal instanceof RotatedButton) ((RotatedButton)displayVal).computeLines("" + numberValue);
                                        else displayVal.setText("" + numberValue);

                                        // The delay drops by 10 ms per step and never goes below
                                        // 20 ms. From 200 it becomes 190 after the first step and
                                        // reaches 20 after 18 steps.
                                        if(time > 20) time -=10;
                                        getHandler().postDelayed(this, time);
                                    }
                                }
                            });
                        }
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        // Clearing repeating also stops a step that is already running, and
                        // resetting time makes the next press start slow again.
                        repeating = false;
                        time = 200;
                        removeCallbacks(step);
                        break;
                }
                // Returning false lets the ImageButton keep its own touch handling, such as its
                // pressed background.
                return false;
            }
        };

        lessBtn.setOnTouchListener(listener);
        moreBtn.setOnTouchListener(listener);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp2, dp2, dp2, dp2);
        numberLayout.setLayoutParams(lp);
        parent.addView(numberLayout);
    }

    /**
     * Appends a min icon, a seek bar and a max icon to parent, oriented by degreesRotation as in
     * addNumberSelector. The bar runs 0..max and starts at value; on release it reports a level to
     * the listener, but only for EXPOSURE and NIGHT_EXPOSURE.
     */
    private void addSeekBar(int degreesRotation, int max, int value, ViewGroup parent, int resourceMinIcon, int resourceMaxIcon) {
        LinearLayout seekLayout = new LinearLayout(getContext());
        if(degreesRotation != 0) {
            seekLayout.setOrientation(LinearLayout.VERTICAL);
        }
        else seekLayout.setOrientation(LinearLayout.HORIZONTAL);

        Bitmap minBmp = BitmapFactory.decodeResource(getResources(), resourceMinIcon);
        Bitmap maxBmp = BitmapFactory.decodeResource(getResources(), resourceMaxIcon);
        Matrix matrix;

        ImageView minSeek = new ImageView(getContext());
        minSeek.setLayoutParams(new ViewGroup.LayoutParams(dp35, dp35));

        ImageView maxSeek = new ImageView(getContext());
        maxSeek.setLayoutParams(new ViewGroup.LayoutParams(dp35, dp35));

        SeekBar seekBar;

        if(degreesRotation == 90) {
            seekBar = new RotatedSeekBar(getContext(), false);
            seekBar.setLayoutParams(new ViewGroup.LayoutParams(dp35, dp130));

            matrix = new Matrix();
            matrix.postRotate(90);

            minSeek.setImageBitmap(Bitmap.createBitmap(minBmp, 0, 0, minBmp.getWidth(), minBmp.getHeight(), matrix, true));
            maxSeek.setImageBitmap(Bitmap.createBitmap(maxBmp, 0, 0, maxBmp.getWidth(), maxBmp.getHeight(), matrix, true));

            seekLayout.addView(minSeek);
            seekLayout.addView(seekBar);
            seekLayout.addView(maxSeek);
        } else if(degreesRotation == 0) {
            seekBar = new SeekBar(getContext());
            seekBar.setLayoutParams(new ViewGroup.LayoutParams(dp130, dp35));

            minSeek.setImageBitmap(minBmp);
            maxSeek.setImageBitmap(maxBmp);

            seekLayout.addView(minSeek);
            seekLayout.addView(seekBar);
            seekLayout.addView(maxSeek);
        }
        else {
            seekBar = new RotatedSeekBar(getContext(), true);
            seekBar.setLayoutParams(new ViewGroup.LayoutParams(dp35, dp130));

            matrix = new Matrix();
            matrix.postRotate(-90);

            minSeek.setImageBitmap(Bitmap.createBitmap(minBmp, 0, 0, minBmp.getWidth(), minBmp.getHeight(), matrix, true));
            maxSeek.setImageBitmap(Bitmap.createBitmap(maxBmp, 0, 0, maxBmp.getWidth(), maxBmp.getHeight(), matrix, true));

            // The 270 case reverses the order to max, bar, min, mirroring the 90 degree layout.
            seekLayout.addView(maxSeek);
            seekLayout.addView(seekBar);
            seekLayout.addView(minSeek);
        }

        seekBar.setMax(max);
        // A value above max starts the bar at 0. For example, EXPOSURE with selected 1 gives 10,
        // which is over the max of 9.
        seekBar.setProgress((seekBar != null && value > max) ? 0 : value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only caches the position; the listener is told once, when the finger lifts.
                seekBarValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (onSettingChangedListener != null) {
                    // Inverts the mapping from setContent: EXPOSURE sends 11 - position and
                    // NIGHT_EXPOSURE 7 - position. For example, selected 5 became position 6, and
                    // releasing there reports 5 again.
                    if (parameter == LiveSettings.EXPOSURE)
                        onSettingChangedListener.onChange(selected, 11 - seekBarValue, parameter);
                    else if (parameter == LiveSettings.NIGHT_EXPOSURE)
                        onSettingChangedListener.onChange(selected, 7 - seekBarValue, parameter);
                }
            }
        });

        parent.addView(seekLayout);
    }

    public void setOnSettingChangedListener(OnSettingChangedListener onSettingChangedListener) {
        this.onSettingChangedListener = onSettingChangedListener;
    }

    /**
     * Rebuilds the panel for a new orientation code from the stored title, choices, selected and
     * parameter; it does nothing until setContent has run once.
     */
    public void rotate(int orientation) {
        if(title != null && choices != null && parameter != null) setContent(title, choices, selected, parameter, orientation);
    }

    /**
     * Replaces the whole panel. For orientation, 1 is upright in a vertical ScrollView, 3 is
     * turned 90° and 4 is turned 270°, both in a HorizontalScrollView. -1 reads the orientation
     * from the display, and 2 (a display turned with the device) is drawn upright as 1.
     */
    public void setContent(String viewTitle, final String[] choices, int selected, final LiveSettings parameter, int orientation) {
        // Stored so that rotate can rebuild the same panel later.
        this.title = viewTitle;
        this.choices = choices;
        this.selected = selected;
        this.parameter = parameter;

        if(orientation == -1) {
            WindowManager windowService = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            int degRot = windowService.getDefaultDisplay().getRotation();
            // The display rotation decides only between codes 2 and 1, and both are drawn upright.
            if(degRot == Surface.ROTATION_90 || degRot == Surface.ROTATION_270) orientation = 2;
            else orientation = 1;
        }

        ViewGroup layout = null;
        final LinearLayout linearLayout = new LinearLayout(getContext());
        int degrees = 0;

        // Upright panels scroll vertically in a ScrollView; turned panels lay their items in a row
        // inside a HorizontalScrollView.
        switch(orientation) {
            case 1:
            case 2:
                degrees = 0;
                layout = new ScrollView(getContext());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                break;
            case 3:
                degrees = 90;
                layout = new HorizontalScrollView(getContext());
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                break;
            case 4:
                degrees = 270;
                layout = new HorizontalScrollView(getContext());
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                break;
        }

        // EXPOSURE shows only the first two choices and NIGHT_EXPOSURE only the first, next to a
        // seek bar, so choices must hold at least that many entries.
        int numberOfButtons = choices.length;
        if(parameter == LiveSettings.EXPOSURE) numberOfButtons = 2;
        else if(parameter == LiveSettings.NIGHT_EXPOSURE) numberOfButtons = 1;

        // The 90 degree panel adds its children in the reverse of the other branch: seek bar
        // first, then choices from last to first, then the number selector, with the title last.
        if(degrees == 90) {
            if(parameter == LiveSettings.EXPOSURE) {
                // 9 - (selected - 2) equals 11 - selected, so selected 2 gives 9 and selected 11
                // gives 0; onStopTrackingTouch reverses this.
                seekBarValue = 9 - (selected - 2);
                addSeekBar(degrees, 9, seekBarValue, linearLayout, R.drawable.sun_dark, R.drawable.sun_light);
            }
            else if(parameter == LiveSettings.NIGHT_EXPOSURE) {
                // 6 - (selected - 1) equals 7 - selected, which maps selected 1..7 onto positions
                // 6..0.
                seekBarValue = 6 - (selected - 1);
                addSeekBar(degrees, 6, seekBarValue, linearLayout, R.drawable.moon_dark, R.drawable.moon_light);
            }

            // This local title is a plain label and is not clickable; inside this block it hides
            // the field of the same name.
            Button title = new RotatedButton(getContext(), false, viewTitle, Color.BLACK);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setClickable(false);
            title.setWidth(dp200);

            for(int i = numberOfButtons-1; i >= 0; i--) {
                Button button;
                if(i == selected) button = new RotatedButton(getContext(), false, choices[i], Color.RED);
                else button = new RotatedButton(getContext(), false, choices[i], Color.BLACK);
                // Each listener captures its own index, so a tap reports the button that was
                // pressed.
                final int newValue = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSettingChangedListener != null) {
                            // A preset tap packs the button index with the selector number, as
                            // the other layout does.
                            if(parameter == LiveSettings.PRESET) onSettingChangedListener.onChange(selected, numberValue + newValue * 1000, parameter);
                            else onSettingChangedListener.onChange(selected, newValue, parameter);
                        }
                    }
                });

                button.setPadding(dp10, dp8, dp10, dp8);
                button.setWidth(dp200);

                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                buttonLp.setMargins(dp2, dp2, dp2, dp2);
                button.setLayoutParams(buttonLp);
                button.setBackgroundResource(R.drawable.background_image_button);

                linearLayout.addView(button);
            }

            // Only PRESET gets the 1..255 selector, whose numberValue is packed into the tap
            // value.
            if(parameter == LiveSettings.PRESET) addNumberSelector(degrees, 1, 255, linearLayout);
            linearLayout.addView(title);
        }
        else {
            Button title;
            // Reached only for 270 degrees, because degrees is either 0 or 270 in this branch.
            if (degrees != 0) {
                title = new RotatedButton(getContext(), true, viewTitle, Color.BLACK);
                title.setBackgroundColor(Color.TRANSPARENT);
                title.setClickable(false);
            } else {
                title = new Button(getContext());
                title.setTextColor(Color.BLACK);
                title.setBackgroundColor(Color.TRANSPARENT);
                title.setClickable(false);
                title.setText(viewTitle);
            }

            title.setWidth(dp200);
            linearLayout.addView(title);

            // Here the preset selector sits right after the title, above the choice buttons.
            if(parameter == LiveSettings.PRESET) addNumberSelector(degrees, 1, 255, linearLayout);

            for (int i = 0; i < numberOfButtons; i++) {
                Button button;
                if (degrees == 0) {
                    button = new Button(getContext());
                    if(i == selected) button.setTextColor(Color.RED);
                    button.setText(choices[i]);
                }
                else if (i == selected) button = new RotatedButton(getContext(), true, choices[i], Color.RED);
                else button = new RotatedButton(getContext(), true, choices[i], Color.BLACK);
                final int newValue = i;

                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSettingChangedListener != null) {
                            // A preset tap sends numberValue + index * 1000. For example, selector
                            // 17 with button 2 gives 2017; because numberValue stays at or below
                            // 255, both parts can be separated again.
                            if(parameter == LiveSettings.PRESET) onSettingChangedListener.onChange(selected, numberValue + newValue * 1000, parameter);
                            else onSettingChangedListener.onChange(selected, newValue, parameter);
                        }
                    }
                });

                button.setPadding(dp10, dp8, dp10, dp8);
                button.setWidth(dp200);

                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                buttonLp.setMargins(dp2, dp2, dp2, dp2);
                button.setLayoutParams(buttonLp);
                button.setBackgroundResource(R.drawable.background_image_button);

                linearLayout.addView(button);
            }

            // In this layout the seek bar comes after the choice buttons.
            if(parameter == LiveSettings.EXPOSURE) {
                seekBarValue = 9 - (selected - 2);
                addSeekBar(degrees, 9, seekBarValue, linearLayout, R.drawable.sun_dark, R.drawable.sun_light);
            }
            else if(parameter == LiveSettings.NIGHT_EXPOSURE) {
                seekBarValue = 6 - (selected - 1);
                addSeekBar(degrees, 6, seekBarValue, linearLayout, R.drawable.moon_dark, R.drawable.moon_light);
            }
        }

        layout.addView(linearLayout);

        // Both gradient stops are the same system light color, so the panel fill is flat, with 3
        // px rounded corners.
        final GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.BR_TL, new int[] {getResources().getColor(android.R.color.background_light), getResources().getColor(android.R.color.background_light)});
        background.setGradientCenter(getWidth()/2, getHeight()/2);
        background.setGradientRadius(50.0f);
        background.setCornerRadius(3.0f);

        // setBackground exists only from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) layout.setBackgroundDrawable(background);
        else layout.setBackground(background);
        layout.setPadding(dp10, dp10, dp10, dp10);

        // The panel wraps its content and is centered in this overlay.
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(layoutParams);

        // The previous panel is removed first, so repeated setContent or rotate calls replace the
        // panel rather than stacking new ones.
        removeAllViews();
        addView(layout);
    }
}
