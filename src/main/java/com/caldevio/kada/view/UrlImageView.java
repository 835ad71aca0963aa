/*
 * ImageView that shows a placeholder and then hands a URL to the Universal Image Loader singleton
 * to load into it. imageUrl holds the last URL, and a repeated call with an equal one returns
 * early. TextUtils.equals counts two nulls as equal. One setImageUrl variant passes a target size,
 * another skips loading for a null or empty URL, and the Volley variant only records the URL.
 * setAnimateImageBitmap sets a bitmap and can fade it in from 0.7 alpha.
 */
package com.caldevio.kada.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.caldevio.KaDaApplication;
import com.caldevio.kada.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * ImageView that loads a url and displays a default image until it is loaded.
 * Use UniversalImageLoader.
 */
public class UrlImageView extends ImageView {
    protected int DEFAULT_ANIMATE_DURATION = 400;
    protected int mAnimateDuration = DEFAULT_ANIMATE_DURATION;
    /**
     * Placeholder resource; 0 makes setDefaultImageOrNull clear the image instead.
     */
    int mDefaultImageId = R.drawable.books_two;
    private String imageUrl;
    private boolean isFadeIn = true;

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFadeIn(boolean isFadeIn) {
        this.isFadeIn = isFadeIn;
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Shows the placeholder first, then loads at the given size.
     */
    public void setImageUrl(String url, int width, int height) {
        if (!TextUtils.equals(imageUrl, url)) {
            this.imageUrl = url;

            ImageSize imageSize = new ImageSize(width, height);
            setDefaultImageOrNull();
            DisplayImageOptions options = KaDaApplication.Options.getListOptions();
            ImageAware imageAware = new ImageViewAware(this);
            // The view is wrapped in ImageViewAware so the sized overload can be used; both
            // listener arguments are null.
            ImageLoader.getInstance().displayImage(url, imageAware, options, imageSize, null, null);
        }
    }

    protected void setDefaultImageOrNull() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    public void setImageUrl(String url) {
        if (!TextUtils.equals(imageUrl, url)) {
            this.imageUrl = url;
            setDefaultImageOrNull();

            // A null or empty URL leaves the placeholder showing.
            if (url != null && url.length() > 0) {
                DisplayImageOptions options = KaDaApplication.Options.getListOptions();
                ImageLoader.getInstance().displayImage(url, this, options);
            }
        }
    }

    /**
     * Only stores the url; the given image loader is not used.
     */
    public void setImageUrl(String url, com.android.volley.toolbox.ImageLoader imageLoader) {
        // Because the URL is stored, a later setImageUrl(String) with the same URL returns early
        // without loading.
        this.imageUrl = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    protected void setAnimateImageBitmap(Bitmap bitmap, boolean fadeIn) {
        this.setImageBitmap(bitmap);

        if (fadeIn) {
            // Fade-in the loaded image if applicable.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 0.7f, 1.0f);
            // Fades from 0.7 to full opacity over mAnimateDuration, 400 ms by default.
            animator.setDuration(mAnimateDuration);
            animator.start();
        }
    }
}
