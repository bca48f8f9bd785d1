package com.obrolin.askadoctor.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.obrolin.askadoctor.utils.IndexScroller;

/**
 * ListView with an alphabet index bar on its right edge (see IndexScroller). The bar replaces the
 * platform fast scroller: setFastScrollEnabled(true) turns the bar on. The adapter must implement
 * SectionIndexer for the bar to show.
 */
public class IndexableListView extends ListView {

    private IndexScroller indexScroller;
    private IndexScroller.OnIndexTouchListener onIndexTouchListener;
    private boolean indexHidden;

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Turns the index bar on or off instead of the platform fast scroller. Also called by the
     * ListView constructor, before this class's fields are set.
     */
    @Override
    public void setFastScrollEnabled(boolean enabled) {
        if (enabled) {
            if (indexScroller == null) {
                indexScroller = new IndexScroller(getContext(), this);
                indexScroller.setOnIndexTouchListener(onIndexTouchListener);
            }
        } else {
            indexScroller = null;
        }
        invalidate();
    }

    public void setIndexTouchListener(IndexScroller.OnIndexTouchListener onIndexTouchListener) {
        this.onIndexTouchListener = onIndexTouchListener;
        if (indexScroller != null)
            indexScroller.setOnIndexTouchListener(onIndexTouchListener);
    }

    /**
     * Hides the bar, for example while the list is filtered by a search.
     */
    public void hideIndex(boolean hide) {
        indexHidden = hide;
        invalidate();
    }

    private boolean isIndexShown() {
        return indexScroller != null && !indexHidden;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (isIndexShown())
            indexScroller.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isIndexShown() && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && indexScroller.contains(ev.getX(), ev.getY()))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isIndexShown() && indexScroller.onTouchEvent(ev))
            return true;
        return super.onTouchEvent(ev);
    }
}
