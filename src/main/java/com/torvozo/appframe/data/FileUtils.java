/*
 * Static helpers that read a raw resource as text and copy one file to another through file
 * channels.
 */
package com.torvozo.appframe.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

public class FileUtils
{
    /**
     * Any exception while opening or reading is swallowed, and the method then returns null.
     */
    public static String readTextFile(Context context, int resId)
    {
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        String ret = null;

        try
        {
            InputStream inputStream = context.getResources().openRawResource(resId);
            inputStreamReader = new InputStreamReader(inputStream);
            br = new BufferedReader(inputStreamReader);

            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = br.readLine()) != null)
            {
                // Every line, including the last, gets a trailing '\n', and readLine drops line
                // terminators, so "a\r\nb" comes back as "a\nb\n".
                sb.append(line);
                sb.append('\n');
            }

            ret = sb.toString();
        }
        catch (Exception e)
        {
            // Ignored; null is returned
        }
        finally
        {
            try
            {
                // Closing the BufferedReader also closes the reader and stream it wraps. The inner
                // reader is closed directly only when the BufferedReader was never created.
                if (null != br)
                {
                    br.close();
                }
                else if (null != inputStreamReader)
                {
                    inputStreamReader.close();
                }
            }
            catch (Exception e)
            {
                // Ignored
            }
        }

        return ret;
    }

    /**
     * FileOutputStream truncates an existing dst before the transfer. Both channels are closed in
     * finally even if the transfer throws, and the IOException still propagates to the caller.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        FileChannel source = new FileInputStream(src).getChannel();
        FileChannel dest = null;

        try
        {
            dest = new FileOutputStream(dst).getChannel();
            source.transferTo(0, source.size(), dest);
        }
        finally
        {
            if (source != null)
            {
                source.close();
            }
            if (dest != null)
            {
                dest.close();
            }
        }
    }
}
