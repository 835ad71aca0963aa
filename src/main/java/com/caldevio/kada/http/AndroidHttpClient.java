/*
 * Carries Apache HttpClient calls over to HttpURLConnection. All the plain execute overloads lead
 * into execute(target, request, context). That method resolves the URL, opens and records a
 * connection, copies the method, timeouts, headers and any body, then wraps the status, the
 * headers and the response stream in a BasicHttpResponse. The handler overloads pass that response
 * to a ResponseHandler. The connections list is the only mutable shared state; it is guarded by
 * its own lock and emptied by close().
 */
package com.caldevio.kada.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * The app's copy of the platform AndroidHttpClient (removed from the platform): an HttpClient
 * that sends every request with the given User-Agent and 60 s timeouts, here over
 * HttpURLConnection. A response body stays readable until {@link #close()}, which drops every
 * connection this client opened.
 */
public final class AndroidHttpClient implements HttpClient {
    /**
     * Default connect and read timeout of 60,000 ms, used when the request's params give 0 or
     * less.
     */
    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final String userAgent;
    /**
     * Returned only by getParams; execute reads its timeouts from each request's own params
     * instead.
     */
    private final HttpParams params = new BasicHttpParams();
    /**
     * Each connection execute opens stays listed until close(), so the list grows by one per
     * request.
     */
    private final List<HttpURLConnection> connections = new ArrayList<HttpURLConnection>();

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    /** Releases every connection opened by this client. */
    public void close() {
        // Disconnect and clear happen under the same lock, so a concurrent execute is either
        // listed before the loop and disconnected, or added after and kept.
        synchronized (connections) {
            for (HttpURLConnection c : connections) {
                c.disconnect();
            }
            connections.clear();
        }
    }

    @Override
    public HttpParams getParams() {
        return params;
    }

    /** No pooled connections: each request opens its own HttpURLConnection. */
    @Override
    public ClientConnectionManager getConnectionManager() {
        return null;
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // The cast selects the three-argument HttpHost overload; with a null target, the request
        // URI must be absolute.
        return execute(null, request, (HttpContext) null);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return execute(null, request, context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        return execute(target, request, (HttpContext) null);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        URL url;
        // An absolute request URI wins. Otherwise the target's scheme, host and port are joined to
        // the request line's path, and with neither the call fails before any connection is
        // opened.
        if (request instanceof HttpUriRequest && ((HttpUriRequest) request).getURI().isAbsolute()) {
            url = ((HttpUriRequest) request).getURI().toURL();
        } else if (target != null) {
            url = URI.create(target.toURI() + request.getRequestLine().getUri()).toURL();
        } else {
            throw new ClientProtocolException("No target host: " + request.getRequestLine().getUri());
        }
        // openConnection does not contact the server yet; the request goes out when the body
        // stream or the response code is first requested.
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Recorded before any network I/O so that close() can disconnect it even while this call
        // is still blocked.
        synchronized (connections) {
            connections.add(c);
        }
        int connectTimeout = HttpConnectionParams.getConnectionTimeout(request.getParams());
        int soTimeout = HttpConnectionParams.getSoTimeout(request.getParams());
        // HttpConnectionParams returns 0 for a timeout that is not set, so an unset value becomes
        // 60 s.
        c.setConnectTimeout(connectTimeout > 0 ? connectTimeout : SOCKET_OPERATION_TIMEOUT);
        c.setReadTimeout(soTimeout > 0 ? soTimeout : SOCKET_OPERATION_TIMEOUT);
        c.setUseCaches(false);
        c.setRequestMethod(request.getRequestLine().getMethod());
        if (userAgent != null) {
            // Set before the request's headers are copied; addRequestProperty adds a request's own
            // User-Agent as a further value rather than replacing this one.
            c.setRequestProperty("User-Agent", userAgent);
        }
        for (Header h : request.getAllHeaders()) {
            c.addRequestProperty(h.getName(), h.getValue());
        }
        HttpEntity body = request instanceof HttpEntityEnclosingRequest
                ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
        if (body != null) {
            c.setDoOutput(true);
            // The entity's content type is used only when the request carried no Content-Type
            // header.
            if (body.getContentType() != null && c.getRequestProperty("Content-Type") == null) {
                c.setRequestProperty("Content-Type", body.getContentType().getValue());
            }
            // Opening the output stream sends the request line and headers, so every request
            // property must be set on c before this point.
            OutputStream out = c.getOutputStream();
            body.writeTo(out);
            out.close();
        }
        // Reads the status line; -1 means the reply was not valid HTTP.
        int status = c.getResponseCode();
        if (status == -1) {
            throw new ClientProtocolException("No valid HTTP response: " + url);
        }
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, c.getResponseMessage());
        // Index 0 is the status line with a null key, so the name check skips it; the loop stops
        // at the first index with neither a key nor a value.
        for (int i = 0; ; i++) {
            String name = c.getHeaderFieldKey(i);
            String value = c.getHeaderField(i);
            if (name == null && value == null) {
                break;
            }
            if (name != null && value != null) {
                response.addHeader(name, value);
            }
        }
        // Statuses of 400 and up read the error stream, which can be null when there is no body;
        // the response then has no entity.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) {
            BasicHttpEntity entity = new BasicHttpEntity();
            // The stream is handed over open, and its connection stays listed, so the body is
            // readable until close().
            entity.setContent(in);
            entity.setContentLength(c.getContentLengthLong());
            entity.setContentType(c.getContentType());
            response.setEntity(entity);
        }
        return response;
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
        // The response is neither consumed nor closed here; its stream stays open until close().
        return handler.handleResponse(execute(request));
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context)
            throws IOException {
        return handler.handleResponse(execute(request, context));
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler)
            throws IOException {
        return handler.handleResponse(execute(target, request));
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler,
            HttpContext context) throws IOException {
        return handler.handleResponse(execute(target, request, context));
    }
}
