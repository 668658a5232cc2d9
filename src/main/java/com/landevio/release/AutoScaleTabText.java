/*
 * Tab label that narrows its text horizontally to fit whenever its size changes. It starts from a
 * scale of 1.2 and steps down by 0.05 until the measured text fits or is 20 px wide or less, then
 * applies that scale to the view.
 */
package com.landevio.release;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoScaleTabText extends TextView {

    static final float MAX_SCALE = (float)1.2;

    public AutoScaleTabText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // call the original method
        super.onSizeChanged(w, h, oldw, oldh);

        if(w > 0) {
            String s = getText().toString();

            // Keeps 14 dp as a margin; at a density of 2.0 that is 28 px, so a 200 px view leaves
            // 172 px for the text.
            float availableWidth = w - (float)14 * getResources().getDisplayMetrics().density;
            Rect bound = new Rect();
            Paint paint = getPaint();
            paint.setTextScaleX(MAX_SCALE);
            paint.getTextBounds(s, 0, s.length(), bound);

            // shrink the horizontal text scale until the text fits the available width
            while(bound.width() > availableWidth && bound.width() > 20) {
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
