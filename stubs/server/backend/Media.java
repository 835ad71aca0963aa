// Media of the local backend replacement: solid-colour PNG placeholders, short WAV tones, the parent-channel zip, and the book file encoding the app decodes.
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class Media {

    private Media() {
    }

    /** A w x h PNG of one colour. hue 0..1; light pictures get a light tone, dark ones a deep one. */
    static byte[] png(int w, int h, float hue, boolean light) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(hue, light ? 0.35f : 0.7f, light ? 0.95f : 0.75f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        return encode(img);
    }

    /**
     * A medal picture in the form HonorImageView reads: two size x size halves side by side, the
     * left one (not yet earned) in a pale tone, the right one (earned) in the full colour.
     */
    static byte[] medal(int size, float hue) {
        BufferedImage img = new BufferedImage(2 * size, size, BufferedImage.TYPE_INT_RGB);
        int pale = Color.HSBtoRGB(hue, 0.12f, 0.92f);
        int earned = Color.HSBtoRGB(hue, 0.7f, 0.75f);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < 2 * size; x++) {
                img.setRGB(x, y, x < size ? pale : earned);
            }
        }
        return encode(img);
    }

    private static byte[] encode(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A mono 8 kHz 8-bit PCM WAV: a sine tone of the given pitch, fading out each second. */
    static byte[] wav(double seconds, double hz) {
        int rate = 8000;
        int n = (int) (seconds * rate);
        byte[] out = new byte[44 + n];
        header(out, n, rate);
        for (int i = 0; i < n; i++) {
            double fade = 1.0 - (i % rate) / (double) rate;
            out[44 + i] = (byte) (128 + (int) (90 * fade * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return out;
    }

    private static void header(byte[] b, int dataLen, int rate) {
        put(b, 0, "RIFF");
        le(b, 4, 36 + dataLen, 4);
        put(b, 8, "WAVE");
        put(b, 12, "fmt ");
        le(b, 16, 16, 4);
        le(b, 20, 1, 2);      // PCM
        le(b, 22, 1, 2);      // mono
        le(b, 24, rate, 4);
        le(b, 28, rate, 4);   // bytes per second
        le(b, 32, 1, 2);      // block align
        le(b, 34, 8, 2);      // bits per sample
        put(b, 36, "data");
        le(b, 40, dataLen, 4);
    }

    private static void put(byte[] b, int off, String s) {
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(a, 0, b, off, a.length);
    }

    private static void le(byte[] b, int off, int v, int len) {
        for (int i = 0; i < len; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    /**
     * The form in which book sounds and page images are stored: each byte shifted by a mask taken
     * from the book id, plus 32 trailing bytes that are not content. It is the inverse of the
     * decode step in PlaybackService.DecryptThread (mask = bookId % 100, 0 becomes 1; a decoded
     * byte is 0 for 0, mask for -mask, else the stored byte plus mask).
     */
    static byte[] encodeForBook(byte[] plain, int bookId) {
        byte mask = (byte) (bookId % 100);
        if (mask == 0) {
            mask = 1;
        }
        byte[] out = new byte[plain.length + 32];
        for (int i = 0; i < plain.length; i++) {
            byte p = plain[i];
            if (p == 0) {
                out[i] = 0;
            } else if (p == mask) {
                out[i] = (byte) -mask;
            } else {
                out[i] = (byte) (p - mask);
            }
        }
        for (int i = 0; i < 32; i++) {
            out[plain.length + i] = (byte) (bookId + i);
        }
        return out;
    }

    /** The parent-channel bundle: a zip with mediaList.htm at its root. */
    static byte[] zip(String name, String content) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
