/*
 * Draws a rounded translucent bar of section labels along the right edge of the list and, while a
 * finger is on it, a large preview box of the current label in the middle of the list. draw,
 * contains and the scroll step each fetch the sections from the adapter again, and the bar's
 * rectangle is rebuilt from the list's current size before use. So a resized list or a swapped
 * adapter needs no extra call. onTouchEvent keeps the touching flag and current section between
 * events, and draw reads them. Each change of touch state invalidates the list so the bar and
 * preview are redrawn.
 */
package com.obrolin.askadoctor.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

/**
 * Alphabet index drawn as a bar along the right edge of a ListView. The sections come from the
 * list's adapter, which must implement SectionIndexer; without one nothing is drawn. Touching or
 * dragging on the bar jumps the list to the section under the finger and shows that section's
 * letter large in the middle of the list.
 */
public class IndexScroller {

    /**
     * Told once for each touch that begins on the bar, before the list jumps to the section under
     * it.
     */
    public interface OnIndexTouchListener {
        /**
         * Called when a touch on the index bar starts.
         */
        void onIndexTouch();
    }

    /**
     * These sizes are in dp (the letter size in sp) and are multiplied by density or scaledDensity
     * where used. At density 2 the bar is 48 px wide and inset 8 px from the edges.
     */
    private static final float BAR_WIDTH_DP = 24;
    private static final float BAR_MARGIN_DP = 4;
    private static final float PREVIEW_SIZE_DP = 64;
    /**
     * Letters shrink below this when the sections are crowded; it only caps the size on a tall
     * list with few sections.
     */
    private static final float MAX_LETTER_SIZE_SP = 12;

    private final ListView listView;
    private final float density;
    private final float scaledDensity;
    /**
     * Both rectangles are reused and reset before each use, so drawing and touch handling allocate
     * nothing.
     */
    private final RectF barRect = new RectF();
    private final RectF previewRect = new RectF();
    private final Paint barPaint;
    private final Paint letterPaint;
    private final Paint previewPaint;
    private final Paint previewLetterPaint;

    /**
     * touching holds from a down on the bar until up or cancel. currentSection is -1 whenever no
     * preview should be drawn, and only scrollToSectionAt sets it to a real index.
     */
    private OnIndexTouchListener onIndexTouchListener;
    private boolean touching = false;
    private int currentSection = -1;

    public IndexScroller(Context context, ListView listView) {
        this.listView = listView;
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(Color.argb(48, 0, 0, 0));

        letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        letterPaint.setColor(Color.DKGRAY);
        letterPaint.setTextAlign(Paint.Align.CENTER);

        previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        previewPaint.setColor(Color.argb(160, 0, 0, 0));

        previewLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        previewLetterPaint.setColor(Color.WHITE);
        previewLetterPaint.setTextAlign(Paint.Align.CENTER);
        // The preview letter is half the box: a 64 dp box gets 32 dp text.
        previewLetterPaint.setTextSize(PREVIEW_SIZE_DP * density / 2);
    }

    public void setOnIndexTouchListener(OnIndexTouchListener onIndexTouchListener) {
        this.onIndexTouchListener = onIndexTouchListener;
    }

    /**
     * Draws nothing when the adapter has no SectionIndexer or no sections. Otherwise the bar is
     * drawn first, then one letter per section, then the preview on top.
     */
    public void draw(Canvas canvas) {
        Object[] sections = getSections();
        if (sections == null || sections.length == 0)
            return;

        updateBarRect();
        // A corner radius of half the width gives the bar round ends.
        float radius = barRect.width() / 2;
        canvas.drawRoundRect(barRect, radius, radius, barPaint);

        // Each section gets an equal slice. With 26 sections on a 520 px bar each slice is 20 px,
        // and the text size becomes min(16 px, 12 sp in px).
        float sectionHeight = barRect.height() / sections.length;
        letterPaint.setTextSize(Math.min(sectionHeight * 0.8f, MAX_LETTER_SIZE_SP * scaledDensity));
        // ascent is negative and descent positive, so half their sum is the distance from the
        // baseline to the glyphs' middle. Subtracting it centres each letter vertically in its
        // slice.
        float letterOffset = (letterPaint.ascent() + letterPaint.descent()) / 2;
        for (int i = 0; i < sections.length; i++) {
            float y = barRect.top + sectionHeight * i + sectionHeight / 2 - letterOffset;
            canvas.drawText(String.valueOf(sections[i]), barRect.centerX(), y, letterPaint);
        }

        // The range check keeps the preview from indexing past the sections if the adapter now
        // reports fewer than when the touch began.
        if (touching && currentSection >= 0 && currentSection < sections.length) {
            float half = PREVIEW_SIZE_DP * density / 2;
            previewRect.set(listView.getWidth() / 2f - half, listView.getHeight() / 2f - half,
                    listView.getWidth() / 2f + half, listView.getHeight() / 2f + half);
            // The corner radius is a quarter of the half-size, 8 dp for the 64 dp box.
            canvas.drawRoundRect(previewRect, half / 4, half / 4, previewPaint);
            float previewOffset = (previewLetterPaint.ascent() + previewLetterPaint.descent()) / 2;
            canvas.drawText(String.valueOf(sections[currentSection]), previewRect.centerX(),
                    previewRect.centerY() - previewOffset, previewLetterPaint);
        }
    }

    /**
     * Returns true when the event belongs to the index bar: a touch that starts on the bar and
     * everything after it until the finger is lifted.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns true for every event of a gesture the bar owns; for other actions (such as extra
        // pointers) it returns touching so the gesture stays claimed.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside the bar returns false so the list handles it as an ordinary
                // scroll or click.
                if (contains(ev.getX(), ev.getY())) {
                    touching = true;
                    if (onIndexTouchListener != null)
                        onIndexTouchListener.onIndexTouch();
                    scrollToSectionAt(ev.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    scrollToSectionAt(ev.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touching) {
                    touching = false;
                    // Clearing the section hides the preview, and invalidate erases it from the
                    // screen.
                    currentSection = -1;
                    listView.invalidate();
                    return true;
                }
                return false;
            default:
                return touching;
        }
    }

    /**
     * Only the bar's left edge is checked on x, so anything to its right, including the margin,
     * counts as on the bar. y must lie between the bar's top and bottom. With no sections it is
     * false, so no touch is claimed.
     */
    public boolean contains(float x, float y) {
        Object[] sections = getSections();
        if (sections == null || sections.length == 0)
            return false;
        updateBarRect();
        return x >= barRect.left && y >= barRect.top && y <= barRect.bottom;
    }

    private void updateBarRect() {
        // For a 1080 px wide list at density 3 the bar spans x 996 to 1068, and y from 12 to the
        // height minus 12.
        float width = BAR_WIDTH_DP * density;
        float margin = BAR_MARGIN_DP * density;
        barRect.set(listView.getWidth() - margin - width, margin,
                listView.getWidth() - margin, listView.getHeight() - margin);
    }

    private void scrollToSectionAt(float y) {
        SectionIndexer sectionIndexer = getSectionIndexer();
        Object[] sections = getSections();
        if (sectionIndexer == null || sections == null || sections.length == 0)
            return;
        // y is mapped proportionally onto the sections. With a bar top of 12, a height of 1200 and
        // 26 sections, y 612 gives 600 / 1200 * 26 = 13. Moves above or below the bar give values
        // outside the range, which the next line clamps to the first or last section.
        int section = (int) ((y - barRect.top) / barRect.height() * sections.length);
        section = Math.max(0, Math.min(sections.length - 1, section));
        currentSection = section;
        // The list jumps to the adapter's position for the section, and invalidate redraws the
        // preview with the new letter.
        listView.setSelection(sectionIndexer.getPositionForSection(section));
        listView.invalidate();
    }

    /**
     * ListView wraps its adapter when headers or footers are added, so one level of wrapping is
     * removed before checking for SectionIndexer. Any other adapter gives null and the bar stays
     * hidden.
     */
    private SectionIndexer getSectionIndexer() {
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof WrapperListAdapter)
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private Object[] getSections() {
        SectionIndexer sectionIndexer = getSectionIndexer();
        return sectionIndexer != null ? sectionIndexer.getSections() : null;
    }
}
