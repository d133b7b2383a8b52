package com.torvozo.salamat.data;

import android.content.Intent;
import android.util.Log;

import com.torvozo.appframe.data.DataService;
import com.torvozo.appframe.map.GeoLocation;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Runs one query per intent and puts the payload and its DataServiceResultPayloadType code into
 * the result bundle. The result is sent even when no case matched.
 */
public class AOEDataService extends DataService {
	private static final String TAG = "AOEDataService";
	
	private static final String wsServer = System.getProperty("salamat.aoe.server", "https://data.example");
	/**
	 * Each %d is filled with the unix timestamp from the intent.
	 */
	private static final String wsUrlLightnings = wsServer + "/fmi.php?q=d&d=%d";
	private static final String wsUrlLightningCount = wsServer + "/fmi.php?q=dc&d=%d";
	private static final String wsUrlRain = wsServer + "/fmiradar.php?d=%d";

	public AOEDataService() {
		super("AOEDataService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
		
		// Unpack our query object from the intent, and process it.
		long unixTimeStamp = intent.getLongExtra(DataServiceQueryKey.UnixTimestampLong, -1);
		// A missing extra reads as -1. With no timestamp, no query runs, yet sendResult still
		// fires with no payload from this class.
		long intervalSecs = intent.getLongExtra(DataServiceQueryKey.IntervalSecsLong, -1);
		String savePath = intent.getStringExtra(DataServiceQueryKey.SavePathString);
		
		// Call the relevant utility function and stuff the object returned in the result bundle.
		if (unixTimeStamp != -1) {
			// Query types without a case here, such as FMILightningList, add nothing to the
			// result.
			switch (getQueryType()) {

			case DataServiceQueryType.AOELightningList :
				LightningList lightnings = this.getLightnings(unixTimeStamp);
				getResult().putInt(DataServiceResultKey.ResultDataPayloadTypeInt,DataServiceResultPayloadType.AOELightningList);
				getResult().putParcelable(DataServiceResultKey.ResultDataPayload, lightnings);
				break;
			case DataServiceQueryType.AOELightningCount:
				long lightningCount = this.getLightningCount(unixTimeStamp);
				getResult().putInt(DataServiceResultKey.ResultDataPayloadTypeInt,DataServiceResultPayloadType.AOELightningCount);
				getResult().putParcelable(DataServiceResultKey.ResultDataPayload, new ParcelableLong(lightningCount));
				break;
			case DataServiceQueryType.AOERainImageList:
				// Covers one day inclusively. Start 1000 gives end 87399, and an interval of 900
				// yields 96 images.
				RadarImageList radarImages = getRainImages(unixTimeStamp,unixTimeStamp+86400-1, intervalSecs,savePath);
				getResult().putInt(DataServiceResultKey.ResultDataPayloadTypeInt,DataServiceResultPayloadType.AOERainImageList);
				getResult().putParcelable(DataServiceResultKey.ResultDataPayload, radarImages);
				break;			
			case DataServiceQueryType.AOERainImage :
				RadarImage radarImage = getRainImage(unixTimeStamp,savePath);
				getResult().putInt(DataServiceResultKey.ResultDataPayloadTypeInt,DataServiceResultPayloadType.AOERainImage);
				getResult().putParcelable(DataServiceResultKey.ResultDataPayload, radarImage);				
				break;
			}
		}		
				
		// Send the result.
		sendResult();
	}
	
	
	/**
	 * Get a LightningList collection describing all lightning discharges for which we discovered the lat, lng and timestamp data.
	 * @param unixtimestamp Timestamp for the query, or start time if querying multiple times.
	 * @return the lightnings found, or null on failure.
	 */
	private LightningList getLightnings(long unixtimestamp) {
		// Result: binary data. Each item is 12 bytes long: first 4 bytes are the latitude, next 4 bytes are the longitude
		// and next 4 are the timestamp. Latitude and longitude are scaled by 100000.
		
		String urlString = String.format(wsUrlLightnings, unixtimestamp);
		Log.d(TAG,"getLightnings: URL: "+urlString);

		LightningList result = null;
		HttpURLConnection connection = null;
		try {
			connection = HTTPClient.connect(urlString,20000);
			InputStream in = connection.getInputStream();		
			// getContentLength is -1 when the server sends no length. The array allocation then
			// throws, and the catch below returns null.
			int totalLen = connection.getContentLength();
			result = parseBinaryLightningStream(in, totalLen);
		} catch (Exception ex) {
			// Any failure yields null rather than a partial list.
			Log.e(TAG,"getLightnings: crash",ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Prepare set of markers.
		if (result != null) {
			// Markers are prepared only for a successfully parsed list.
			Lightning.setMarkers(result, unixtimestamp);
		}
		
		return result;
	}
	/**
	 * Parse a data stream for serialized lightning information.
	 * @param in InputStream
	 * @param totalLen Total bytes expected to be in the stream.
	 * @return a LightningList collection.
	 * @throws IOException 
	 */
	private static LightningList parseBinaryLightningStream(InputStream in, int totalLen) throws IOException {
		LightningList result = new LightningList();
		try {
			Log.d(TAG,"parseBinaryLightningStream: len="+totalLen);
			// First suck the data into a local byte array.
			byte[] data = new byte[totalLen];
			DataInputStream dis = new DataInputStream(in);
			dis.readFully(data);
			dis.close();

			// Read the bytes in sets of 12 and use them to construct a GeoLocation object. The first 4 bytes are the
			// latitude, the next 4 the longitude, and the next 4 bytes are a timestamp.
			double RADIX = 100000F;
			// Trailing bytes short of a full 12-byte record are ignored, so 30 bytes give 2
			// records. Coordinates are divided by 100000: 6016987 becomes 60.16987.
			for (int i = 0; i < totalLen/12; i++) {
				// Unpack location data from byte array.
				long latInt = DataTools.unPackLong(data,i*12);
				long lngInt = DataTools.unPackLong(data,(i*12)+4);
				long timestamp = DataTools.unPackLong(data,(i*12)+8);

				// Create object.
				GeoLocation location = new GeoLocation(latInt/RADIX,lngInt/RADIX);

				// Append to results.
				result.add(new Lightning(timestamp,location));
			}
			Log.d(TAG,"parseBinaryLightningStream: done reading locations");

		} finally {
			in.close();
		}
		return result;
	}

	/**
	 * Retrieve a count of lightning events for the day identified by the timestamp in unixtimestamp.
	 * @param unixtimestamp 
	 * @return a long with the number of lightnings found.
	 */
	private  long getLightningCount(long unixtimestamp) {
		// The timestamp identifies the day for which the lightning count is retrieved.
		// Result: binary data with returned Long.
		String urlString = String.format(wsUrlLightningCount, unixtimestamp);
		Log.d(TAG,"getLightnings: URL: "+urlString);

		InputStream in = null;
		HttpURLConnection connection = null;
		long result = 0L;
		try {
			// A failed request returns 0, the same as a day with no lightning.
			connection = HTTPClient.connect(urlString,8000);
			in = connection.getInputStream();		
			// Read the returned bytes into a buffer and convert.
			byte[] buffer = new byte[connection.getContentLength()];
			DataInputStream dis = new DataInputStream(in);
			dis.readFully(buffer);
			dis.close();
			// Only the first 4 bytes are used, read as unsigned little-endian.
			result = DataTools.unPackLong(buffer,0);			
		} catch(Exception ex) {			
			Log.e(TAG,"getLightningCount: crash",ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		} 
		return result;		
	}

	/**
	 * Returns a collection of RadarImage objects for the given day. 
	 * All we do here is create a RadarImage for each interval from beg until end, in accordance with all related parameters.
	 * @param beg Timestamp used as seed for query, or start time.
	 * @param end Timestamp as end time.
	 * @param savePath Path to disk cache folder for which to store images retrieved from server.
	 * @return the images, or null if interval is not positive.
	 */
	private static RadarImageList getRainImages(long beg, long end, long interval, String savePath) {
		RadarImageList result = null;
		// An interval of zero or less, including a missing extra (-1), returns null instead of an
		// empty list.
		if (interval > 0) {
			result = new RadarImageList();
			for (long i = beg; i <= end;i += interval) {
				// A failed fetch adds a null entry, so the list keeps one slot per interval step.
				RadarImage radarImage = getRainImage(i,savePath);
				result.add(radarImage);
			}
		}
		return result;
	}
	/**
	 * Retrieve rainfall image from server, using the timestamp provided as seed for query.
	 * Saves binary image data to file system.
	 * @param unixtimestamp
	 * @param savePath Path to disk cache folder for which to store images retrieved from server.
	 * @return The RadarImage pointing to the image saved to the file system if successfully retrieved, else null. 
	 */
	private static RadarImage getRainImage(long unixtimestamp,String savePath) {
		// No parameters are passed to the web service apart from the timestamp. Returns a four byte timestamp followed by a PNG image in 
		// binary format.
		String urlString = String.format(wsUrlRain, unixtimestamp);
		Log.d(TAG,"getRainImage: URL: "+urlString);

		HttpURLConnection connection = null;
		RadarImage result = null;
		try {
			connection = HTTPClient.connect(urlString,20000);
			InputStream in = connection.getInputStream();		
			int totalLen = connection.getContentLength();
			result = parseBinaryRainStream(savePath,in, totalLen);
		} catch (Exception ex) {
			Log.e(TAG,"getRainImage: crash",ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return result;
	}
	/**
	 * Read from binary stream in and write out a PNG image file to disk.
	 * @param savePath Path to disk cache folder for which to store images retrieved from server.
	 * @param in The InputStream to read from.
	 * @param totalLen Total bytes expected to be in the stream.
	 * @return The RadarImage pointing to the image saved to the file system. 
	 * @throws IOException 
	 */
	private static RadarImage parseBinaryRainStream(String savePath,InputStream in, int totalLen) throws IOException  {
		FileOutputStream out = null;
		RadarImage radarImage = null;
		try {
			Log.d(TAG,"parseBinaryRainStream: Len="+totalLen);
			// First suck the data into a local byte array.
			byte[] data = DataTools.readBytes(in, totalLen);
			Log.d(TAG,"parseBinaryRainStream: Done reading image data");

			// The first 4 bytes appear to be a timestamp.
			long timestamp = DataTools.unPackLong(data,0);

			// The actual PNG image data is the remainder of the stream. Here we write it out to a file object.
			File destPNG = new File(savePath,"rain"+timestamp+".png");
			Log.d(TAG,"parseBinaryRainStream:Saving image to "+destPNG.getAbsolutePath());
			out = new FileOutputStream(destPNG);
			// Skips the 4-byte timestamp header. The file is named rain<timestamp>.png, so
			// 1500000000 becomes rain1500000000.png, and a repeated timestamp overwrites the same
			// file.
			out.write(data,4,totalLen-4);
			out.close();
			radarImage = new RadarImage(destPNG.getAbsolutePath(),timestamp);
		} finally {
			in.close();
			// Closes the file if the write threw before the close above.
			if (out != null) out.close();
		}

		return radarImage;
	}	
}
