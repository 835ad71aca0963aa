/*
 * Gives an EditText the same typeface as FontTextView. Each constructor calls the shared applyFont
 * after the superclass has run, so every inflation path reuses the one cached font and skips it in
 * layout previews.
 */
package com.caldevio.kada.fontinator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText drawn with the app's own font (the one FontTextView uses).
 */
public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
        FontTextView.applyFont(this);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontTextView.applyFont(this);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontTextView.applyFont(this);
    }
}
