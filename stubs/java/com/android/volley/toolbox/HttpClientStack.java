// Small replacement of the extended Volley fork the app was built on: HTTP through an Apache HttpClient.
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.error.AuthFailureError;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;

public class HttpClientStack implements HttpStack {
    private final HttpClient mClient;

    public HttpClientStack(HttpClient client) {
        mClient = client;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request, int timeoutMs) throws IOException, AuthFailureError {
        HttpUriRequest httpRequest;
        // Any method but POST goes out as GET in this stub, unlike Volley, which sends each
        // Request.Method as its own verb.
        if (request.getMethod() == Request.Method.POST) {
            HttpPost post = new HttpPost(request.getUrl());
            byte[] body = request.getBody();
            post.setEntity(new ByteArrayEntity(body == null ? new byte[0] : body));
            post.setHeader("Content-Type", request.getBodyContentType());
            httpRequest = post;
        } else {
            httpRequest = new HttpGet(request.getUrl());
        }
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            if (header.getValue() != null) {
                httpRequest.setHeader(header.getKey(), header.getValue());
            }
        }
        // Unlike Volley's HttpClientStack, which fixes the connect timeout at 5000 ms, this stub
        // gives both timeouts the policy's value.
        HttpConnectionParams.setConnectionTimeout(httpRequest.getParams(), timeoutMs);
        HttpConnectionParams.setSoTimeout(httpRequest.getParams(), timeoutMs);

        HttpResponse response = mClient.execute(httpRequest);
        int status = response.getStatusLine().getStatusCode();
        Header[] lines = response.getAllHeaders();
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < lines.length; i++) {
            // Canonical name case, as HurlStack gives it.
            lines[i] = new BasicHeader(HurlStack.canonicalName(lines[i].getName()), lines[i].getValue());
            headers.put(lines[i].getName(), lines[i].getValue());
        }
        HttpEntity entity = response.getEntity();
        InputStream in = entity == null ? null : entity.getContent();
        byte[] data;
        if (in == null) {
            data = new byte[0];
        } else if (status >= 200 && status <= 299) {
            try {
                data = request.handleResponseBody(in, entity.getContentLength());
            } finally {
                in.close();
            }
        } else {
            data = HurlStack.readAll(in);
        }
        return new NetworkResponse(status, data, headers, lines);
    }
}
