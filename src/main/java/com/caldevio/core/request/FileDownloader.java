/*
 * Downloads a URL to a file path through Volley's file download request, with one retry and a long
 * timeout.
 */
package com.caldevio.core.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Listener;
import com.android.volley.request.FileDownloadRequest;

public class FileDownloader extends FileDownloadRequest{
    public FileDownloader(String url, String filePath, Listener<String> listener) {
        // The parent takes the file path first and the URL second, which is the reverse of this
        // constructor's order.
        super(filePath, url, listener);
        // 超时 120 分钟
        setRetryPolicy(new DefaultRetryPolicy(120 * 60 * 1000, 1, 1));
    }
}
