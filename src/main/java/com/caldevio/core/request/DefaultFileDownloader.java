/*
 * Adapts a file download to the app's `ApiCallback`. It forwards the finished result, the error
 * message and the progress as a whole percentage, and does nothing when the callback is null.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.caldevio.core.service.ApiCallback;

public class DefaultFileDownloader extends FileDownloader{

    public DefaultFileDownloader(final String url, String filePath, final ApiCallback<String> callback) {
        // The listener captures `url` so that each progress update can name the download it
        // belongs to.
        super(url, filePath, new Listener<String> (){

            @Override
            public void onResponse(String response) {
                if(callback!=null){
                    callback.onDataReceived(response);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(callback!=null){
                    callback.onException(volleyError.getMessage());
                }
            }

            @Override
            public void onProgress(long current,long total){
                if(callback!=null){
                    // Integer percentage: for example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                    // `total` must be non-zero.
                    callback.onProgress(url, (int) (current*100/total));
                }
            }
        });
    }
}
