/*
 * Text input field with no behaviour of its own beyond TextInputEditText; both constructors
 * forward their arguments unchanged.
 */
package com.obrolin.askadoctor.ui.views;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

public class CustomTextInputEditText extends TextInputEditText {

    public CustomTextInputEditText(Context context) {
        super(context);
    }

    public CustomTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
