/*
 * A TextView with no behavior of its own. Its three constructors pass their arguments straight to
 * TextView.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FormLabelTextView extends TextView {
    public FormLabelTextView(Context context) {
        super(context);
    }

    public FormLabelTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormLabelTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
