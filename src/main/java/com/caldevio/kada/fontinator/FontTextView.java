package com.caldevio.kada.fontinator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn with the app's own font, loaded once from assets/fonts.
 */
public class FontTextView extends TextView {
    static final String FONT_PATH = "fonts/DejaVuSans-Bold.ttf";
    private static Typeface sTypeface;

    public FontTextView(Context context) {
        super(context);
        applyFont(this);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(this);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(this);
    }

    /** Sets the app font on a text view; a font that cannot be read leaves the default one. */
    static void applyFont(TextView view) {
        if (view.isInEditMode()) {
            return;
        }
        synchronized (FontTextView.class) {
            if (sTypeface == null) {
                try {
                    sTypeface = Typeface.createFromAsset(view.getContext().getAssets(), FONT_PATH);
                } catch (RuntimeException e) {
                    return;
                }
            }
        }
        view.setTypeface(sTypeface);
    }
}
