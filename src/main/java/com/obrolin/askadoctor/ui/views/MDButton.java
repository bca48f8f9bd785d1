/*
 * Button with no behaviour beyond AppCompatButton; both constructors forward directly so layouts
 * can declare it.
 */
package com.obrolin.askadoctor.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class MDButton extends AppCompatButton {

    public MDButton(Context context) {
        super(context);
    }

    public MDButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
