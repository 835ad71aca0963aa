package com.caldevio.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the login password: AES-128/CBC/PKCS5Padding over the UTF-8 text, the result as
 * upper-case hex so it can go into the login URL as it is. No key appears anywhere in the app's
 * code, so the key and IV here are this project's own constants; the server must use the same.
 */
public class AESCoder {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "kada-login-key16".getBytes();
    private static final byte[] IV = "kada-login-iv-16".getBytes();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        char[] out = new char[encrypted.length * 2];
        for (int i = 0; i < encrypted.length; i++) {
            out[i * 2] = HEX[(encrypted[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[encrypted[i] & 0x0f];
        }
        return new String(out);
    }
}
