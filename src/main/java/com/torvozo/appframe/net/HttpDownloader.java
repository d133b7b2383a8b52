/*
 * Fetches the text at a single URL on the AsyncTask worker thread and passes it to the listener
 * from onPostExecute, which AsyncTask runs on the main thread. Callers call execute with one URL,
 * and only urls[0] is read. A non-200 status and any exception both end as null. The listener is
 * reached through a WeakReference, so if it has been collected before the download ends, the
 * result is dropped.
 */
package com.torvozo.appframe.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.ref.WeakReference;

// Downloads the body of a URL as UTF-8 text off the main thread and hands it to the listener on
// the main thread; the listener gets null when the download fails.
public class HttpDownloader extends AsyncTask<String, Void, String>
{
    private static final String TAG = "HttpDownloader";
    /**
     * In milliseconds, applied separately to connecting and to each read, so a slow but steady
     * body can take longer than 20 s in total.
     */
    private static final int TIMEOUT = 20000;

    /**
     * Weak, so a pending download does not keep the listener alive; callers must hold their own
     * strong reference until the result arrives.
     */
    private WeakReference<HttpDownloaderListener> listener;

    public HttpDownloader(HttpDownloaderListener listener)
    {
        this.listener = new WeakReference<HttpDownloaderListener>(listener);
    }

    @Override
    protected String doInBackground(String... urls)
    {
        HttpURLConnection connection = null;

        try
        {
            // Only the first argument is used; calling execute with no URL throws inside the try
            // and ends as null.
            connection = (HttpURLConnection)new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            // Any status but 200 counts as failure, so a 404 gives the listener null; the finally
            // block still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;

            // Copies in 4096-byte chunks until read returns -1 at end of stream; the whole body is
            // kept in memory.
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            in.close();

            // Decoding the whole buffer at once keeps multi-byte UTF-8 characters that straddle
            // two chunks intact.
            return out.toString("UTF-8");
        }
        catch (Exception e)
        {
            // Timeouts, malformed URLs and I/O errors all land here, are logged and become null,
            // the same result as a bad status.
            Log.e(TAG, "doInBackground crash", e);
            return null;
        }
        finally
        {
            // Null only when building the URL or opening the connection failed.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        // get() returns null once the listener has been garbage-collected.
        HttpDownloaderListener l = listener.get();

        if (l != null)
        {
            l.onHttpDownloadComplete(result);
        }
    }

    public static interface HttpDownloaderListener
    {
        public void onHttpDownloadComplete(String result);
    }
}
