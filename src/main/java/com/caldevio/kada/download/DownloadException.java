package com.caldevio.kada.download;

/**
 * A download that cannot go on; NoMemoryException is the case of too little free storage.
 */
public class DownloadException extends Exception {
    private static final long serialVersionUID = 1L;

    public DownloadException(String message) {
        super(message);
    }
}
