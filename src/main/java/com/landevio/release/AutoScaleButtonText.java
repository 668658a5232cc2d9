/*
 * Button that fits its label on one line by squeezing the text horizontally whenever the button's
 * size changes. It starts at twice the normal width scale and steps down until the measured text
 * fits the width inside the compound padding. It then applies that scale to the view.
 */
package com.landevio.release;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

public class AutoScaleButtonText extends Button {

    static final float MAX_SCALE = 2;

    public AutoScaleButtonText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // call the original method
        super.onSizeChanged(w, h, oldw, oldh);

        if(w > 0) {
            String s = getText().toString();

            float availableWidth = w - getCompoundPaddingLeft() - getCompoundPaddingRight();
            Rect bound = new Rect();
            Paint paint = getPaint();
            paint.setTextScaleX(MAX_SCALE);
            paint.getTextBounds(s, 0, s.length(), bound);

            // shrink the horizontal text scale until the text fits the available width
            while(bound.width() > availableWidth && bound.width() > 20) {
                // Each pass lowers the scale by 0.05, so ten passes take it from 2.0 to 1.5; the
                // loop also ends once the text measures 20 px or less.
                paint.setTextScaleX(paint.getTextScaleX() - (float)0.05);
                paint.getTextBounds(s, 0, s.length(), bound);
            }

            setTextScaleX(paint.getTextScaleX());
            forceLayout();
            invalidate();
            refreshDrawableState();
        }
    }
}
