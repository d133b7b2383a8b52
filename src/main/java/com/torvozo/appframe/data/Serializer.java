/*
 * Converts an Object[] to a Base64 string through Java serialization, and back again. In both
 * directions, failures are logged and the method returns null instead of throwing.
 */
package com.torvozo.appframe.data;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serializer
{
    private static final String TAG = "Serializer";

    /// Writes arrays of data to and from Base64 Strings using Java serialization.
    /// The data isn't compressed.
    public static String serializeArray(Object[] parts)
    {
        String ret = null;

        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            // Every element must be Serializable; otherwise writeObject throws and the method
            // returns null.
            out.writeObject(parts);
            out.close();
            // Base64.DEFAULT wraps the output into lines and ends it with a newline;
            // deserializeArray decodes the same format.
            ret = new String(Base64.encode(bout.toByteArray(), Base64.DEFAULT));
        }
        catch (Exception e)
        {
            Log.e(TAG, "serializeArray crash", e);
            ret = null;
        }

        return ret;
    }

    public static Object[] deserializeArray(String data)
    {
        Object[] ret = null;
        byte[] raw;

        // Null input, an empty string, or a string that decodes to no bytes all return null
        // without any attempt to deserialize.
        if ((null == data) ||
            (data.length() == 0))
        {
            ret = null;
        }
        else
        {
            try
            {
                raw = Base64.decode(data.getBytes(), Base64.DEFAULT);

                if (raw.length == 0)
                {
                    ret = null;
                }
                else
                {
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(raw));
                    // If the top-level object in the stream is not an Object[], the cast throws
                    // ClassCastException, which is caught and yields null.
                    ret = (Object[])in.readObject();
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "deserializeArray crash", e);
                ret = null;
            }
        }

        return ret;
    }
}
