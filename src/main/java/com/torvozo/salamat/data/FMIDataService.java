/*
 * Fetches lightning observations for a time window from a WFS web service and returns them as a
 * parcelable list. onHandleIntent reads the start and end times from the intent and calls
 * getLightnings. getLightnings builds the query URL, opens a connection through HTTPClient and
 * passes a successful response to parseXmlStream. The parsed list gets its map markers set and is
 * placed in the shared result bundle before sendResult. A failed attempt yields null, and the
 * handler retries it, bounded by the length of the array from shuffleKeys.
 */
package com.torvozo.salamat.data;

import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.torvozo.appframe.data.DataService;
import com.torvozo.appframe.map.GeoLocation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FMIDataService extends DataService {
    private static final String TAG = "FMIDataService";

    public FMIDataService() {
        super(TAG);
    }

    /**
     * The base address comes from the salamat.fmi.server system property, with a built-in default;
     * getLightnings appends the time range parameters later.
     */
    private static final String wsUrl = System.getProperty("salamat.fmi.server", "https://opendata.fmi.fi") + "/wfs?"
            +"request=getFeature"
            +"&storedquery_id=fmi::observations::lightning::multipointcoverage";
    /**
     * Quoted parts are literal, so formatting a date yields a whole query fragment of the form
     * &starttime=yyyy-MM-ddTHH:mm:ssZ; eTimeFormat does the same for &endtime.
     */
    private static final String sTimeFormat = "'&starttime='yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String eTimeFormat = "'&endtime='yyyy-MM-dd'T'HH:mm:ss'Z'";

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        Log.d(TAG, "onHandleIntent called");

        // Missing extras fall back to -1, which becomes a Date one millisecond before the epoch.
        long start = intent.getLongExtra(DataServiceQueryKey.StartDateMsec, -1L);
        long end = intent.getLongExtra(DataServiceQueryKey.EndDateMsec, -1L);
        String[] keys = shuffleKeys();
        // Only the FMI lightning list query fills in a payload; other types send the result unchanged.
        switch (getQueryType()) {
            case DataServiceQueryType.FMILightningList:
                LightningList lightnings;
                // Retry until a result is received, once more for each key
                do {
                    lightnings = getLightnings(new Date(start), new Date(end));
                    // Drops one element per attempt, and Math.min keeps copyOfRange valid when the
                    // array is already empty. With three keys there are at most three attempts;
                    // with none there is exactly one.
                    keys = Arrays.copyOfRange(keys, Math.min(1, keys.length), keys.length);
                } while (lightnings == null && keys.length > 0);
                // The loop exits with null lightnings only when keys is empty.
                getResult().putInt(DataServiceResultKey.ResultDataPayloadTypeInt, DataServiceResultPayloadType.FMILightningList);
                getResult().putParcelable(DataServiceResultKey.ResultDataPayload, lightnings);
                break;
        }

        sendResult();
    }

    private static LightningList getLightnings(Date start, Date end) {
        SimpleDateFormat sTime = new SimpleDateFormat(sTimeFormat, Locale.US);
        SimpleDateFormat eTime = new SimpleDateFormat(eTimeFormat, Locale.US);
        // UTC is required because the patterns end in a literal Z; a local zone would shift the
        // requested window.
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        sTime.setTimeZone(utcTimeZone);
        eTime.setTimeZone(utcTimeZone);

        String lightningUrl = wsUrl + sTime.format(start) + eTime.format(end);
        Log.d(TAG, "getLightnings: URL: "+lightningUrl);
        LightningList lightnings = null;
        HttpURLConnection urlConnection = null;
        try {
            // 60000 ms is used for both the connect and the read timeout.
            urlConnection = HTTPClient.connect(lightningUrl, 60000);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                lightnings = parseXmlStream(urlConnection.getInputStream());
            } else {
                Log.e(TAG, "getLightnings: status not ok: "+responseCode);
            }
        } catch (Exception e) {
            // Any failure, including an XML or number parse error, leaves lightnings null so the
            // caller retries.
            Log.e(TAG, "getLightnings: crash", e);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        // Marker colours are derived against the end of the window, converted from milliseconds to
        // seconds.
        if (lightnings != null) Lightning.setMarkers(lightnings, end.getTime()/1000L);
        return lightnings;
    }

    private static LightningList parseXmlStream(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element names keep their prefixes, which is why the
            // comparisons below use the wfs: and gmlcov: names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            LightningList list = new LightningList();
            // Throws if the root element is not the feature collection, which getLightnings turns
            // into a null result.
            parser.require(XmlPullParser.START_TAG, null, "wfs:FeatureCollection");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("gmlcov:positions")) {
                    Log.d(TAG, "parseXmlStream: found locations start tag");
                    // If the positions element has no text directly inside it, scanning continues
                    // with later tags.
                    if (parser.next() == XmlPullParser.TEXT) {
                        // Values come in triples: latitude, longitude, timestamp
                        String[] values = parser.getText().trim().split("\\s+");
                        Log.d(TAG, "parseXmlStream: found " + values.length + " values");
                        // Integer division ignores a trailing incomplete group: seven values give
                        // two lightnings. Empty text splits into one empty string and gives none.
                        for (int i=0 ; i<values.length/3 ; i++) {
                            GeoLocation g = new GeoLocation(Double.parseDouble(values[i * 3]), Double.parseDouble(values[i * 3 + 1]));
                            long t = Long.parseLong(values[i * 3 + 2]);
                            list.add(new Lightning(t, g));
                        }
                        Log.d(TAG, "parseXmlStream: done reading locations");
                        // Only the first positions block is read.
                        break;
                    }
                }
            }
            // A response with no positions element yields an empty, non-null list.
            return list;
        } finally {
            // Closes the stream even when parsing throws.
            in.close();
        }
    }
}
