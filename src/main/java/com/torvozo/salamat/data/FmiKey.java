/*
 * Decodes Base64 text and XORs the bytes with the repeating bytes of KEY, then returns the result
 * as a UTF-8 string.
 */
package com.torvozo.salamat.data;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class FmiKey {
    private static String KEY = "XOR_KEY_PLACEHOLDER";

    public static String decrypt(String ciphertext) {
        try {
            // ciphertext.getBytes() and KEY.getBytes() use the platform default charset.
            return new String(
                    xor(Base64.decode(ciphertext.getBytes(), Base64.DEFAULT)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Repeating-key XOR
    private static byte[] xor(byte[] input) {
        byte[] output = new byte[input.length];
        byte[] secret = KEY.getBytes();

        int spos = 0;
        for (int pos = 0; pos < input.length; ++pos) {
            output[pos] = (byte) (input[pos] ^ secret[spos]);
            ++spos;
            // Wraps the key index, so the output has the same length as the input.
            if (spos >= secret.length) {
                spos = 0;
            }
        }
        return output;
    }
}
