/*
 * Radio button with no behaviour of its own: both constructors simply forward to
 * AppCompatRadioButton, the class it extends.
 */
package com.obrolin.askadoctor.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

public class CustomRadioButton extends AppCompatRadioButton {

    public CustomRadioButton(Context context) {
        super(context);
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
