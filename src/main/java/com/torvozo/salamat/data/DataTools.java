package com.torvozo.salamat.data;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataTools {
	/**
	 * Unpack a long from a byte array.
	 * @param b byte array to fetch long from
	 * @param off Offset in byte array at which to start.
	 * @return a long
	 */
	public static long unPackLong(byte[] b,int off) {
		// Unsigned little-endian 32-bit value. Bytes 01 00 00 80 give 2147483649. Requires off+4
		// <= b.length.
		long v = 0;
		for (int i = off; i < off + 4; i++)
			v += (((long)b[i] & 0xFF) << ((i-off) * 8));
		return v;
	}
	
	/**
	 * Read a set number of bytes from inputstream and return in a byte array.
	 * @param in
	 * @param totalLen Number of bytes to read.
	 * @return a byte array populates with data read.
	 * @throws IOException
	 */
	public static byte[] readBytes(InputStream in,int totalLen) throws IOException {
		Log.d("AOERainImageReader","len="+totalLen);
		byte[] buffer = new byte[totalLen];

		DataInputStream dis = new DataInputStream(in);
		// readFully blocks until totalLen bytes arrive or throws EOFException. Closing dis also
		// closes in.
		dis.readFully(buffer);
		dis.close();
		
		Log.d("AOERainImageReader","done reading image");
		return buffer;
	}

}
