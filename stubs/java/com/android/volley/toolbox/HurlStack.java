// Small replacement of the extended Volley fork the app was built on: HTTP through HttpURLConnection.
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.error.AuthFailureError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class HurlStack implements HttpStack {

    @Override
    public NetworkResponse performRequest(Request<?> request, int timeoutMs) throws IOException, AuthFailureError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Any method but POST is sent as GET in this stub, unlike Volley's HurlStack, which
            // sets the verb that each Request.Method names.
            if (request.getMethod() == Request.Method.POST) {
                connection.setRequestMethod("POST");
                byte[] body = request.getBody();
                if (body == null) {
                    body = new byte[0];
                }
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            } else {
                connection.setRequestMethod("GET");
            }
            int status = connection.getResponseCode();
            if (status == -1) {
                throw new IOException("No valid HTTP response: " + request.getUrl());
            }
            // Header lines by index keep their order and every repeated Set-Cookie; names are
            // given in canonical case (set-cookie -> Set-Cookie), as header names are
            // case-insensitive while callers match them as text.
            List<Header> lines = new ArrayList<Header>();
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; ; i++) {
                String value = connection.getHeaderField(i);
                String name = connection.getHeaderFieldKey(i);
                if (value == null && name == null) {
                    break;
                }
                if (name != null && value != null) {
                    name = canonicalName(name);
                    lines.add(new BasicHeader(name, value));
                    headers.put(name, value);
                }
            }
            boolean ok = status >= 200 && status <= 299;
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            byte[] data;
            if (in == null) {
                data = new byte[0];
            } else if (ok) {
                data = request.handleResponseBody(in, connection.getContentLengthLong());
            } else {
                data = readAll(in);
            }
            return new NetworkResponse(status, data, headers, lines.toArray(new Header[lines.size()]));
        } finally {
            connection.disconnect();
        }
    }

    /** "content-TYPE" -> "Content-Type". */
    static String canonicalName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = true;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            sb.append(upper ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
            upper = ch == '-';
        }
        return sb.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
