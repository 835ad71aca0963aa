/*
 * Loads a remote image made of two halves side by side and shows the right half when the view is
 * selected, the left half otherwise. setImageUrl shows a placeholder, cancels any display task
 * tied to this view, then loads the bitmap at twice the item size in width. The load callback
 * passes the bitmap to setAnimateImageBitmap only if its URI still equals mImageUrl, which crops
 * one half and fades it in. onDetachedFromWindow and reset both clear mImageUrl, so a load that
 * finishes afterwards no longer matches and is not shown.
 */
package com.caldevio.kada.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.caldevio.kada.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class HonorImageView extends RoundedImageView {

	/**
	 * Shared by every instance and built lazily on the first setImageUrl call: disk cache on,
	 * memory cache off, and 16-bit RGB_565 bitmaps.
	 */
	static DisplayImageOptions options = null;
    String mImageUrl;
    private boolean isGranted = false;
    protected int DEFAULT_ANIMATE_DURATION = 400;
    protected int mAnimateDuration = DEFAULT_ANIMATE_DURATION;
    
    public HonorImageView(Context context) {
        super(context);
    }

    public HonorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HonorImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageUrl(String url) {
        // A repeat of the current URL does nothing, and because TextUtils.equals treats two nulls
        // as equal, a null URL on a fresh view is also ignored.
        if (!TextUtils.equals(mImageUrl, url)) {
            mImageUrl = url;
            setImageResource(R.drawable.honor_default_image);
            if (options == null) {
                options = new DisplayImageOptions.Builder()
                        .cacheInMemory(false).cacheOnDisk(true)
                        .considerExifParams(true)
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .delayBeforeLoading(2)
                        .build();
            }
            ImageLoader.getInstance().cancelDisplayTask(this);
            // The source image holds two halves side by side, so it is loaded twice as wide
            ImageSize imageSize = new ImageSize(getContext().getResources()
                    .getDimensionPixelSize(R.dimen.metal_list_item_size) * 2,
            		getContext().getResources()
            		.getDimensionPixelSize(R.dimen.metal_list_item_size));
            ImageLoader.getInstance().loadImage(url, imageSize, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // With mImageUrl at "b", a late result for "a" is dropped, so a
                            // recycled view never shows the previous item's image.
                            if (TextUtils.equals(imageUri, mImageUrl)) {
                                setAnimateImageBitmap(loadedImage,true);
                            }
                        }

                    });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
    	ImageLoader.getInstance().cancelDisplayTask(this);
    	// Clearing the URL also makes the next setImageUrl with the same address reload, since the
    	// check in setImageUrl no longer matches.
    	mImageUrl = "";
        super.onDetachedFromWindow();
    }

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
	    super.onLayout(changed, left, top, right, bottom);
	}
	
	// Shows the right half of the image when selected, the left half otherwise
	@Override
	protected void setAnimateImageBitmap(Bitmap bitmap,boolean isAnimate) {
        Bitmap showBitmap;
        int offsetHeight = 0;
        if (this.isSelected()){
            // For a 200x100 bitmap, the selected case crops x=100..199 and the unselected case
            // x=0..99, each 100 wide and full height.
            showBitmap = Bitmap.createBitmap(bitmap,bitmap.getWidth()/2,offsetHeight,bitmap.getWidth()/2,bitmap.getHeight());
        }else{
            showBitmap = Bitmap.createBitmap(bitmap,0,offsetHeight,bitmap.getWidth()/2,bitmap.getHeight());
        }
        this.setImageBitmap(showBitmap);
        
        if (isAnimate){
	        // Fades from 70% to full opacity over mAnimateDuration, 400 ms unless a subclass
	        // changes it.
	        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "alpha", new float[] { 0.7f, 1.0f }).setDuration(mAnimateDuration);
	        objectAnimator.start();
        }
        
        this.postInvalidate();
    }
    
    
    @Override
    public void setSelected(boolean isSelected) {
        // Only forwards real state changes; the shown half is chosen when a bitmap is set, not
        // here.
        if (this.isSelected()!=isSelected){
            super.setSelected(isSelected);
        }
    }

    @Override
    public void reset(){
    	mImageUrl = "";
        ImageLoader.getInstance().cancelDisplayTask(this);
    }

}
