/*
 * Serves one player connection on the daemon thread that start() creates. run() parses the request
 * line and headers and looks up the named source on the MediaServer2. It answers 404, 502 or 416
 * where needed, or else writes a 200 or 206 header and copies bytes from the source's current
 * file, waiting on the source for each chunk. stop() sets the volatile flag and closes the socket
 * so that a blocked read or write ends. The finally block closes the file and socket and reports
 * sessionEnded to the server.
 */
package com.caldevio.kada.mediaserver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Locale;

/**
 * One player connection to MediaServer2: reads the HTTP request (GET or HEAD, with an optional
 * "Range: bytes=start-[end]" or "bytes=-suffix") and streams the registered sound from its cache, waiting for the
 * download where needed. stop() closes the connection.
 */
public class StreamProxy implements Runnable {

    private static final String TAG = "MediaServer";

    private final MediaServer2 mServer;
    private final Socket mSocket;
    /**
     * Stays null until the request names a registered source, so getSource() returns null for a
     * connection that is still parsing or was answered 404.
     */
    private volatile MediaServer2.Source mSource;
    /**
     * Volatile so the streaming loop on this thread sees a stop() called from another thread.
     */
    private volatile boolean mStopped;

    StreamProxy(MediaServer2 server, Socket socket) {
        mServer = server;
        mSocket = socket;
    }

    void start() {
        Thread thread = new Thread(this, "StreamProxy");
        thread.setDaemon(true);
        thread.start();
    }

    MediaServer2.Source getSource() {
        return mSource;
    }

    /**
     * Closing the socket makes a blocked read or write in run() throw IOException, which run()
     * catches; its finally block then does the cleanup.
     */
    public void stop() {
        mStopped = true;
        try {
            mSocket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void run() {
        RandomAccessFile file = null;
        try {
            // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            long rangeStart = -1;
            long rangeEnd = -1;
            String line;
            // Headers end at the first empty line; the name match is case-insensitive, and if
            // Range appears twice the last one wins.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("range:")) {
                    String value = lower.substring(6).trim();
                    if (value.startsWith("bytes=")) {
                        // The -1 limit keeps the empty trailing part: "bytes=500-" gives start 500
                        // and end -1, and "bytes=-300" gives start -1 and end 300. A multi-range
                        // such as "0-1,5-6" fails to parse "1,5", so the whole file is served.
                        String[] parts = value.substring(6).split("-", -1);
                        try {
                            rangeStart = parts[0].trim().length() > 0 ? Long.parseLong(parts[0].trim()) : -1;
                            rangeEnd = parts.length > 1 && parts[1].trim().length() > 0 ? Long.parseLong(parts[1].trim()) : -1;
                        } catch (NumberFormatException e) {
                            rangeStart = -1;
                            rangeEnd = -1;
                        }
                    }
                }
            }
            // For "GET /abc?x=1 HTTP/1.1" the name looked up is "abc".
            String[] request = requestLine.split(" ");
            String method = request[0];
            String path = request.length > 1 ? request[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            String name = path.startsWith("/") ? path.substring(1) : path;
            OutputStream out = mSocket.getOutputStream();
            MediaServer2.Source source = mServer.findSource(name);
            if (source == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
                return;
            }
            mSource = source;
            source.start();
            // The length is known once the download has its headers (or the file is on disk).
            if (source.waitFor(0) < 0 && source.failed) {
                // The 502 goes out only when the wait returns negative and the source is marked
                // failed; an unknown length otherwise still streams.
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
                return;
            }
            long length = source.servedLength();
            // Suffix range: with length 1000, "bytes=-300" becomes start 700 and serves 700-999; a
            // suffix larger than the file clamps to 0.
            if (rangeStart < 0 && rangeEnd >= 0 && length >= 0) {
                rangeStart = Math.max(0, length - rangeEnd);
                rangeEnd = -1;
            }
            // When the length is unknown, the range is ignored: start 0, end -1, and the reply is
            // 200 with no Content-Length, streaming until the source reports nothing more.
            long start = rangeStart >= 0 && length >= 0 ? rangeStart : 0;
            long end = length >= 0 ? length - 1 : -1;
            // An end past the file is clamped: "bytes=0-5000" on length 1000 serves 0-999.
            if (rangeEnd >= 0 && length >= 0 && rangeEnd < end) {
                end = rangeEnd;
            }
            if (length >= 0 && start >= length) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.flush();
                return;
            }
            StringBuilder header = new StringBuilder();
            // Any given start, even "bytes=0-", produces a 206 rather than a 200.
            if (rangeStart >= 0 && length >= 0) {
                header.append("HTTP/1.1 206 Partial Content\r\n");
                header.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
            } else {
                header.append("HTTP/1.1 200 OK\r\n");
            }
            header.append("Content-Type: audio/mpeg\r\n");
            header.append("Accept-Ranges: bytes\r\n");
            if (end >= 0) {
                header.append("Content-Length: ").append(end - start + 1).append("\r\n");
            }
            header.append("Connection: close\r\n\r\n");
            out.write(header.toString().getBytes("ISO-8859-1"));
            if ("HEAD".equals(method)) {
                out.flush();
                return;
            }
            byte[] buffer = new byte[8 * 1024];
            long pos = start;
            try {
                file = new RandomAccessFile(source.currentFile(), "r");
            } catch (FileNotFoundException e) {
                // the part file was just renamed to the cache file
                file = new RandomAccessFile(source.currentFile(), "r");
            }
            while (!mStopped && (end < 0 || pos <= end)) {
                long available = source.waitFor(pos);
                if (available <= 0) {
                    break;
                }
                // Each chunk is at most 8 KiB and no more than waitFor reports. With pos 990 and
                // end 999 it is cut to 10 bytes, so the last chunk stops exactly at end.
                int toRead = (int) Math.min(buffer.length, available);
                if (end >= 0) {
                    toRead = (int) Math.min(toRead, end - pos + 1);
                }
                // The seek keeps each read at pos, the same offset that waitFor was asked about.
                file.seek(pos);
                int n = file.read(buffer, 0, toRead);
                if (n <= 0) {
                    break;
                }
                source.decode(buffer, 0, n);
                out.write(buffer, 0, n);
                // pos advances only by the bytes actually read, so a short read resumes at the
                // next offset.
                pos += n;
            }
            out.flush();
        } catch (IOException e) {
            // the player closed the connection, or stop() did
        } catch (InterruptedException e) {
            // Comes from the source's waitFor calls.
            Log.d(TAG, "interrupted");
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
            try {
                mSocket.close();
            } catch (IOException e) {
            }
            // Runs on every exit, including the 404, 502 and 416 replies, so the server always
            // drops this session.
            mServer.sessionEnded(this);
        }
    }
}
