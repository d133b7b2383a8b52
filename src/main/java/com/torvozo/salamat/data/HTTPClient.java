/*
 * Opens a GET connection with equal connect and read timeouts in milliseconds; the request is sent
 * only when the caller first reads the response, and the caller must disconnect it.
 */
package com.torvozo.salamat.data;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPClient {
    public static HttpURLConnection connect(String url, int timeout) throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setReadTimeout(timeout);
        h.setConnectTimeout(timeout);
        h.setRequestMethod("GET");
        h.setDoInput(true);
        return h;
    }
}
