/*
 * Draws a thin horizontal bar for a 0-100 value, with the percentage text sitting right after the
 * filled part. setProgress clamps and stores the value and asks for a redraw. onDraw then calls
 * calculateDrawRectF, which rebuilds the text and both rectangles from the current width, height
 * and padding, so the layout follows any size change. Sizes are converted from density-independent
 * units once, in the constructor.
 */
package com.obrolin.askadoctor.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.obrolin.askadoctor.R;

/**
 * Horizontal progress bar (0-100) with the percentage drawn between the reached and the unreached
 * part.
 */
public class NumberProgressBar extends View {

    private static final int MAX = 100;
    private int progress;
    private String text = "0%";
    private float textStart;
    private float textBaseline;
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF reachedRectF = new RectF();
    private final RectF unreachedRectF = new RectF();
    private final float barHeight;
    private final float textOffset;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        barHeight = 3 * density;
        textOffset = 4 * density;
        reachedPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        unreachedPaint.setColor(ContextCompat.getColor(context, R.color.grey_77));
        textPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Values outside 0-100 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    /**
     * Places the reached bar, the percentage text and the unreached bar for the current progress
     * and size.
     */
    public void calculateDrawRectF() {
        text = progress + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        // Width the filled part may span: the text and its gap on each side are taken out, so the
        // text stays inside at 100%. For example, width 300px, no padding, text 30px and offset
        // 8px leave 254px, and at 50% the bar ends at 127.
        float available = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth - 2 * textOffset;
        float centerY = getHeight() / 2.0f;
        float reachedEnd = left + Math.max(0, available) * progress / MAX;

        reachedRectF.set(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2);
        textStart = reachedEnd + textOffset;
        // Ascent is negative, so subtracting half of ascent plus descent puts the baseline where
        // the text is vertically centred on the bar.
        textBaseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2;
        unreachedRectF.set(textStart + textWidth + textOffset, centerY - barHeight / 2,
                getWidth() - getPaddingRight(), centerY + barHeight / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        calculateDrawRectF();
        if (progress > 0) {
            canvas.drawRect(reachedRectF, reachedPaint);
        }
        canvas.drawText(text, textStart, textBaseline, textPaint);
        // When the text already reaches the right edge, this rectangle has no width and is
        // skipped.
        if (unreachedRectF.right > unreachedRectF.left) {
            canvas.drawRect(unreachedRectF, unreachedPaint);
        }
    }
}
