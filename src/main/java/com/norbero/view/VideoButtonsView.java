/*
 * Shows a bar of video-control buttons, built from ButtonType values, and reports each click to
 * one listener together with the clicked type. setButtons fills an internal LinearLayout and a
 * parallel list of types. onLayout then puts that layout straight into this view, with the buttons
 * sharing the width, when all of them fit at 80 dp each; otherwise it goes inside a paging
 * horizontal scroll view between two arrows. When the finger is released, a touch listener snaps
 * the scroll to a whole button and shows or hides the arrow at each end.
 */
package com.norbero.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.norbero.cloud.R;
import com.norbero.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoButtonsView extends RelativeLayout{

    /**
     * Each type carries its icon, whether it becomes a two-state ToggleButton, and a
     * content-description string resource, where -1 means none.
     */
    public enum ButtonType {
        SNAPSHOT(R.drawable.camera, false, R.string.button_snapshot),
        REC(R.drawable.rec_big, false, R.string.button_rec),
        LISTEN(R.drawable.layout_audio_check, true, -1),
        SPEAK(R.drawable.layout_speak_check, true, -1),
        QUALITY(R.drawable.quality, false, R.string.quality),
        EXPOSURE(R.drawable.day_exposure, false, R.string.exposure),
        NIGHT_EXPOSURE(R.drawable.night_exposure, false, R.string.night_exposure),
        ICR_LED(R.drawable.day_night, false, R.string.icr),
        AUTO_IRIS(R.drawable.auto_iris, false, R.string.auto_iris),
        GPOUT(R.drawable.gpout, false, R.string.gpout),
        PRIVACY(R.drawable.privacy, false, R.string.privacy_mask),
        LAYOUT(R.drawable.ic_change_layout, false, R.string.change_layout),
        STREAM(R.drawable.stream, false, R.string.button_change_channel),
        REMOVE(R.drawable.remove_stream, false, -1),
        ZOOM_FOCUS_IRIS(R.drawable.ptzfi, false, -1);

        final int imageRes;
        final boolean isToggle;
        final int descriptionRes;

        ButtonType(int image, boolean isToggle, int description) {
            this.imageRes = image;
            this.isToggle = isToggle;
            this.descriptionRes = description;
        }
    }

    public interface VideoButtonListener {
        void onClick(View view, ButtonType type);
    }

    private static String TAG = "VideoButtonsView";
    /**
     * Pixel sizes of 50 dp (button height) and 80 dp (scrolling button width), recomputed in each
     * init.
     */
    private static int dp50, dp80;

    private ViewGroup rootView;
    private LinearLayout linear;
    /**
     * Type of the child of linear at the same index; getButton depends on the two staying in step.
     */
    private List<ButtonType> linearContent;
    private int width, height;

    /**
     * Count from the last setButtons, compared with the width in onLayout to choose between the
     * fitted and the scrolling arrangement.
     */
    private int buttonsLength;

    private ImageView arrowL, arrowR;
    private PagingHorizontalScrollView scrollView;

    public VideoButtonsView(Context context) {
        super(context);
        init();
    }

    public VideoButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public VideoButtonsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // inflate with this as root returns this view, so rootView is this layout itself, and
        // clearing it in onLayout also removes the inflated arrows and scroll view.
        rootView = (ViewGroup)inflate(getContext(), R.layout.view_video_buttons, this);
        arrowL = (ImageView)rootView.findViewById(R.id.arrowLeft);
        arrowR = (ImageView)rootView.findViewById(R.id.arrowRight);

        // Created in code rather than inflated, so onLayout can move it between this view and the
        // scroll view.
        linear = new LinearLayout(getContext());
        linear.setBackgroundColor(Color.argb(170, 210, 210, 210));
        linearContent = Collections.synchronizedList(new ArrayList<>());

        scrollView = (PagingHorizontalScrollView)rootView.findViewById(R.id.scrollViewVideoButtonBar);
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger release triggers snapping; returning false lets the scroll view
                // handle the event as usual.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float currentPosition = scrollView.getScrollX();
                    float pagesCount = linear.getChildCount();
                    // One page is one button width, since in scrolling mode every button is dp80
                    // wide.
                    float pageLengthInPx = linear.getMeasuredWidth() / pagesCount;

                    // Rounds the offset to the nearest button index: with 160 px buttons, x = 250
                    // gives floor(170 / 160) + 1 = 2.
                    int page = (int)(Math.floor((currentPosition - pageLengthInPx/2)/pageLengthInPx)+1);
                    // Snaps only when not scrolled fully right; at the end, page becomes the index
                    // of the first visible button, for example 10 buttons of 160 px in an 800 px
                    // view give 10 - 5 = 5.
                    if (linear.getMeasuredWidth() != scrollView.getMeasuredWidth() + currentPosition) {
                        // When the offset is exactly one button short of the content width, it
                        // moves on one page.
                        if (linear.getWidth() == pageLengthInPx + currentPosition) page++;
                        scrollView.scrollTo((int) (page * pageLengthInPx), 0);
                        scrollView.smoothScrollTo((int) (page * pageLengthInPx), 0);
                    } else {
                        page = (int)(pagesCount - Math.floor(scrollView.getMeasuredWidth()/pageLengthInPx));
                    }

                    // The left arrow hides on the first page and the right arrow on the last page
                    // as computed above; each reappears once the scroll leaves that page.
                    if (page == 0) arrowL.setVisibility(View.GONE);
                    else if (arrowL.getVisibility() == View.GONE) arrowL.setVisibility(View.VISIBLE);

                    if (page == pagesCount - Math.floor(scrollView.getMeasuredWidth()/pageLengthInPx))
                        arrowR.setVisibility(View.GONE);
                    else if (arrowR.getVisibility() == View.GONE) arrowR.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        dp50 = Utils.dpToPx(50, getContext());
        dp80 = Utils.dpToPx(80, getContext());
    }

    @SuppressWarnings("deprecation")
    public void setButtons(final VideoButtonListener listener, final ButtonType... buttonTypes) {
        buttonsLength = buttonTypes.length;
        linearContent.clear();
        linear.removeAllViews();
        for(final ButtonType buttonType : buttonTypes) {
            if (buttonType.isToggle) {
                ToggleButton button = new ToggleButton(getContext());
                button.setBackgroundResource(R.drawable.layout_selector);

                // The theme-aware getDrawable overload exists from API 21; older versions use the
                // deprecated one, hence the suppression.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(buttonType.imageRes, getContext().getTheme()), null, null);
                } else {
                    button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(buttonType.imageRes), null, null);
                }

                button.setText("");
                button.setTextOn("");
                button.setTextOff("");
                button.setCompoundDrawablePadding(-dp50);
                button.setPadding(0, 0, 0, 0);

                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onClick(view, buttonType);
                    }
                });

                linearContent.add(buttonType);
                linear.addView(button);
            }
            else {
                ImageButton button = new ImageButton(getContext());
                button.setBackgroundResource(R.drawable.layout_selector);
                button.setImageResource(buttonType.imageRes);

                // Types marked -1 get no content description.
                if (buttonType.descriptionRes != -1) {
                    button.setContentDescription(getContext().getString(buttonType.descriptionRes));
                }

                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onClick(view, buttonType);
                    }
                });
                linearContent.add(buttonType);
                linear.addView(button);
            }
        }
    }

    /**
     * Returns the child for the first matching type, or null when the type was not passed to
     * setButtons.
     */
    public View getButton(ButtonType buttonType) {
        for (int i=0; i<linearContent.size(); i++) {
            if (linearContent.get(i) == buttonType) return linear.getChildAt(i);
        }
        return null;
    }

    /**
     * Returns the inner layout, whose parent changes as onLayout moves it between this view and
     * the scroll view.
     */
    public LinearLayout getLinearLayout() {
        return linear;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rearranges only when the size differs from the last call; a new setButtons at the same
        // size keeps the previous arrangement.
        if (width != getWidth() || height != getHeight()) {
            LayoutParams lpLinear = new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            width = getWidth();
            height = getHeight();
            // Removes arrows and scrollView too, and the buttons from scrollView; whichever branch
            // follows re-adds what it needs.
            rootView.removeAllViews();
            scrollView.removeAllViews();

            // The buttons fit when each can get 80 dp: 6 buttons in 480 dp fit (480/80 = 6), while
            // 7 go into the scroll view.
            if (buttonsLength <= getWidth() / dp80) { // no scroll
                linear.setLayoutParams(lpLinear);
                // Zero width with weight 1 splits the width evenly among the buttons, each 50 dp
                // high.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp50,  1f);
                for(int i=0; i<linear.getChildCount(); i++) linear.getChildAt(i).setLayoutParams(lp);
                rootView.addView(linear);
            } else {
                rootView.addView(arrowL);
                rootView.addView(arrowR);
                // Scrolling starts at the left with more buttons to the right, so the right arrow
                // is shown.
                arrowR.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp80, dp50);
                for(int i=0; i<linear.getChildCount(); i++) linear.getChildAt(i).setLayoutParams(lp);
                scrollView.addView(linear);
                rootView.addView(scrollView);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }
}
