/*
 * Static helpers that decode fields from byte buffers and read an exact number of bytes from a
 * stream.
 */
package com.torvozo.appframe.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class DataTools
{
    /**
     * Stops at the first zero byte or after maxLength bytes, whichever comes first. For example,
     * bytes {65, 66, 0, 67} with start 0 and maxLength 4 decode the two bytes before the zero,
     * "AB" in ASCII.
     */
    public static String unPackString(byte[] bytes, int start, int maxLength, String charSet) throws UnsupportedEncodingException
    {
        int nul = -1;

        for (int i = start; i < bytes.length; ++i)
        {
            if (i >= (start + maxLength))
            {
                break;
            }

            if (bytes[i] == 0)
            {
                nul = i;
                break;
            }
        }

        if (nul == -1)
        {
            // If no zero byte is found, up to maxLength bytes are taken, cut off at the end of the
            // array.
            nul = Math.min(start + maxLength, bytes.length);
        }

        byte[] stringBuffer = Arrays.copyOfRange(bytes, start, nul);
        return new String(stringBuffer, charSet);
    }

    public static long unPackLong(byte[] bytes, int start)
    {
        // Note: this assumes that at least four contiguous bytes are available starting at start.
        long ret = 0;

        for (int i = start; i < (start + 4); ++i)
        {
            // Reads four bytes as a little-endian unsigned value: byte k is masked to 0..255 and
            // shifted left by 8k bits. For example, {0x01, 0x02, 0x00, 0x00} gives 0x0201, which
            // is 513.
            long longByte = bytes[i] & 0xFF;
            longByte = longByte << (8 * (i - start));
            ret += longByte;
        }

        return ret;
    }

    public static byte[] readBytes(InputStream ins, int numToRead) throws IOException
    {
        byte[] buffer = new byte[numToRead];
        DataInputStream dins = new DataInputStream(ins);
        // readFully throws EOFException if the stream ends before numToRead bytes have been read.
        dins.readFully(buffer);
        // Closing the wrapper also closes ins.
        dins.close();
        return buffer;
    }

}
