package com.dravalia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button type of the ongoing run's lock and unlock controls.
 */
public class FontAwesomeButton extends Button {

    public FontAwesomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
