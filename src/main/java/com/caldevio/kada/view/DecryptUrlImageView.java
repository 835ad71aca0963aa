package com.caldevio.kada.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.caldevio.KaDaApplication;
import com.caldevio.kada.image.DecryptImageLoader;
import com.caldevio.utils.BitmapUtils;
import com.caldevio.utils.ScreenUtil;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the
 * associated request.
 */
public class DecryptUrlImageView extends ImageView {

	private static final ColorDrawable transparentDrawable = new ColorDrawable(android.R.color.transparent);

	/**
	 * The URL of the network image to load
	 */
	protected String mUrl;

	/**
	 * Resource ID of the image to be used as a placeholder until the network image is loaded.
	 */
	int mDefaultImageId;

	/**
	 * Resource ID of the image to be used if the network response fails.
	 */
	int mErrorImageId;

	/**
	 * Local copy of the ImageLoader.
	 */
	protected DecryptImageLoader mImageLoader;

	int bookId = 0;

	/**
	 * Current ImageContainer. (either in-flight or finished)
	 */
	protected DecryptImageLoader.ImageContainer mImageContainer;

	/** Whether the image should be faded in. */
	private boolean mFadeInImage = true;

    /**
     * The desired image height in pixels.
     */
    private int mImageHeight = 0;

    /**
     * The desired image width in pixels.
     */
    private int mImageWidth = 0;

	public static final int HALF_FADE_IN_TIME = 400;

	/**
	 * True between an error callback and the next successful response for this view.
	 */
	boolean loadFailed = false;

	public DecryptUrlImageView(Context context) {
		this(context, null);
	}

	public DecryptUrlImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DecryptUrlImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets URL of the image that should be loaded into this view. Note that calling this will
	 * immediately either set the cached image (if available) or the default image specified by
	 * {@link #setDefaultImageResId(int)} on the view.
	 *
	 * NOTE: If applicable, {@link #setDefaultImageResId(int)} should be called prior to
	 * calling this function.
	 *
	 * @param url The URL that should be loaded into this ImageView.
	 * @param imageLoader ImageLoader that will be used to make the request.
	 */
	public void setImageUrl(String url, DecryptImageLoader imageLoader) {
		// If the URL matches the live container and the last load did not fail, this is a no-op.
		mUrl = url;
		mImageLoader = imageLoader;
		// The URL has potentially changed. See if we need to load it.
		loadImageIfNecessary(false);
	}

	public void setResetImageUrl(String url, DecryptImageLoader imageLoader) {

		// Dropping the container first defeats the same-URL early return, so even an unchanged URL
		// is fetched again. The current image stays until the response arrives.
		if(mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}


		mUrl = url;
		mImageLoader = imageLoader;
		// The URL has potentially changed. See if we need to load it.
		loadImageIfNecessary(false);
	}

	public void setBookId(int bookId)
	{
		this.bookId = bookId;
	}
	/**
	 * Sets the default image resource ID to be used for this view until the attempt to load it completes.
	 */
	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	protected int getDefaultImageResId()
	{
		return mDefaultImageId;
	}

	/**
	 * Sets the error image resource ID to be used for this view in the event that the image requested fails to load.
	 */
	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}

	protected int getErrorImageResId()
	{
		return mErrorImageId;
	}

    /**
     * Sets the desired image size for this ImageView.
     *
     * @param imageWidth The desired image width.
     * @param imageHeight The desired image height.
     */
    public void setImageSize(int imageWidth, int imageHeight) {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    protected int getImageHeight()
    {
        return mImageHeight;
    }

    protected int getImageWidth()
    {
        return mImageWidth;
    }

	/**
	 * Sets whether the image should fade in.
	 */
	public void setFadeInImage(boolean fadeInImage) {
		mFadeInImage = fadeInImage;
	}

	protected boolean getFadeInImage()
	{
		return mFadeInImage;
	}


    private Listener<Bitmap> mListener;

    public void setImageListener(Listener<Bitmap> listener){
        mListener = listener;
    }

    public Listener<Bitmap> getImageListener(){
        return mListener;
    }

	/**
	 * Loads the image for the view if it isn't already loaded.
	 * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
	 */
	void loadImageIfNecessary(final boolean isInLayoutPass) { 
		int width = getWidth();
		int height = getHeight();
		getScaleType();

		boolean wrapWidth = false, wrapHeight = false;
		if (getLayoutParams() != null) {
			wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
			wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		// if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
		// view, hold off on loading the image.
		boolean isFullyWrapContent = wrapWidth && wrapHeight;
		// Until the first layout gives the view a size, loading is deferred; onLayout calls back
		// in here once bounds are known. Only a view that wraps content on both axes loads at zero
		// size.
		if (width == 0 && height == 0 && !isFullyWrapContent) {
			return;
		}

		// if the URL to be loaded in this view is empty, cancel any old requests and clear the
		// currently loaded image.
		if (TextUtils.isEmpty(mUrl)) {
			if (mImageContainer != null) {
				mImageContainer.cancelRequest();
				mImageContainer = null;
			}

			// An empty or null URL shows the default image, or clears the view if no default is
			// set.
			setDefaultImageOrNull();
			return;
		}

		// if there was an old request in this view, check if it needs to be canceled.
		if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
			// When the last load failed, the same-URL return is skipped, so the same URL is
			// requested again instead of keeping the failed container.
			if (mImageContainer.getRequestUrl().equals(mUrl) && !loadFailed) {
				// if the request is from the same URL, return.
				return;
			} else if (!mImageContainer.getRequestUrl().equals(mUrl)) {
				// if there is a pre-existing request, cancel it if it's fetching a different URL.
				mImageContainer.cancelRequest();
				// The default image, or an empty view, is shown until the new URL's response
				// arrives.
				setDefaultImageOrNull();
			}
		}

		if(mImageLoader == null){
			return;
		}

		// The pre-existing content of this view didn't match the current URL. Load the new image
		// from the network.
		loadFailed = false;
		DecryptImageLoader.ImageContainer newContainer = mImageLoader.get(mUrl,
				new DecryptImageLoader.ImageListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						if (mErrorImageId != 0) {
							setImageResource(mErrorImageId);
						}

						// On failure the listener receives a null bitmap, so listeners must handle
						// null.
						if (mListener !=null) {
							mListener.onResponse(null);
						}
						// Set after the error image is shown, so the next call or layout pass
						// retries this URL rather than returning early.
						loadFailed = true;
					}

                    @Override
                    public void onProgress(long totalSize, long progress) {
                        if (mListener !=null) {
                            mListener.onProgress(totalSize , progress);
                            // Float division, so a progress of 0 logs Infinity or NaN instead of
                            // throwing.
                            Log.d("progresssa1", "progress = "+ totalSize + "   "
                                    + progress + "     " +(float)totalSize/progress);
                        }
                    }

					@Override
					public void onResponse(final DecryptImageLoader.ImageContainer response, boolean isImmediate) {

						// Clearing the flag lets later calls with the same URL keep the finished
						// container.
						loadFailed = false;

						// If this was an immediate response that was delivered inside of a layout
						// pass do not set the image immediately as it will trigger a requestLayout
						// inside of a layout. Instead, defer setting the image by posting back to
						// the main thread.
                        if (isImmediate && isInLayoutPass) {

							// The posted call passes isImmediate as false, so it skips this branch
							// and sets the image outside the layout pass.
							post(new Runnable() {
								@Override
								public void run() {
									onResponse(response, false);
								}
							});

						} else if (mImageContainer !=null && mImageContainer.getRequestUrl().equals(mUrl) && !TextUtils.isEmpty(mUrl)){

                            // With no image data, the default image is shown if one is set.
                            // Otherwise the current drawable stays.
                            if(response.getImageData() != null){
                                setAnimateImageBitmap(response.getImageData(), mFadeInImage);
							} else if (mDefaultImageId != 0) {
								setImageResource(mDefaultImageId);
							}
						} else if(!TextUtils.isEmpty(mUrl)){

                            // Also taken when mImageContainer is null or holds another URL. The
                            // image is shown anyway as long as mUrl is not empty.
                            if(response.getImageData() != null){
                                setAnimateImageBitmap(response.getImageData(), mFadeInImage);//图片解密完成后在imageview上显示图片

                            } else if (mDefaultImageId != 0) {
                                setImageResource(mDefaultImageId);
                            }



                        }
					}
				}, 0, 0);

		// update the ImageContainer to be the new bitmap container.
		mImageContainer = newContainer;
	}

    protected void setAnimateImageBitmap(final byte[] imageData, boolean mFadeInImage) {
        // Decode at most two thirds of the screen size.
        int width = ScreenUtil.getScreenWidth(KaDaApplication.getInstance())* 2 / 3;
        int height = ScreenUtil.getScreenHeight(KaDaApplication.getInstance()) * 2 / 3;


        Bitmap newBitmap = null;
        // Integer math truncates: a 1080x1920 screen gives a 720x1280 decode bound.
        newBitmap = BitmapUtils.byteToBitmap(imageData, width, height);

        // With a listener set, the bitmap goes only to the listener and this view is not updated.
        // The listener must display it itself.
        if(mListener != null){


            Log.d("playback_image: ","mlistener !=null");
            mListener.onResponse(newBitmap);


        }else{
            Log.d("playback_image: ","mlistener ==null");
            setAnimateImageBitmap(newBitmap,mFadeInImage);
        }

    }


    @SuppressLint("NewApi")
    protected void setAnimateImageBitmap(final Bitmap newBitmap, boolean mFadeInImage) {
		setImageBitmap(newBitmap);
	}
	
	/**
	 * Shows the default image, or clears the image if no default is set.
	 */
	protected void setDefaultImageOrNull() {
		if (mDefaultImageId != 0) {
			setImageResource(mDefaultImageId);
		} else {
			setImageBitmap(null);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Without a loader there is nothing to fetch, so layout passes skip the load check.
		if(mImageLoader != null){
			loadImageIfNecessary(true);
		}
	}

	@Override
	protected void onDetachedFromWindow() {

		if (mImageContainer != null) {
			// If the view was bound to an image request, cancel it and clear
			// out the image from the view.
			mImageContainer.cancelRequest();
			// The container is set to null next, so the first layout after reattaching requests
			// the image again.
			setImageBitmap(null);
			// also clear out the container so we can reload the image if necessary.
			mImageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}
}
