package com.norbero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import com.norbero.utils.Utils;

import java.util.ArrayList;

/**
 * A button whose text is wrapped into lines and drawn turned by 90 or 270 degrees.
 */
public class RotatedButton extends Button {
    private int degrees;
    private ArrayList<String> lines;
    private int heightDp = 200;

    public RotatedButton(Context context, boolean rotateInverted, String text, int textColor) {
        super(context);
        if (rotateInverted) degrees = 270;
        else degrees = 90;

        // drawText uses this same paint, so textColor colours the drawn text.
        getPaint().setColor(textColor);

        computeLines(text);
    }

    public RotatedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        computeLines(getText().toString());
    }

    public RotatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        computeLines(getText().toString());
    }

    public void computeLines(String text) {
        // Compute the lines of this text
        lines = new ArrayList<>();

        // After rotation the text runs along the height. While the view is unmeasured the height
        // is 0, so the 90dp floor sets the line length.
        int max = getHeight() - getPaddingLeft() - getPaddingRight();
        if (max < Utils.dpToPx(90, getContext())) max = Utils.dpToPx(90, getContext());

        if (getPaint().measureText(text) <= max) {
            lines.add(text);
        } else {
            // Words are dropped from the end until the rest fits or only one word is left. That
            // becomes a line, and the dropped words go round again.
            String[] words = text.split("[ ]");

            do {
                int offset = 0;
                String str;
                do {
                    str = "";
                    for (int i = 0; i < words.length - offset; i++)
                        str += words[i] + " ";
                    offset++;
                }
                while (getPaint().measureText(str) > max && offset < words.length);
                lines.add(str);

                // Move offset back one
                offset--;

                // After the decrement, offset is the number of dropped words. If it is 0, the
                // rest was one line; if it is 1, the last word gets its own line. Either ends it.
                if (offset == 0) {
                    words = new String[]{};
                } else if (offset == 1) {
                    lines.add(words[words.length - 1]);
                    words = new String[]{};
                } else {
                    str = "";
                    for (int i = words.length - offset; i < words.length - 1; i++)
                        str += words[i] + " ";
                    str += words[words.length - 1];

                    words = str.split(" ");
                }
            }
            while (words.length > 0);
        }

        invalidate();
    }

    public RotatedButton setSize(int heightDp) {
        this.heightDp = heightDp;

        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are swapped to suit the rotation. The result is then replaced by
        // setMeasuredDimension.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);

        // Width is 30dp plus one text size per line, and height is heightDp. For example, 2 lines
        // at 40px give 30dp plus 80px.
        setMeasuredDimension(Utils.dpToPx(30, getContext()) + (int)(getPaint().getTextSize() * lines.size()), Utils.dpToPx(heightDp, getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // Rotating about the center keeps the centered block of lines centered.
        canvas.rotate(degrees, getWidth()/2, getHeight()/2);

        for (int i=0;i<lines.size();i++) {
            String str = lines.get(i);

            // Baseline of line i is the center, minus half the block height, plus (i+1) text
            // sizes. With 2 lines of 40px around 100, the baselines are 100 and 140.
            canvas.drawText(str,
                    (getWidth() / 2) - (getPaint().measureText(str) / 2),
                    (getHeight()/2) - (getPaint().getTextSize()*lines.size()/2) + (getPaint().getTextSize()*(i+1)),
                    getPaint());
        }

        canvas.restore();
    }
}
