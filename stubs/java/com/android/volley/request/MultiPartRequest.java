// Small replacement of the extended Volley fork the app was built on: a multipart/form-data request.
package com.android.volley.request;

import com.android.volley.Listener;
import com.android.volley.Request;
import com.android.volley.error.AuthFailureError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends getParams() as form fields and every added file as a file part.
 */
public abstract class MultiPartRequest<T> extends Request<T> {
    private static final String CRLF = "\r\n";

    private final String mBoundary = "----VolleyBoundary" + System.currentTimeMillis();
    private final List<String[]> mFileParts = new ArrayList<String[]>();

    public MultiPartRequest(int method, String url, Listener<T> listener) {
        super(method, url, listener);
    }

    /** Adds the file at filePath as part {@code name} with the given content type. */
    public void addFileUploadMultiPart(String name, String contentType, String filePath) {
        mFileParts.add(new String[]{name, contentType, filePath});
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    write(out, "--" + mBoundary + CRLF
                            + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + CRLF
                            + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
                            + (e.getValue() == null ? "" : e.getValue()) + CRLF);
                }
            }
            for (String[] part : mFileParts) {
                File file = new File(part[2]);
                write(out, "--" + mBoundary + CRLF
                        + "Content-Disposition: form-data; name=\"" + part[0] + "\"; filename=\"" + file.getName() + "\"" + CRLF
                        + "Content-Type: " + part[1] + CRLF + CRLF);
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                write(out, CRLF);
            }
            write(out, "--" + mBoundary + "--" + CRLF);
        } catch (IOException e) {
            throw new AuthFailureError("cannot read upload: " + e.getMessage());
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }
}
