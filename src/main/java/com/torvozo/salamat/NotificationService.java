/*
 * Runs one alarm-driven check for recent lightning strikes near the device and near saved places,
 * then posts or clears notifications and stops itself. Each start holds a partial wake lock and
 * arms the next exact alarm on KitKat and later. It quits early when no alert distance is set or
 * there is no network. It asks FMIDataService for the last ten minutes of strikes and, when a
 * device alert distance is set, connects a fused location client at the same time. The data
 * callback schedules startDistanceTaskAsync, which collects the locations and runs DistanceTask
 * off the main thread. DistanceTask compares each place's count with the count saved by the
 * previous run in the "prefs" store to decide on vibration and sound.
 */
package com.torvozo.salamat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateUtils;
import android.util.Log;

import com.torvozo.appframe.data.DataServiceReceiver;
import com.torvozo.appframe.map.GeoLocation;
import com.torvozo.appframe.map.MapItem;
import com.torvozo.salamat.data.DataServiceQueryKey;
import com.torvozo.salamat.data.DataServiceQueryType;
import com.torvozo.salamat.data.DataServiceResultPayloadType;
import com.torvozo.salamat.data.FMIDataService;
import com.torvozo.salamat.data.LightningList;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationService extends Service implements DataServiceReceiver.DataServiceListener, 
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * The alert list and the location-problem notice are posted and cancelled separately under
	 * these two ids.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final int LOCATION_ERROR_ID = 2;
	
	/**
	 * Three minutes between runs. It is the repeating interval before KitKat, and the delay of
	 * each rearmed exact alarm from KitKat on.
	 */
	private static final int INTERVAL_SECONDS = 60 * 3; 
	/**
	 * Ten seconds. It is the delay of the first alarm after setAlarms, and the extra wait for a
	 * location fix when the lightning data arrives first.
	 */
	private static final int START_DELAY_SECONDS = 10;
	/**
	 * Vibrator timings in milliseconds: no delay, 100 on, 100 off, 100 on. doVibrate passes repeat
	 * index -1, so the pattern plays once.
	 */
	private static final long[] VIBRATOR_PATTERN = new long[] {0,100,100,100};
	private static final String TAG = "NotificationService";
	
	/**
	 * apiConnect builds this only when a device alert distance is set. It is null otherwise, and
	 * again after apiDisconnect.
	 */
	private GoogleApiClient googleApiClient;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Strike list from the latest data result, read by DistanceTask on its background thread.
	 */
	private LightningList lightnings;
	private DataServiceReceiver receiver;
	/**
	 * The fix for this run, set by onLocationChanged or by the last-known fallback in
	 * startDistanceTaskAsync. currentLocationTime is its elapsedRealtime stamp, and 0 means no fix
	 * yet.
	 */
	private Location currentLocation;
	private long currentLocationTime = 0;
	/**
	 * Saved places from preferences, appended after the device entry; each one carries its own
	 * alertDistance.
	 */
	private MapItem[] myLocations;
	/**
	 * Derived in loadPreferences from the alert-sound setting and the ringer mode. A run actually
	 * vibrates or sounds only when a count has also risen.
	 */
	private boolean allowVibrate = false;
	private boolean allowSound = false;
	/**
	 * Alert radius around the device in km, the unit that distance() returns; 0 turns off every
	 * use of the device location.
	 */
	private int maxDistance = 0;
	private Uri ringtoneUri = null;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// A killed run is not restarted; the next alarm starts a fresh one instead.
		return START_NOT_STICKY;
	}
	
	/**
	 * Runs the start-up checks in order and launches the data request. Every early exit calls
	 * stopSelf, so onDestroy still releases the wake lock.
	 */
	private void handleIntent(Intent intent) {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// One lock for the service's life: a start during a run acquires it again, and the single
		// release in onDestroy still frees it.
		if (mWakeLock == null) {
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "salamat:wakelocktag");
			mWakeLock.setReferenceCounted(false);
		}
		mWakeLock.acquire();
		
		// Settings may have changed since the alarm was set. When no place has an alert distance,
		// no new alarm is armed and the chain of runs ends here.
		if (!isAlarmServiceRequired(this)) {
			Log.e(TAG, "Service not needed, quitting.");
			stopSelf();
			return;
		}
		// From KitKat on, the alarm fires only once, so the next one is armed before the network
		// check; a run without network still gets a successor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setNextAlarmKitKat();
		}
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network the data request cannot succeed, so this run ends and the next
		// alarm tries again.
		if (connManager.getActiveNetworkInfo() == null) {
			Log.e(TAG, "No network available, quitting.");
			stopSelf();
			return;
		}
		
		// clear the error notification if location services are disabled
		loadPreferences();
		// Only saved places are checked, so no location client is needed.
		if (maxDistance == 0) {
			clearNotification(this, LOCATION_ERROR_ID);
			startDataTaskAsync();
		} else {
			// The location client connects while the data request runs; onConnected then asks for
			// a single fix.
			if (checkGooglePlayServicesAvailable()) {
				apiConnect();
				startDataTaskAsync();
			} else {
				Log.e(TAG, "Google Play services unavailable, quitting.");
				stopSelf();
			}
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		requestLocationUpdate();
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mWakeLock.release();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// elapsedRealtime, not wall-clock time, so the staleness check in onPostExecute is not
		// thrown off by clock changes.
		currentLocationTime = SystemClock.elapsedRealtime();
		currentLocation = location;
		Log.d(TAG, "onLocationChanged: elapsedRealtime=" + currentLocationTime + 
				", location=" + (location != null ? location.getLatitude() + ";" + location.getLongitude() : "null"));
	}

	/**
	 * Asks for one high-accuracy fix that ends after a single update. If no fix has arrived,
	 * startDistanceTaskAsync removes the request.
	 */
	private void requestLocationUpdate() {
		try {
			LocationRequest request = new LocationRequest();
			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			request.setNumUpdates(1);
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
		} catch (Exception e) {
			Log.e(TAG, "requestLocationUpdate crash", e);
		}
	}

	private boolean checkGooglePlayServicesAvailable() {
		try {
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			// Any result other than SUCCESS, or an exception, makes handleIntent end the run.
			if (resultCode != ConnectionResult.SUCCESS) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "checkGooglePlayServicesAvailable crash", e);
			return false;
		}
	}

	private void apiConnect() {
		try {
			// Callbacks go to this service. Suspension and failure are ignored, which leaves
			// currentLocation null, and the run then works without a fresh fix.
			googleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
			googleApiClient.connect();
		} catch (Exception e) {
			Log.e(TAG, "apiConnect crash", e);
		}
	}

	private void apiDisconnect() {
		try {
			if (googleApiClient != null) {
				// A client still connecting has no updates to remove, but is disconnected all the same.
				if (googleApiClient.isConnected()) {
					LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
				}
				googleApiClient.disconnect();
				// Nulled so that startDistanceTaskAsync and later calls to this method skip the
				// client.
				googleApiClient = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "apiDisconnect crash", e);
		}
	}

	private void startDataTaskAsync() {
		try {
			// The query window is the ten minutes before now, in epoch milliseconds; for example,
			// an end of 1,000,000 gives a start of 400,000.
			long end = System.currentTimeMillis();
			// The Handler is bound to the main thread that calls this method, so
			// onReceiveDataServiceResult runs there.
			receiver = new DataServiceReceiver(new Handler());
			receiver.setListener(this);
			Intent intent = new Intent(this, FMIDataService.class);
			// This is the only job, with id 0; the callback only logs the id.
			intent.putExtra(DataServiceQueryKey.JobID, 0);
			intent.putExtra(DataServiceQueryKey.QueryTypeInt, DataServiceQueryType.FMILightningList);
			intent.putExtra(DataServiceQueryKey.ResultReceiver, receiver);
			intent.putExtra(DataServiceQueryKey.AuthKeyArray, getResources().getStringArray(R.array.auth_keys));
			intent.putExtra(DataServiceQueryKey.StartDateMsec, end - DateUtils.MINUTE_IN_MILLIS * 10);
			intent.putExtra(DataServiceQueryKey.EndDateMsec, end);
			startService(intent);
		} catch (Exception e) {
			Log.e(TAG, "startDataTaskAsync crash", e);
		}
	}
	
	@Override
	public Intent onSendDataServiceIntent(int jobId) {
		return null;
	}

	@Override
	public void onReceiveDataServiceResult(int jobId, int payloadType, Parcelable parcelable) {
		Log.d(TAG, "onReceiveDataServiceResult: jobId=" + jobId);
		try {
			// Only an FMI lightning list payload counts as success; anything else ends the run.
			if (parcelable != null && payloadType == DataServiceResultPayloadType.FMILightningList) {
				lightnings = (LightningList)parcelable;
				// A main-thread Handler, so startDistanceTaskAsync runs on the main thread, where
				// AsyncTask.execute has to be called.
				Handler handler = new Handler();
				// No wait is needed when a fix has already arrived or no device location is
				// wanted.
				if (currentLocation != null || maxDistance == 0) {
					handler.post(startDistanceTaskAsync);
				} else {
					// give the location request some time to deliver a fix
					handler.postDelayed(startDistanceTaskAsync, START_DELAY_SECONDS * DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				// On a failed or unexpected result, the location client is dropped and the run
				// ends without touching any notifications.
				apiDisconnect();
				stopSelf();
			}
		} catch (Exception e) {
			Log.e(TAG, "onReceiveDataServiceResult crash", e);
		}
	}

	/**
	 * Counts the strikes within each place's alertDistance and builds one text line for each place
	 * that has any; it returns null when no strike is near. Index 0 is the device entry (or null),
	 * followed by the saved places, in the order saveLastCount stores.
	 */
	private class DistanceTask extends AsyncTask<MapItem, Void, String[]> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
		 */
		boolean vibrate = false;
		boolean sound = false;
		
		@Override
		protected String[] doInBackground(MapItem... params) {
			try {
				long lightningNumber = 0;
				int[] counts = new int[params.length];
				Double[] closests = new Double[params.length];
				// Counts from the previous run, or all zeros when the stored list has a different
				// length, for example after a saved place was added.
				int[] lastCounts = loadLastCount(params.length);
				for (int i = 0; i < params.length; i++) {
					if (params[i] == null) {
						// location information unavailable
						counts[i] = lastCounts[i];
						lightningNumber += lastCounts[i];
					} else {
						for (MapItem item : lightnings) {
							if (item != null) {
								double distance = 
										NotificationService.this.distance(params[i].geoLocation, item.geoLocation);
								// An alertDistance of 0 or less turns a place off, and a strike at
								// exactly alertDistance still counts.
								if (params[i].alertDistance > 0 && distance <= params[i].alertDistance) {
									// Keeps the nearest strike in range; it stays null while
									// counts[i] is 0.
									if (closests[i] == null || closests[i] > distance) {
										closests[i] = distance;
									}
									counts[i]++;
									lightningNumber++;
								}
							}
						}
						Log.d(TAG, "[" + i + ";" + params[i].tag 
								+ "]: count=" + counts[i] + ", closest=" + closests[i]);
					}
				}
				// Saved before the alert decision, so the next run compares against this one.
				saveLastCount(counts);
				// check the time of location
				if (currentLocationTime == 0) {
					// adopt location time from last successful
					currentLocationTime = loadLocationTime();
				} else {
					// The fresh stamp is persisted so later runs without a fix can report how old
					// it is.
					saveLocationTime(currentLocationTime);
				}
				// This can be positive even when there are no text lines, if only carried-forward
				// counts exist; results is then empty and onPostExecute posts nothing.
				if (lightningNumber > 0) {
					List<String> results = new ArrayList<String>();
					for (int i = 0; i < params.length; i++) {
						StringBuilder sb = new StringBuilder();
						if (params[i] != null && counts[i] > 0) {
							// current_location is the tag that startDistanceTaskAsync gives the
							// device entry; it is shown under a localized label instead.
							if (params[i].tag.equals("current_location")) {
								sb.append(getString(R.string.alertrow_current_location));
							} else {
								sb.append(params[i].tag);
							}
							sb.append(": ");
							// closests[i] is always set here, because counts[i] > 0 means at least
							// one strike fell in range.
							DecimalFormat df = new DecimalFormat(getString(R.string.decimalformat_distance));
							// Several strikes show the count and the nearest distance; a single
							// strike shows only its distance.
							if (counts[i] > 1) {
								sb.append(getString(R.string.alertrow_n_distance, counts[i], df.format(closests[i])));
							} else {
								sb.append(getString(R.string.alertrow_one_distance, df.format(closests[i])));
							}
							results.add(sb.toString());
							Log.d(TAG, "DistanceTask: created new message: " + sb.toString());
						}
					}
					for (int i = 0; i < params.length; i++) {
						// A place triggers vibration or sound only when its count rose since the
						// last run. For example, going from 2 to 3 alerts, while going from 3 to 3
						// stays silent; falling counts never alert.
						vibrate |= allowVibrate && (counts[i] > lastCounts[i]);
						sound |= allowSound && (counts[i] > lastCounts[i]);
					}
					// Vibration and sound are both suppressed during a phone call, but the text is
					// still posted.
					if (vibrate) {
						vibrate = !isCallActive();
					}
					if (sound) {
						sound = !isCallActive();
					}
					return results.toArray(new String[results.size()]);
				} else {
					return null;
				}
			} catch (Exception e) {
				Log.e(TAG, "DistanceTask.doInBackground crash", e);
				return null;
			}
		}
		
		/**
		 * Runs on the main thread. It refreshes the location-problem notice, posts the alert list
		 * if there is one, and then ends the run.
		 */
		@Override
		protected void onPostExecute(String[] result) {
			// update error messages
			if (maxDistance == 0) {
				// location services disabled
				clearNotification(NotificationService.this, LOCATION_ERROR_ID);
			} else {
				long elapsedRealtime = SystemClock.elapsedRealtime();
				if (currentLocationTime == 0) {
					// location services temporarily disabled
					updateNotification(LOCATION_ERROR_ID, getString(R.string.alert_title_gps_problem), false, false, 
							getString(R.string.alert_title_gps_problem_message));
				} else if (currentLocationTime < (elapsedRealtime - DateUtils.MINUTE_IN_MILLIS)) {
					// location not updated for 1 min
					long minutes = (elapsedRealtime - currentLocationTime) / DateUtils.MINUTE_IN_MILLIS; 
					// The age is counted in whole minutes and rounded down; for example, a fix 150
					// s old gives 150000 / 60000 = 2.
					updateNotification(LOCATION_ERROR_ID, getString(R.string.alert_title_gps_problem), false, false, 
							getString(R.string.alert_title_gps_problem_message_mins, minutes)); 
				} else {
					clearNotification(NotificationService.this, LOCATION_ERROR_ID);
				}
			}
			// update notification
			if (result != null && result.length > 0) {
				try {
					updateNotification(NOTIFICATION_ID, 
							getString(R.string.alert_notification_title), vibrate, sound, result);
				} catch (Exception e) {
					Log.e(TAG, "DistanceTask.onPostExecute crash: updateNotification", e);
				}
			}
			// stop the service until the next alarm
			stopSelf();
		}
	}

	/**
	 * Runs on the main thread once the data has arrived, either at once or 10 s later. It settles
	 * the location, closes the client and starts DistanceTask.
	 */
	private Runnable startDistanceTaskAsync = new Runnable() {
		@Override
		public void run() {
			try {
				// cancel location callbacks and if the current location is not available grab the last known
				if (currentLocation == null && googleApiClient != null && googleApiClient.isConnected()) {
					LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, NotificationService.this);
					// grab the last known location if available
					LocationAvailability locAvailability = LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient);
					// The last known location is used only when the fused provider reports that a
					// location is available.
					if (locAvailability != null && locAvailability.isLocationAvailable()) {
						Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
						if (location != null) {
							currentLocation = location;
							// Stamped with the current time rather than the fix's own age, so
							// onPostExecute treats it as fresh.
							currentLocationTime = SystemClock.elapsedRealtime();
						}
					}
				}
				// The client is not needed after this point, and disconnecting also drops any
				// pending fix request.
				apiDisconnect();
				ArrayList<MapItem> input = new ArrayList<MapItem>();
				// add current location as the first item
				if (currentLocation == null) {
					// A null entry keeps index 0 reserved, so the saved places keep their
					// positions in the stored counts.
					input.add(null);
				} else {
					MapItem item = new MapItem();
					item.tag = "current_location";
					// The device entry uses the global alert distance, while saved places use
					// their own.
					item.alertDistance = maxDistance;
					item.geoLocation = new GeoLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
					input.add(item);
				}
				if (myLocations != null) {
					Collections.addAll(input, myLocations);
				}
				DistanceTask task = new DistanceTask();
				task.execute(input.toArray(new MapItem[input.size()]));
			} catch (Exception e) {
				Log.e(TAG, "startDistanceTaskAsync crash", e);
			}
		}
	};
	
	/**
	 * Plays VIBRATOR_PATTERN once, and does nothing when there is no vibrator.
	 */
	private void doVibrate() {
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(VIBRATOR_PATTERN, -1);
		}
	}
	
	/**
	 * Static, so that setAlarms can clear notices with any Context and without a running service.
	 */
	public static void clearNotification(Context context, int notificationId) {
		NotificationManager notificationManager = 
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

	/**
	 * Builds one notification on channel "salamat" and posts it, or posts nothing when messages is
	 * empty. Vibration is played directly here, not through the notification.
	 */
	private void updateNotification(int notificationId, String contentTitle, boolean vibrate, boolean sound,
			String ... messages) {
		if (messages == null || messages.length < 1) {
			return;
		}
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "salamat")
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(contentTitle);
		if (vibrate) {
			try {
				doVibrate();
			} catch (Exception e) {
				Log.e(TAG, "updateNotification: doVibrate() crashed", e);
			}
		}
		if (sound) {
			try {
				if (ringtoneUri == null) {
					// When no ringtone was chosen, the default notification sound is used.
					notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
							AudioManager.STREAM_NOTIFICATION);
				} else {
					notificationBuilder.setSound(ringtoneUri, AudioManager.STREAM_NOTIFICATION);
				}
			} catch (Exception e) {
				Log.e(TAG, "updateNotification: set notification sound crashed", e);
			}
		}
		// Several lines use the inbox style, one line per message. A single message, or any count
		// below Jelly Bean, shows only the first message as the content text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && messages.length != 1) {
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			for (String message : messages) {
				inboxStyle.addLine(message);
			}
			notificationBuilder.setStyle(inboxStyle);
		} else {
			notificationBuilder.setContentText(messages[0]);
		}
		// Tapping the notification opens MainActivity, with its declared parent stack for back
		// navigation.
		Intent resultIntent = new Intent(this, MainActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
		notificationBuilder.setContentIntent(resultPendingIntent);
		NotificationManager notificationManager = 
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O on, the channel has to exist before notify, and creating the same channel
		// id again is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.channel_name);
			NotificationChannel channel = new NotificationChannel("salamat", name, NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
		}
		if (notificationManager != null) {
			notificationManager.notify(notificationId, notificationBuilder.build());
		}
	}
	
	/**
	 * Calculate the distance in km between the two locations.
	 */
	private double distance(GeoLocation location1, GeoLocation location2) {
		final double R = 6371.0; // Radius of the earth
		double lat1 = Math.toRadians(location1.lat);
		double lat2 = Math.toRadians(location2.lat);
		double lon1 = Math.toRadians(location1.lng);
		double lon2 = Math.toRadians(location2.lng);
		// Haversine formula 
		double dlat = lat2 - lat1; 
		double dlon = lon2 - lon1; 
		double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + 
	           Math.cos(lat1) * Math.cos(lat2) * 
	           Math.sin(dlon / 2) * Math.sin(dlon / 2); 
		// Worked example: (0,0) to (0,1) gives dlon 0.017453 rad and a ≈ 7.615e-5, so c ≈ 0.017453
		// and d ≈ 6371 × 0.017453 ≈ 111.2 km.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)); 
		double d = R * c;
		return d;
	}

	/**
	 * Reads the alert settings into fields. A distance that cannot be parsed leaves maxDistance at
	 * 0, which turns off the device-location check.
	 */
	private void loadPreferences() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		if (sharedPref == null) {
			return;
		}
		String maxdistanceString = sharedPref.getString(getString(R.string.key_pref_alertdistance), 
				getString(R.string.pref_alertdistance_default));
		String myLocationsString = sharedPref.getString(getString(R.string.key_pref_savedlocations), 
				getString(R.string.pref_savedlocations_default));
		String alertSound = sharedPref.getString(getString(R.string.key_pref_alertsound), 
				getString(R.string.pref_alertsound_default));
		String ringtoneUriString = sharedPref.getString(getString(R.string.key_pref_alertringtone),
				getString(R.string.pref_alertringtone_default));
		if (maxdistanceString != null && maxdistanceString.length() > 0) {
			try {
				maxDistance = Integer.parseInt(maxdistanceString);
			} catch (Exception e) {
				Log.e(TAG, "loadPreferences crash: maxDistance", e);
			}
		}
		if (myLocationsString != null && myLocationsString.length() > 0) {
			myLocations = MapItem.deserializeCompatible(myLocationsString);
		}
		if (alertSound != null) {
			int ringerMode = getRingerMode();
			// Vibration needs "vibrate" in the setting and a normal or vibrate ringer. Sound needs
			// "sound" and a normal ringer, so silent mode suppresses both.
			allowVibrate = alertSound.contains("vibrate") && (ringerMode == AudioManager.RINGER_MODE_NORMAL 
					|| ringerMode == AudioManager.RINGER_MODE_VIBRATE);
			allowSound = alertSound.contains("sound") && ringerMode == AudioManager.RINGER_MODE_NORMAL;
		}
		if (ringtoneUriString != null) {
			try {
				ringtoneUri = Uri.parse(ringtoneUriString);
			} catch (Exception e) {
				Log.e(TAG, "Failed to parse ringtone uri:" + ringtoneUriString);
			}
		}
	}

	/**
	 * Loads previous lightning counts of the given previous state.
	 */
	private int[] loadLastCount(int length) {
		SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String resultString = prefs.getString("lastLightningCount", null);
		Log.d(TAG, "loadLastCount: " + resultString);
		if (resultString != null && resultString.length() > 0) {
			String[] splitted = resultString.split(";");
			Log.d(TAG, "loadLastCount: splitted.length=" + splitted.length);
			if (splitted.length == length) {
				int[] result = new int[length];
				for (int i = 0; i < result.length; i++) {
					if (splitted[i].length() > 0) {
						result[i] = Integer.valueOf(splitted[i]);
					} else {
						result[i] = 0;
					}
				}
				return result;
			} else {
				return new int[length];
			}
		} else {
			return new int[length];
		}
	}
	
	@SuppressLint("CommitPrefEdits")
	private void saveLastCount(int[] lastCounts) {
		SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (lastCounts != null && lastCounts.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < lastCounts.length; i++) {
				sb.append(lastCounts[i]);
				if (i < lastCounts.length - 1) {
					sb.append(";");
				}
			}
			prefs.edit().putString("lastLightningCount", sb.toString()).commit();
			Log.d(TAG, "saveLastCount: " + sb.toString());
		} else {
			prefs.edit().putString("lastLightningCount", null).commit();
			Log.d(TAG, "saveLastCount: null");
		}
	}
	
	/**
	 * Loads previous location time for the previous state.
	 */
	private long loadLocationTime() {
		SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Returns 0 when nothing was ever saved, which is the same value that means no fix.
		long time = prefs.getLong("lastLocationTime", 0);
		Log.d(TAG, "loadLocationTime: " + time);
		return time;
	}
	
	@SuppressLint("CommitPrefEdits")
	private void saveLocationTime(long time) {
		Log.d(TAG, "saveLocationTime: " + time);
		SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		prefs.edit().putLong("lastLocationTime", time).commit();
	}
	
	@SuppressLint("CommitPrefEdits")
	public static void resetStatistics(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		prefs.edit().putString("lastLightningCount", null).commit();
	}
	
	/**
	 * If the audio service fails, normal mode is assumed, which lets both kinds of alert through.
	 */
	private int getRingerMode() {
		try {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			return audioManager.getRingerMode();
		} catch (Exception e) {
			Log.e(TAG, "getRingerMode crash", e);
			return AudioManager.RINGER_MODE_NORMAL;
		}
 	}
	
	/**
	 * Only MODE_IN_CALL counts as a call; any other audio mode, or a failure, reports no call.
	 */
	private boolean isCallActive() {
		try {
			AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (manager.getMode() == AudioManager.MODE_IN_CALL) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "isCallActive crash", e);
		}
		return false;
	}
	
	/**
	 * Arms or cancels the alarm that starts this service, with the first run ten seconds later.
	 * Cancelling first replaces any earlier alarm that uses the same PendingIntent.
	 */
	public static void setAlarms(Context context, boolean resetStats) {
		boolean serviceRequired = isAlarmServiceRequired(context);
		if (resetStats) {
			resetStatistics(context);
		}
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntentService = PendingIntent.getService(context, 0, 
				new Intent(context, NotificationService.class), 0);
		alarmManager.cancel(pendingIntentService);
		
		if (serviceRequired) {
			Log.d(TAG, "turn on");
			// KitKat and later get one exact alarm, and each run arms the next one in
			// setNextAlarmKitKat; older versions repeat every three minutes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Log.d(TAG, "setExact");
				alarmManager.setExact(
						AlarmManager.ELAPSED_REALTIME_WAKEUP, 
						SystemClock.elapsedRealtime() + START_DELAY_SECONDS * 1000, 
						pendingIntentService);
			} else {
				Log.d(TAG, "setRepeating");
				alarmManager.setRepeating(
						AlarmManager.ELAPSED_REALTIME_WAKEUP, 
						SystemClock.elapsedRealtime() + START_DELAY_SECONDS * 1000, 
						INTERVAL_SECONDS * 1000, 
						pendingIntentService);
			}
		} else {
			Log.d(TAG, "turn off");
			alarmManager.cancel(pendingIntentService);
			// When alerts are off, both notices are cleared as well.
			clearNotification(context, LOCATION_ERROR_ID);
			clearNotification(context, NOTIFICATION_ID);
		}
	}

	/**
	 * True when the device alert distance is not the string "0", or when any saved place has a
	 * positive alertDistance. A failure while reading the settings counts as not required.
	 */
	private static boolean isAlarmServiceRequired(Context context) {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String maxdistance = pref.getString(context.getString(R.string.key_pref_alertdistance), 
					context.getString(R.string.pref_alertdistance_default));
			MapItem[] myLocations = MapItem.deserializeCompatible(
					pref.getString(context.getString(R.string.key_pref_savedlocations), 
					context.getString(R.string.pref_savedlocations_default)));
			if (!"0".equals(maxdistance)) {
				return true;
			} else if (myLocations != null && myLocations.length > 0) {
				for (MapItem item : myLocations) {
					if (item != null && item.alertDistance > 0) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "isAlarmServiceRequired crash", e);
		}
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setNextAlarmKitKat() {
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntentService = PendingIntent.getService(this, 0, 
				new Intent(this, NotificationService.class), 0);
		alarmManager.cancel(pendingIntentService);
		alarmManager.setExact(
				AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				SystemClock.elapsedRealtime() + INTERVAL_SECONDS * 1000, 
				pendingIntentService);
	}
}
