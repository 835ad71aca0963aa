// Plain stand-in for the japng library: shows an APNG (a valid PNG) as its first frame.
package net.ellerton.japng.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import net.ellerton.japng.error.PngException;

import java.io.InputStream;

public class PngAndroid {

    private static final int FRAME_DURATION_MS = 100;

    /**
     * Decodes the PNG's default image into a one-frame, one-shot {@link AnimationDrawable}, so
     * callers that start the animation show the image and nothing keeps redrawing.
     */
    public static Drawable readDrawable(Context context, InputStream is) throws PngException {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (RuntimeException e) {
            throw new PngException("cannot decode PNG", e);
        }
        if (bitmap == null) {
            throw new PngException("cannot decode PNG");
        }
        AnimationDrawable drawable = new AnimationDrawable();
        drawable.addFrame(new BitmapDrawable(context.getResources(), bitmap), FRAME_DURATION_MS);
        drawable.setOneShot(true);
        return drawable;
    }
}
