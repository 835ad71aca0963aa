package com.caldevio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;

import com.caldevio.KaDaApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap decoding with a size bound, and the avatar thumbnail step after cropping.
 */
public class BitmapUtils {

    /**
     * Decodes the image bytes, sampled down so the result is not much larger than maxW x maxH
     * (a bound of 0 or less means no bound on that side). Null when the bytes are no image.
     */
    public static Bitmap byteToBitmap(byte[] data, int maxW, int maxH) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxW, maxH);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the image at uri, turns it upright by its EXIF orientation, scales it to fit into
     * w x h and writes it as a JPEG file in the temp cache. Null when the image cannot be read or
     * written.
     */
    public static File compressAndRotateToBitmapThumbFile(Context ctx, Uri uri, int w, int h) {
        if (ctx == null || uri == null) {
            return null;
        }
        Bitmap bitmap = decodeUri(ctx, uri, w, h);
        if (bitmap == null) {
            return null;
        }
        int degree = readDegree(ctx, uri);
        float scale = Math.min(1f, Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight()));
        if (degree != 0 || scale < 1f) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(degree);
            Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (transformed != bitmap) {
                bitmap.recycle();
                bitmap = transformed;
            }
        }
        String dir = KaDaApplication.getTmpCachePath();
        if (dir == null || dir.length() == 0) {
            bitmap.recycle();
            return null;
        }
        File file = new File(dir, "thumb_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            bitmap.recycle();
            FileUtils.closeQuietly(out);
        }
    }

    /**
     * Decodes a drawable resource as RGB_565 to keep its memory small. A resource that is no
     * bitmap file (such as a shape) is drawn into a bitmap of its own size instead.
     */
    public static Bitmap readBitMap(Context ctx, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = ctx.getResources().openRawResource(resId);
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            bitmap = null;
        } finally {
            FileUtils.closeQuietly(in);
        }
        if (bitmap == null) {
            bitmap = drawableToBitmap(ctx.getResources().getDrawable(resId));
        }
        return bitmap;
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private static Bitmap decodeUri(Context ctx, Uri uri, int maxW, int maxH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = open(ctx, uri);
            BitmapFactory.decodeStream(in, null, options);
            FileUtils.closeQuietly(in);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxW, maxH);
            options.inJustDecodeBounds = false;
            in = open(ctx, uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    /**
     * The EXIF rotation of the picture at uri in degrees (0, 90, 180 or 270); 0 when unreadable.
     */
    public static int readDegree(Context ctx, Uri uri) {
        InputStream in = null;
        try {
            in = open(ctx, uri);
            ExifInterface exif = new ExifInterface(in);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    /**
     * The largest power of two that keeps both sides at or above the bound.
     */
    private static int sampleSize(int width, int height, int maxW, int maxH) {
        int sample = 1;
        if (width <= 0 || height <= 0 || (maxW <= 0 && maxH <= 0)) {
            return sample;
        }
        while ((maxW <= 0 || width / (sample * 2) >= maxW) && (maxH <= 0 || height / (sample * 2) >= maxH)) {
            sample *= 2;
        }
        return sample;
    }

    private static InputStream open(Context ctx, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return ctx.getContentResolver().openInputStream(uri);
    }
}
