/*
 * Reversibly scrambles strings by XOR-ing their bytes with a fixed repeating key and then
 * Base64-encoding the result. decrypt undoes the two steps in reverse order.
 */
package com.torvozo.appframe.data;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class SimpleCrypt
{
    private static String KEY = "eeijur983u83iilwsjseijwijeiwjt9838858384w";

    public static String encrypt(String text)
    {
        return android.util.Base64.encodeToString(xor(text.getBytes()), Base64.DEFAULT);
    }

    public static String decrypt(String text)
    {
        try
        {
            return new String(xor(android.util.Base64.decode(text.getBytes(), Base64.DEFAULT)), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * XOR with the same key is its own inverse, so one routine serves both directions. Byte i uses
     * secret[i mod secret.length]: the key index wraps to 0 after the last key byte.
     */
    private static byte[] xor(byte[] input)
    {
        byte[] output = new byte[input.length];
        byte[] secret = KEY.getBytes();

        int secretIndex = 0;

        for (int i = 0; i < input.length; ++i)
        {
            output[i] = (byte)(input[i] ^ secret[secretIndex++]);

            if (secretIndex >= secret.length)
            {
                secretIndex = 0;
            }
        }

        return output;
    }
}
