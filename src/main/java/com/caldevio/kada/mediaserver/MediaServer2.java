package com.caldevio.kada.mediaserver;

import android.text.TextUtils;
import android.util.Log;

import com.caldevio.KaDaApplication;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Local audio proxy and cache on 127.0.0.1. prepare() registers a remote sound and returns the
 * loopback URL handed to MediaPlayer. The first request for it downloads the remote file into
 * cacheDir/cachedFileName(url, id), the same name the download tasks write, while the player
 * already reads the part that has arrived; a sound that is on disk is served from there without a
 * download. The cached file keeps the server's bytes; with decrypt set, it is served decoded by the
 * book-audio rule of PlaybackService.DecryptThread (mask from the id, 32-byte trailer dropped).
 * Each player connection is a StreamProxy; removeSession closes those of one URL.
 */
public class MediaServer2 {

    private static final String TAG = "MediaServer";
    private static final String ROOT_DIR = "mediaserver";
    /** The last 32 bytes of an encoded book sound are not audio (PlaybackService.DecryptThread). */
    public static final int TRAILER_LENGTH = 32;

    private static MediaServer2 sInstance;
    private static final AtomicInteger sPartCounter = new AtomicInteger();

    private ServerSocket mServerSocket;
    private Thread mAcceptThread;
    private final Map<String, Source> mSources = new HashMap<String, Source>();
    private final List<StreamProxy> mSessions = new ArrayList<StreamProxy>();

    public static synchronized MediaServer2 getInstance() {
        if (sInstance == null) {
            sInstance = new MediaServer2();
        }
        return sInstance;
    }

    /**
     * Registers url and returns the loopback URL that plays it. decrypt marks an encoded book
     * sound; id is the book, question or story id the file is named after. An empty cacheDir puts
     * the file under getRootPath(). Returns url itself if the server cannot start.
     */
    public static String prepare(String url, int id, boolean decrypt, String cacheDir) {
        if (TextUtils.isEmpty(cacheDir)) {
            cacheDir = getRootPath();
        }
        String name = cachedFileName(url, id);
        MediaServer2 server = getInstance();
        int port = server.ensureStarted();
        if (port <= 0) {
            return url;
        }
        synchronized (server.mSources) {
            Source source = server.mSources.get(name);
            if (source == null || source.failed || !source.file.getPath().equals(new File(cacheDir, name).getPath())) {
                if (source != null) {
                    source.cancel();
                }
                server.mSources.put(name, new Source(url, id, decrypt, new File(cacheDir, name)));
            }
        }
        return "http://127.0.0.1:" + port + "/" + name;
    }

    /**
     * The on-disk name of a cached sound: the id, then the MD5 of the URL.
     */
    public static String cachedFileName(String url, int id) {
        return id + "_" + Md5Util.getStringMD5(url == null ? "" : url);
    }

    /**
     * The proxy's own folder: partial downloads and sounds prepared without a cache folder.
     */
    public static String getRootPath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (TextUtils.isEmpty(cachePath)) {
            return "";
        }
        return FileUtils.makeDirIfNoExist(cachePath + File.separator + ROOT_DIR);
    }

    /**
     * Closes every player connection that streams url. Its download goes on, so the cache is
     * completed and a new player can open the same loopback URL.
     */
    public void removeSession(String url) {
        List<StreamProxy> toStop = new ArrayList<StreamProxy>();
        synchronized (mSessions) {
            for (StreamProxy proxy : mSessions) {
                if (proxy.getSource() != null && TextUtils.equals(proxy.getSource().url, url)) {
                    toStop.add(proxy);
                }
            }
            mSessions.removeAll(toStop);
        }
        for (StreamProxy proxy : toStop) {
            proxy.stop();
        }
    }

    /**
     * Stops listening, closes all connections and cancels unfinished downloads (app exit).
     */
    public void stop() {
        synchronized (this) {
            if (mServerSocket != null) {
                try {
                    mServerSocket.close();
                } catch (IOException e) {
                }
                mServerSocket = null;
            }
            mAcceptThread = null;
        }
        List<StreamProxy> sessions;
        synchronized (mSessions) {
            sessions = new ArrayList<StreamProxy>(mSessions);
            mSessions.clear();
        }
        for (StreamProxy proxy : sessions) {
            proxy.stop();
        }
        synchronized (mSources) {
            for (Source source : mSources.values()) {
                source.cancel();
            }
            mSources.clear();
        }
    }

    private synchronized int ensureStarted() {
        if (mServerSocket == null || mServerSocket.isClosed()) {
            try {
                mServerSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                Log.e(TAG, "cannot start", e);
                mServerSocket = null;
                return -1;
            }
            final ServerSocket serverSocket = mServerSocket;
            mAcceptThread = new Thread("MediaServer2") {
                @Override
                public void run() {
                    while (!serverSocket.isClosed()) {
                        try {
                            Socket socket = serverSocket.accept();
                            StreamProxy proxy = new StreamProxy(MediaServer2.this, socket);
                            synchronized (mSessions) {
                                mSessions.add(proxy);
                            }
                            proxy.start();
                        } catch (IOException e) {
                            // closed by stop()
                        }
                    }
                }
            };
            mAcceptThread.setDaemon(true);
            mAcceptThread.start();
        }
        return mServerSocket.getLocalPort();
    }

    Source findSource(String name) {
        synchronized (mSources) {
            return mSources.get(name);
        }
    }

    void sessionEnded(StreamProxy proxy) {
        synchronized (mSessions) {
            mSessions.remove(proxy);
        }
    }

    /**
     * One registered sound: its cache file, and the download that fills it. Readers wait here for
     * the bytes they need.
     */
    static class Source {
        final String url;
        final int id;
        final boolean decrypt;
        final File file;
        final File tmpFile;
        /** Length of the server's file, -1 while unknown. */
        long total = -1;
        long written = 0;
        boolean done;
        boolean failed;
        boolean started;
        volatile boolean cancelled;

        Source(String url, int id, boolean decrypt, File file) {
            this.url = url;
            this.id = id;
            this.decrypt = decrypt;
            this.file = file;
            String root = getRootPath();
            this.tmpFile = new File(TextUtils.isEmpty(root) ? file.getParent() : root,
                    file.getName() + "." + sPartCounter.incrementAndGet() + ".part");
        }

        /**
         * Starts the download unless the file is already on disk.
         */
        synchronized void start() {
            if (started) {
                return;
            }
            started = true;
            if (file.exists() && file.length() > 0) {
                total = file.length();
                written = total;
                done = true;
                return;
            }
            Thread thread = new Thread("MediaServer2-download") {
                @Override
                public void run() {
                    download();
                }
            };
            thread.setDaemon(true);
            thread.start();
        }

        /** The file to read the bytes from: the cache file once complete, the part file before. */
        synchronized File currentFile() {
            return (done && !failed) ? file : tmpFile;
        }

        private void download() {
            HttpURLConnection connection = null;
            InputStream in = null;
            FileOutputStream out = null;
            boolean ok = false;
            try {
                File dir = tmpFile.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                long length = connection.getContentLength();
                synchronized (this) {
                    total = length > 0 ? length : -1;
                    notifyAll();
                }
                in = connection.getInputStream();
                out = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[8 * 1024];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    out.flush();
                    synchronized (this) {
                        written += n;
                        notifyAll();
                    }
                }
                out.close();
                out = null;
                ok = !cancelled && (total < 0 || written == total);
            } catch (IOException e) {
                Log.e(TAG, "download failed: " + url, e);
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                }
                try {
                    if (out != null) out.close();
                } catch (IOException e) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            synchronized (this) {
                if (ok) {
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }
                    total = written;
                    // Readers keep their open handle on the part file across the rename.
                    if (!tmpFile.renameTo(file)) {
                        ok = false;
                    }
                }
                if (!ok) {
                    failed = true;
                    tmpFile.delete();
                }
                done = true;
                notifyAll();
            }
        }

        void cancel() {
            cancelled = true;
            synchronized (this) {
                notifyAll();
            }
        }

        /**
         * The length a player sees (without the trailer of an encoded sound), -1 while unknown.
         */
        synchronized long servedLength() {
            if (total < 0) {
                return -1;
            }
            return decrypt ? Math.max(0, total - TRAILER_LENGTH) : total;
        }

        /**
         * Blocks until the byte at pos can be served; returns how many bytes from pos are readable
         * now, or -1 at the end, on failure or when cancelled.
         */
        synchronized long waitFor(long pos) throws InterruptedException {
            while (true) {
                if (cancelled || failed) {
                    return -1;
                }
                long limit;
                if (done) {
                    limit = servedLength();
                } else {
                    long end = written;
                    if (decrypt) {
                        end = total >= 0 ? Math.min(written, total - TRAILER_LENGTH) : written - TRAILER_LENGTH;
                    }
                    limit = end;
                }
                if (pos < limit) {
                    return limit - pos;
                }
                if (done) {
                    return -1;
                }
                wait(1000);
            }
        }

        void decode(byte[] buffer, int offset, int length) {
            if (decrypt) {
                MediaServer2.decode(buffer, offset, length, id);
            }
        }
    }

    /**
     * Undoes the book data encoding in place: 0 stays 0, -mask becomes mask, every other byte gets
     * mask added, where mask is the last two decimal digits of the id (0 counts as 1).
     */
    public static void decode(byte[] buffer, int offset, int length, int id) {
        byte mask = (byte) (id % 100);
        if (mask == 0) mask = 1;
        for (int i = offset; i < offset + length; i++) {
            if (buffer[i] == 0) {
                continue;
            }
            if (buffer[i] == -mask) {
                buffer[i] = mask;
            } else {
                buffer[i] += mask;
            }
        }
    }
}
