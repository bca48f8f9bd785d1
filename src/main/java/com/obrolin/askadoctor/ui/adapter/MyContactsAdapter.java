package com.obrolin.askadoctor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

/**
 * Phone contacts list. Besides the plain column binding it gives the alphabet sections of the
 * first "from" column (the contact name; the cursor must be sorted by it) to the list's index bar.
 */
public class MyContactsAdapter extends SimpleCursorAdapter implements SectionIndexer {

    private static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private AlphabetIndexer alphabetIndexer;

    public MyContactsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        if (c != null)
            alphabetIndexer = new AlphabetIndexer(c, mFrom[0], ALPHABET);
    }

    /**
     * Also used by changeCursor, so filtered cursors are indexed too.
     */
    @Override
    public Cursor swapCursor(Cursor c) {
        Cursor oldCursor = super.swapCursor(c);
        if (alphabetIndexer == null) {
            if (c != null)
                alphabetIndexer = new AlphabetIndexer(c, mFrom[0], ALPHABET);
        } else {
            alphabetIndexer.setCursor(c);
        }
        return oldCursor;
    }

    @Override
    public Object[] getSections() {
        return alphabetIndexer != null ? alphabetIndexer.getSections() : new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return alphabetIndexer != null ? alphabetIndexer.getPositionForSection(sectionIndex) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return alphabetIndexer != null ? alphabetIndexer.getSectionForPosition(position) : 0;
    }
}
