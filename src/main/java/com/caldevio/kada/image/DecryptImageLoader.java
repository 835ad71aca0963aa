package com.caldevio.kada.image;

import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.android.volley.Listener;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.caldevio.core.service.BookService;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads one book's page images for DecryptUrlImageView, in the shape of Volley's ImageLoader. A
 * page that the offline download stored (book cache folder, file named by the MD5 generator of its
 * URL, as DownloadBookTask writes it) is read from disk; otherwise it is fetched through the
 * RequestQueue. Book files are encoded like the book audio, so the bytes are decoded by the rule of
 * PlaybackService.DecryptThread before they are handed over: the last 32 bytes are dropped, and
 * with mask = bookId % 100 (0 counts as 1) 0 stays 0, -mask becomes mask and every other byte gets
 * mask added. The listener receives the decoded image file bytes (getImageData()).
 */
public class DecryptImageLoader {

    private static final ExecutorService sDiskExecutor = Executors.newSingleThreadExecutor();

    private final RequestQueue mRequestQueue;
    private final int mBookId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Md5FileNameGenerator mFileNameGenerator = new Md5FileNameGenerator();
    /** Decoded pages, bounded by bytes, so turning back a page needs no new load. */
    private final LruCache<String, byte[]> mCache = new LruCache<String, byte[]>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };

    public DecryptImageLoader(RequestQueue requestQueue, int bookId) {
        mRequestQueue = requestQueue;
        mBookId = bookId;
    }

    public interface ImageListener {
        void onErrorResponse(VolleyError error);

        void onProgress(long totalSize, long progress);

        /**
         * isImmediate is true when the data came from memory during the get() call itself.
         */
        void onResponse(ImageContainer response, boolean isImmediate);
    }

    public class ImageContainer {
        private final String mRequestUrl;
        private ImageListener mListener;
        private byte[] mImageData;
        private Request<byte[]> mRequest;
        private volatile boolean mCancelled;

        ImageContainer(String requestUrl, ImageListener listener, byte[] imageData) {
            mRequestUrl = requestUrl;
            mListener = listener;
            mImageData = imageData;
        }

        public String getRequestUrl() {
            return mRequestUrl;
        }

        public byte[] getImageData() {
            return mImageData;
        }

        /**
         * Stops the load; the listener hears nothing more.
         */
        public void cancelRequest() {
            mCancelled = true;
            mListener = null;
            if (mRequest != null) {
                mRequest.cancel();
                mRequest = null;
            }
        }

        void deliver(final byte[] data) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mCancelled && mListener != null) {
                        mImageData = data;
                        mListener.onResponse(ImageContainer.this, false);
                    }
                }
            });
        }

        void deliverError(final VolleyError error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mCancelled && mListener != null) {
                        mListener.onErrorResponse(error);
                    }
                }
            });
        }
    }

    /**
     * Starts loading url. maxWidth and maxHeight are accepted for the ImageLoader shape; the view
     * scales when it decodes the bytes.
     */
    public ImageContainer get(final String requestUrl, ImageListener imageListener, int maxWidth, int maxHeight) {
        byte[] cached = mCache.get(requestUrl);
        if (cached != null) {
            ImageContainer container = new ImageContainer(requestUrl, imageListener, cached);
            imageListener.onResponse(container, true);
            return container;
        }
        final ImageContainer container = new ImageContainer(requestUrl, imageListener, null);
        final File localFile = localFile(requestUrl);
        if (localFile != null && localFile.exists()) {
            sDiskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (container.mCancelled) {
                        return;
                    }
                    try {
                        byte[] data = decode(readFile(localFile), mBookId);
                        mCache.put(requestUrl, data);
                        container.deliver(data);
                    } catch (IOException e) {
                        container.deliverError(new VolleyError(e.getMessage()));
                    }
                }
            });
            return container;
        }
        if (mRequestQueue == null) {
            container.deliverError(new VolleyError("no request queue"));
            return container;
        }
        final ImageListener listener = imageListener;
        Request<byte[]> request = new DecryptRequest(requestUrl, new Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                if (container.mCancelled) {
                    return;
                }
                mCache.put(requestUrl, response);
                container.mImageData = response;
                if (container.mListener != null) {
                    container.mListener.onResponse(container, false);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!container.mCancelled && container.mListener != null) {
                    container.mListener.onErrorResponse(error);
                }
            }

            @Override
            public void onProgress(long current, long total) {
                if (!container.mCancelled && listener != null) {
                    listener.onProgress(total, current);
                }
            }
        });
        container.mRequest = request;
        mRequestQueue.add(request);
        return container;
    }

    private File localFile(String url) {
        String dir = BookService.getBookCachePath(mBookId);
        if (dir == null || dir.length() == 0) {
            return null;
        }
        return new File(dir, mFileNameGenerator.generate(url));
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Undoes the book data encoding (see the class comment).
     */
    static byte[] decode(byte[] encoded, int bookId) throws IOException {
        if (encoded == null || encoded.length <= MediaServer2.TRAILER_LENGTH) {
            throw new IOException("book image too short");
        }
        byte[] data = Arrays.copyOf(encoded, encoded.length - MediaServer2.TRAILER_LENGTH);
        MediaServer2.decode(data, 0, data.length, bookId);
        return data;
    }

    /**
     * Fetches an encoded page and decodes it on the network thread.
     */
    class DecryptRequest extends Request<byte[]> {

        DecryptRequest(String url, Listener<byte[]> listener) {
            super(Request.Method.GET, url, listener);
            setShouldCache(false);
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            try {
                return Response.success(decode(response.data, mBookId), null);
            } catch (IOException e) {
                return Response.error(new VolleyError(e.getMessage()));
            }
        }
    }
}
