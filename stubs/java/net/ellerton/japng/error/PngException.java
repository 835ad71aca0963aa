// Plain stand-in for the japng library: the error raised when a PNG cannot be read.
package net.ellerton.japng.error;

public class PngException extends Exception {

    public PngException(String message) {
        super(message);
    }

    public PngException(String message, Throwable cause) {
        super(message, cause);
    }
}
