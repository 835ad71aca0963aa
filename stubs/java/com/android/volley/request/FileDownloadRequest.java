// Small replacement of the extended Volley fork the app was built on: downloads a URL into a file.
package com.android.volley.request;

import com.android.volley.Listener;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * GETs the URL into filePath, reporting onProgress(current, total) while the size is known, and
 * delivers filePath. The body goes to a ".tmp" file beside the target that replaces it only once
 * complete, so a present target is always a whole download.
 */
public class FileDownloadRequest extends Request<String> {
    private final String mFilePath;

    public FileDownloadRequest(String filePath, String url, Listener<String> listener) {
        super(Method.GET, url, listener);
        mFilePath = filePath;
    }

    @Override
    public byte[] handleResponseBody(InputStream in, long contentLength) throws IOException {
        File target = new File(mFilePath);
        File temp = new File(mFilePath + ".tmp");
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(temp);
        long current = 0;
        long lastPercent = -1;
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (isCanceled()) {
                    throw new IOException("download cancelled: " + getUrl());
                }
                out.write(buffer, 0, n);
                current += n;
                if (contentLength > 0) {
                    long percent = current * 100 / contentLength;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        postProgress(current, contentLength);
                    }
                }
            }
        } catch (IOException e) {
            out.close();
            temp.delete();
            throw e;
        }
        out.close();
        if (contentLength > 0 && current != contentLength) {
            temp.delete();
            throw new IOException("download incomplete: " + current + " of " + contentLength);
        }
        if (target.exists()) {
            target.delete();
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("cannot write " + mFilePath);
        }
        return new byte[0];
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(mFilePath, null);
    }
}
