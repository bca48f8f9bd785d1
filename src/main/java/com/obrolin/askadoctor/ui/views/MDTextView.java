/*
 * Text view with no behaviour beyond AppCompatTextView; both constructors forward their arguments
 * unchanged.
 */
package com.obrolin.askadoctor.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MDTextView extends AppCompatTextView {

    public MDTextView(Context context) {
        super(context);
    }

    public MDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
