package com.prilaria.android.baseapp.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text colour comes from the settings' colour values.
 */
public class TextColorTextView extends TextView {

    public TextColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextColorForDrawing(int color) {
        setTextColor(color);
    }
}
