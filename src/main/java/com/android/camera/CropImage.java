/*
 * Lets the user cut a square out of a picture and returns it to the caller. onCreate reads the
 * source and target Uris from the intent, decodes the picture through loadBitmap and hands it to
 * CropImageView. The save button's onSaveClicked asks the view for the crop rectangle, cuts and
 * shrinks that square from mBitmap, and writes it with saveBitmap. The activity owns mBitmap until
 * onDestroy recycles it, so the crop rectangle is always in its pixels.
 */
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.caldevio.kada.R;
import com.caldevio.utils.BitmapUtils;
import com.caldevio.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen: shows the picture given as the intent data, upright, with a circle frame, and
 * on "save" writes the square around the circle as a JPEG to the Uri in the MediaStore.EXTRA_OUTPUT
 * extra (the source itself when there is none), then finishes with RESULT_OK. "Discard" and back
 * finish with RESULT_CANCELED.
 */
public class CropImage extends Activity {

    /** Longest side of the picture kept in memory for cropping. */
    private static final int MAX_SIDE = 1280;
    /** Longest side of the written square. */
    private static final int MAX_OUTPUT = 800;

    private CropImageView mImageView;
    /**
     * Decoded, upright picture. The crop rectangle from the view is measured in its pixels, and
     * only onDestroy recycles it.
     */
    private Bitmap mBitmap;
    /**
     * Where the JPEG is written. It falls back to the source Uri, so without EXTRA_OUTPUT the
     * picture is overwritten.
     */
    private Uri mSaveUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropimage);
        mImageView = (CropImageView) findViewById(R.id.image);

        Intent intent = getIntent();
        Uri source = intent.getData();
        mSaveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (mSaveUri == null) {
            mSaveUri = source;
        }
        // A missing data Uri skips decoding and takes the failure path below.
        mBitmap = source != null ? loadBitmap(source) : null;
        // Failure ends here, before any button listener exists, so the later code never sees a
        // null mBitmap.
        if (mBitmap == null) {
            Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The view may not be measured yet, so it can defer building the frame until its first
        // layout.
        mImageView.setCropBitmap(mBitmap);

        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
    }

    private void onSaveClicked() {
        Rect r = mImageView.getCropRect();
        if (r == null || mBitmap == null) {
            return;
        }
        // The frame keeps a 1:1 ratio; rounding can still differ by a pixel, so the smaller side
        // is taken.
        int side = Math.min(r.width(), r.height());
        if (side <= 0) {
            return;
        }
        // Only large squares shrink. For example, side 1000 gives scale 0.8 and an 800x800 output,
        // while side 600 gives scale 1 and is kept as is.
        float scale = side > MAX_OUTPUT ? (float) MAX_OUTPUT / side : 1f;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Filtering smooths the downscale. The square starts at the frame's top-left in image
        // pixels.
        Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, side, side, matrix, true);
        boolean saved = saveBitmap(cropped, mSaveUri);
        // Bitmap.createBitmap can return the source itself when nothing changes, and mBitmap must
        // stay alive for the view and for onDestroy.
        if (cropped != mBitmap) {
            cropped.recycle();
        }
        if (saved) {
            Intent data = new Intent();
            // The result carries the Uri actually written, which may be the source.
            data.setData(mSaveUri);
            setResult(RESULT_OK, data);
        } else {
            Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBitmap != null) {
            // Detaches the bitmap from the view before recycling, so the view is not left holding
            // recycled pixels.
            mImageView.setImageBitmap(null);
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * File Uris are written directly, creating missing parent folders. Other Uris go through the
     * ContentResolver. The method returns false on a null stream or an IOException, and the stream
     * is closed in every case.
     */
    private boolean saveBitmap(Bitmap bitmap, Uri uri) {
        OutputStream out = null;
        try {
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                out = new FileOutputStream(file);
            } else {
                out = getContentResolver().openOutputStream(uri);
            }
            if (out == null) {
                return false;
            }
            // JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /**
     * Decodes the picture sampled down to about MAX_SIDE and turns it upright by its EXIF
     * orientation.
     */
    private Bitmap loadBitmap(Uri uri) {
        // One variable serves both opens, so the finally block closes whichever stream is still
        // open after an exception.
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            in = open(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sample = 1;
            // The sample doubles while halving again still leaves the longest side at or above
            // MAX_SIDE. For example, 4000 px: 4000/2=2000 ≥ 1280 gives 2, then 4000/4=1000 stops,
            // so the decoded side is 2000. For 1280 px the sample stays 1.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            in = open(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }
            int degree = BitmapUtils.readDegree(this, uri);
            if (degree != 0) {
                Matrix m = new Matrix();
                m.postRotate(degree);
                // Rotating by the EXIF angle swaps width and height for 90 or 270.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            }
            return bitmap;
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
     * Used twice per load, once per decode pass.
     */
    private InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return getContentResolver().openInputStream(uri);
    }
}
