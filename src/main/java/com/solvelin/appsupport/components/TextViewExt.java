/*
 * An AppCompatTextView with the constructors for code and for inflation from layout XML; it adds
 * no behaviour of its own.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewExt extends AppCompatTextView {

    public TextViewExt(Context context) {
        super(context);
    }

    public TextViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
