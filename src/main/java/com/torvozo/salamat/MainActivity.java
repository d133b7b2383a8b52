/*
 * Shows a raster map with recent lightning strikes, the user's own and saved locations, and
 * flash-rate statistics, and offers a time machine that replays one chosen day. A one-second timer
 * counts down to the next fetch and then starts a data service. Results come back through a
 * DataServiceReceiver to onReceiveDataServiceResult, which keeps only an answer whose job number
 * matches the current one, converts geo positions to pixels and stores the lists in a MapItemCache
 * under fixed keys. Time machine mode stops the live timer and loads a whole day once, then shows
 * one-hour windows picked by a seek bar that is either dragged or advanced by a playback timer.
 * Location comes from the fused location API after the Google API client connects in onResume.
 * Every cache put is made while holding MapItemCache.lock.
 */
package com.torvozo.salamat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvozo.appframe.data.DataServiceReceiver;
import com.torvozo.appframe.map.GeoLocation;
import com.torvozo.appframe.map.MapItem;
import com.torvozo.appframe.map.MapItemCache;
import com.torvozo.appframe.map.MapItemList;
import com.torvozo.appframe.map.MapItemMarkerType;
import com.torvozo.appframe.map.RasterMapInfo;
import com.torvozo.appframe.map.RasterMapView;
import com.torvozo.appframe.net.HttpDownloader;
import com.torvozo.appframe.ui.GraphView;
import com.torvozo.salamat.data.AOEDataService;
import com.torvozo.salamat.data.DataServiceQueryKey;
import com.torvozo.salamat.data.DataServiceQueryType;
import com.torvozo.salamat.data.DataServiceResultPayloadType;
import com.torvozo.salamat.data.FMIDataService;
import com.torvozo.salamat.data.Lightning;
import com.torvozo.salamat.data.LightningList;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An Activity displaying a map and the objects from the list as the points of
 * interest. Stuff is periodically refreshed using a timer task. Also
 * this activity contains a time machine with which you can retrospect
 * lightning information at a given date and time.
 */
public class MainActivity extends AppCompatActivity implements
        DataServiceReceiver.DataServiceListener,
        DatePickerFragment.DateDialogListener,
        SeekBar.OnSeekBarChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationListener,
		HttpDownloader.HttpDownloaderListener
		{

	// ----------------------------------------------------------
    // Constants
    // ----------------------------------------------------------

	// This is for determining whether the Receiver is invoked for the
	// latest job or not
	private volatile int job;

	private final static String TAG = "MainActivity";

	/**
	 * Keys under which poiCache holds the time machine day, the latest live strikes and the own
	 * and saved location markers.
	 */
	private final static String TMLIGHTNINGLISTKEY = "tmlightninglist";

	private final static String MAINLIGHTNINGLISTKEY = "mainlightninglist";

	private final static String MYLOCATIONSLISTKEY = "mylocationslist";

	/**
	 * Request codes that route the Google Play resolution result and the location permission
	 * result back to this activity.
	 */
	private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	private final static int MY_PERMISSIONS_REQUEST_LOCATION = 9999;

	// Time interval in seconds between updates
	private static final long INTERVAL = 30;

	// Time interval in millis for status updates
	private static final long STATUS_INTERVAL = 1000;

    // ----------------------------------------------------------
    // Variables
    // ----------------------------------------------------------

	// This is the mapview showing the map with markers, own location etc.
	private RasterMapView mapView;

	// Whether the last update failed
	private boolean lastfailed;

	// Current display preferences
	private String color;
	private String markerColor;
	private String map;
	/**
	 * Preference values kept as strings. locationInterval holds seconds: -1 means no automatic
	 * updates and 0 means a single update, as onConnected reads it.
	 */
	private String locationInterval = "5";

	/**
	 * Set while a one-shot location request made from the menu is waiting. onLocationChanged
	 * clears it, closes the progress dialog and centers the map.
	 */
	private boolean pendingManualLocationUpdate;
	// Cached lists of map items
	private MapItemCache poiCache;

	// This is the indicator for the next update time
	private long next;

	// This is the local time of the last update
	private Date last;

	/**
	 * Status lines for the last update time and the countdown. status() writes them on the UI
	 * thread.
	 */
	private TextView nextUpdate;
	private TextView update;

	// This is the indicator for whether the animation is running or not
	public boolean animPlaying;

	// For time machine
	private Calendar tmEnd;
	/**
	 * tmEnd is the moment the day was picked, and seek bar positions later than it are refused.
	 * tmDate is the moment being shown: setTmTime rewrites its hour, minute and second while the
	 * date stays the chosen day.
	 */
	private Calendar tmDate;
	/**
	 * Seek bar position from a drag in progress. Non-null means onStopTrackingTouch still has to
	 * redraw the map; null means nothing is pending.
	 */
	private Integer tmPos = null;
	private GraphView tmGraph;
	private SeekBar tmSeekBar;
	private ImageButton tmPlayButton;
	private ImageButton tmPauseButton;
	private ImageButton tmDateButton;
	private RelativeLayout tmLayout;
	private TextView tmStatus;
    /**
     * Seconds per seek bar step, read from resources in onCreate. It must divide 86400 so that the
     * steps cover a day exactly.
     */
    private int tmStepSeconds;

	// Timer task for the periodic status and data updates, and the timers that run it and playback
	private UpdateTimerTask updateTimerTask;
	/**
	 * A cancelled Timer cannot be scheduled again, so startScheduledUpdates and startAnimation
	 * each create a new one.
	 */
	private Timer updateTimer;
	private Timer animTimer;

	/**
	 * Passed inside each service intent, so that results reach onReceiveDataServiceResult through
	 * the listener set in onResume.
	 */
	private DataServiceReceiver receiver;

	/**
	 * Kept from onPrepareOptionsMenu so that busy() can swap the refresh item's action view. It
	 * stays null until the menu is first prepared.
	 */
	private Menu optionsMenu;

	/**
	 * progressDialog covers the download of a time machine day and is cleared when the result
	 * arrives. locationProgress covers a manual location request.
	 */
	private ProgressDialog progressDialog;
	private ProgressDialog locationProgress;

	// Location stuff
	private GoogleApiClient googleApiClient;
	private Location lastLocation;
	/**
	 * Interval in milliseconds of the last location request. It is kept so the same request can be
	 * repeated once the permission dialog grants access.
	 */
	private long reqInterval = 0;
	/**
	 * Set once in onCreate. When it is false, onResume returns early, so no map, timers or
	 * location work are started.
	 */
	private boolean googleServicesAvailable;

    /**
     * User-saved places, decoded from preferences in each onResume and drawn together with the own
     * position.
     */
    private MapItem[] savedLocations;

    /**
     * Point the map's distance meter measures from: the own location, or a saved location flagged
     * with distanceMeter when there is one.
     */
    private MapItem distancePoi;

    // ----------------------------------------------------------
    // Interfaces
    // ----------------------------------------------------------

    /**
     * This is the timer task that is executed every status interval, in this
     * case once a second.
     */
    private class UpdateTimerTask extends TimerTask {
        /**
         * Runs on the Timer thread once per STATUS_INTERVAL. With no job outstanding, it either
         * counts next down by one while showing the countdown, or starts a fetch once next has
         * reached zero. While a job runs, it only shows the in-progress status.
         */
        @Override
        public void run() {

            // job is zero when no service request is outstanding. onReceiveDataServiceResult and
            // stopScheduledUpdates set it back to zero.
            if (job == 0) {

                if (next > 0) {
                    // This runs on the Timer thread and menu views must be changed on the UI
                    // thread, hence runOnUiThread around busy().
                    runOnUiThread(new Runnable() {
                        public void run() {
                            busy(false);
                        }
                    });

                    if (lastfailed) {
                        status(Status.Failed, last, next);
                    } else {
                        status(Status.OK, last, next);
                    }

                    // Each tick is one second, so next counts seconds. With INTERVAL at 30, there
                    // are 30 countdown ticks after a result before the next fetch starts.
                    next--;

                } else {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            busy(true);
                        }
                    });

                    Log.d(TAG, "UpdateTimerTask: starting FMIDataService");

                    // last is the moment of the fetch. It is shown as the last update time, and
                    // onReceiveDataServiceResult measures the statistics from it.
                    last = new Date();
                    next = INTERVAL;
                    // Job number 1 marks a live fetch. Only a result carrying the same number is
                    // accepted.
                    job = 1;

                    Intent intent = new Intent(MainActivity.this, FMIDataService.class);

                    intent.putExtra(DataServiceQueryKey.JobID, job);
                    intent.putExtra(DataServiceQueryKey.QueryTypeInt, DataServiceQueryType.FMILightningList);
                    intent.putExtra(DataServiceQueryKey.ResultReceiver, receiver);
                    intent.putExtra(DataServiceQueryKey.AuthKeyArray, getResources().getStringArray(R.array.auth_keys));
                    // The query covers the hour before now: the start is last minus 3,600,000 ms.
                    intent.putExtra(DataServiceQueryKey.StartDateMsec, last.getTime() - 1 * 60 * 60 * 1000);
                    intent.putExtra(DataServiceQueryKey.EndDateMsec, last.getTime());

                    MainActivity.this.startService(intent);
                }

            } else {

                status(Status.InProgress, last, next);

            }

        }

    }

    /**
     * Codes for status(). OK shows the last time and countdown in green, Failed shows the failure
     * text in red with the countdown, and InProgress shows the updating text.
     */
    private class Status {
        final static int OK = 0;
        final static int Failed = 1;
        final static int InProgress = 2;
    }

    /**
     * Animation task advancing the time machine seek bar.
     */
    private class AnimTask extends TimerTask {

        /**
         * Advances the seek bar one step per tick and wraps from the last position back to 0. The
         * seek bar listener then moves the map to the new time.
         */
        @Override
        public void run() {

            // Stopping the animation clears animPlaying and cancels its timer; a tick that still
            // runs after that cancels the task.
            if (animPlaying) {

                int pos = tmSeekBar.getProgress();

                // Positions beyond tmEnd are also wrapped to 0 by onProgressChanged while playing,
                // so playback of today's date loops before reaching times after the moment it was
                // picked.
                if (pos >= tmSeekBar.getMax()) {
                    tmSeekBar.setProgress(0);
                } else {
                    tmSeekBar.setProgress(++pos);
                }

            } else {
                cancel();
            }
        }
    }

    // ----------------------------------------------------------
    // Interface methods
    // ----------------------------------------------------------

    @SuppressLint({ "CommitPrefEdits", "ApplySharedPref" })
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are settled before the layout is inflated, and the view fields are looked up
        // here before onResume uses them.
        super.onCreate(savedInstanceState);

        tmStepSeconds = getResources().getInteger(R.integer.tm_step_seconds);

        // Sanity check - tm_step_seconds must be an integer divisor of 86400
        if ((60 * 60 * 24) % tmStepSeconds != 0) {
            // With a step of 300 seconds a day has 288 positions. A step of 7 seconds leaves a
            // remainder of 6 and is rejected here.
            throw new AssertionError("Invalid value for tm_step_seconds: " + tmStepSeconds);
        }

        // Check Google Play services is available
        googleServicesAvailable = checkGooglePlayServicesAvailable();

        // Set default values
        markerColor = getString(R.string.pref_markercolor_default);
        color = getString(R.string.pref_mapcolor_default);
        map = getString(R.string.pref_map_default);
        locationInterval = getString(R.string.pref_locationintervalsecs_default);
        poiCache = new MapItemCache();

        // new Handler() created here is bound to the UI thread's looper.
        receiver = new DataServiceReceiver(new Handler());

        // Set defaults and read parameters
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

        // Read the distance and sound settings here for non-pro apps
        String distance = p.getString(getString(R.string.key_pref_alertdistance),
                getString(R.string.pref_alertdistance_default));
        String sound = p.getString(getString(R.string.key_pref_alertsound),
                getString(R.string.pref_alertsound_default));
        String ringtone = p.getString(getString(R.string.key_pref_alertringtone),
                getString(R.string.pref_alertringtone_default));

        // For a locked app, every preference is wiped and reset to its default on each start. The
        // three alert settings read just above are the exception and are written back.
        if (!SalamatApplication.isUnlocked(this)) {
            // Reset preferences
            p.edit().clear().commit();
            // readAgain set to true forces the defaults to be written again, even though they were
            // applied once before the clear.
            PreferenceManager.setDefaultValues(this, R.xml.prefs, true);
            p.edit()
                    .putString(getString(R.string.key_pref_alertdistance), distance)
                    .putString(getString(R.string.key_pref_alertsound), sound)
                    .putString(getString(R.string.key_pref_alertringtone), ringtone)
                    .commit();
        }

        // This is to make the app fullscreen, hide the status bar etc.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Title area icon
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);
        setSupportActionBar(toolbar);

        tmLayout = (RelativeLayout) findViewById(R.id.tmLayout);

        tmStatus = (TextView) findViewById(R.id.tmStatus);

        tmSeekBar = (SeekBar) findViewById(R.id.seekBar);

        tmGraph = (GraphView) findViewById(R.id.tmGraph);
        // The graph spans one day in seconds, matching the seek bar range.
        tmGraph.setTimeSpan(60 * 60 * 24);
        tmGraph.setBaseColor(Color.argb(255, 143, 143, 143));

        tmPlayButton = (ImageButton) findViewById(R.id.tm_play);

        tmPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAnimation();
            }
        });

        tmPauseButton = (ImageButton) findViewById(R.id.tm_pause);

        tmPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAnimation();
            }
        });

        tmDateButton = (ImageButton) findViewById(R.id.tm_date);

        tmDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeMachine(false);
            }
        });

        // The panel starts hidden. The rest of the class checks its visibility to tell whether
        // time machine mode is on.
        tmLayout.setVisibility(View.GONE);

        if (tmSeekBar != null) {
            // Positions run from 0 to the steps per day minus one. With 300-second steps that is
            // 0..287, and the last position is 23:55:00.
            tmSeekBar.setMax(60 * 60 * 24 / tmStepSeconds - 1);
            tmSeekBar.setOnSeekBarChangeListener(this);
        }

        // Views showing the last and next update time
        update = (TextView) findViewById(R.id.update);
        nextUpdate = (TextView) findViewById(R.id.next_update);

        mapView = (RasterMapView) findViewById(R.id.imageView);

        // Without Google Play services no API client is built, so onStop skips the location
        // teardown.
        if (googleServicesAvailable) {

            // About the notifications
            notification();

            setupGoogleApi();
        }

    }

    @Override
    public Intent onSendDataServiceIntent(int jobId) {
        return null;
    }

	@Override
	public void onBackPressed() {

		// Back in time machine mode leaves that mode: playback stops, the panel hides, and live
		// updates restart with next at zero, so a fetch starts on the first tick.
		if (tmLayout.getVisibility() == View.VISIBLE) {
			stopAnimation();
			tmLayout.setVisibility(View.GONE);
			tmGraph.clearItems();
			stopScheduledUpdates();
			next = 0;
			startScheduledUpdates(next, STATUS_INTERVAL);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * This gets called when the user quits the app.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (googleApiClient != null) {
			// A client still connecting has no updates to remove, but is disconnected all the same.
			if (googleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
			}
			googleApiClient.disconnect();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

        if (mapView != null) {
            mapView.recycle();
        }
	}

	// On resume is where we start the timer, and load the map and refresh the
	// list of observations
	@Override
    protected void onResume() {
        super.onResume();

		// When services are missing, checkGooglePlayServicesAvailable has already shown a dialog
		// or called finish, so nothing else is set up.
		if (!googleServicesAvailable) {
			return;
		}

		if (googleApiClient != null) {
			// Connecting here and disconnecting in onStop ties location updates to the visible
			// period. onConnected then starts the requests.
			googleApiClient.connect();
		}

        // This is to force the regeneration of the options menu
        supportInvalidateOptionsMenu();

        // Read preferences
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

        String newMap = p.getString(getString(R.string.key_pref_map),
                getString(R.string.pref_map_default));
        String newColor = p.getString(getString(R.string.key_pref_mapcolor),
                getString(R.string.pref_mapcolor_default));

        String newMarkerColor = p.getString(getString(R.string.key_pref_markercolor),
                getString(R.string.pref_markercolor_default));

        String newLocationInterval = p.getString(getString(R.string.key_pref_locationintervalsecs),
                getString(R.string.pref_locationintervalsecs_default));

        String newSavedLocationsStr = p.getString(getString(R.string.key_pref_savedlocations),
                getString(R.string.pref_savedlocations_default));


        /**
         * The values are compared with the current values in order to handle
         * changes, which might be made when the app is in the background
         */
        if (mapView.getMap() == null || !newMap.equals(map)) {
            // A new map invalidates pixel positions, so the loaded time machine day is converted
            // again against it.
            setMap(newMap, lastLocation, newColor);
            // Convert pixel locations
            if (tmLayout.getVisibility() == View.VISIBLE) {
                synchronized (MapItemCache.lock) {
                    MapItemList mapItemList = poiCache.get(TMLIGHTNINGLISTKEY);
                    if (mapItemList != null) {
                        RasterMapInfo info = mapView.getMap();
                        if (info != null) {
                            for (MapItem t : mapItemList) {
                                t.pixelLocation = info.geoToPixelCoordinates(t.geoLocation);
                            }
                        }
                    }
                }
            }
        } else if (!newColor.equals(color)) {
            // With the same map and only a new color, the view is recolored without reloading the
            // map.
            setMapColor(newColor);
        }

        // The fields are updated after the comparison, so the next resume compares against these
        // values.
        map = newMap;
        color = newColor;
        markerColor = newMarkerColor;
        locationInterval = newLocationInterval;

        // Saved locations are decoded on every resume, so edits made in settings take effect.
        savedLocations = MapItem.deserializeCompatible(newSavedLocationsStr);

        // Update the saved locations notifications or throw them away
        NotificationService.setAlarms(this, false);


        // Reset the status texts
        if (update != null) {
            // Cleared so that no stale countdown shows before the first tick.
            update.setTextColor(Color.GREEN);
            update.setText("");
            nextUpdate.setTextColor(Color.GREEN);
            nextUpdate.setText("");
        }

		Log.d(TAG, "onResume: location: " +
				(lastLocation != null ? lastLocation.getLatitude() + " " + lastLocation.getLongitude() : "null"));

        // ---------------------------------------------
        // Initialize the ad for non-paying users
        // ---------------------------------------------

        AdView adView = (AdView) findViewById(R.id.adView);

        // Unlocked apps get the distance meter and no ad. Locked apps lose the meter, load an ad
        // and may see the purchase prompt.
        if (SalamatApplication.isUnlocked(this)) {
            mapView.enableDistanceMeter(true);
            if (adView != null) {
                adView.setVisibility(View.GONE);
                adView.destroy();
            }
        } else {
            mapView.enableDistanceMeter(false);
            if (adView != null) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(adRequest);
            }

            // Counts this start and may show the one-time purchase prompt.
            unlockerAlert(false);
        }

        // Now, finally start the timers

		receiver.setListener(this);

        // Own and saved markers are rebuilt against the map set above, then handed to the view
        // together with the distance point.
        updateOwnLocations();

        mapView.setPoiLists(null, poiCache.get(MYLOCATIONSLISTKEY));
        mapView.setDistancePoi(distancePoi);

        // The status updates are performed within UpdateTimerTask, and it is
        // scheduled to be executed on the update interval.

        if (tmLayout.getVisibility() == View.VISIBLE) {

            // If in TM, update the display
            updateTimeMachine();

        } else {

            // With next at 0 and no start delay, the first tick starts a fetch immediately.
            next = 0;

            startScheduledUpdates(next, STATUS_INTERVAL);
        }
    }

/**
     * Stuff to do when the app is put to background, such as stopping the
     * status updates and the animation.
     */
    @Override
    protected void onPause() {
        // Stopping the timer also sets job to 0. A fetch that finishes while paused is therefore
        // ignored, and onResume restarts the countdown from zero.
        super.onPause();

        // Reset the status texts
        if (update != null) {
            update.setTextColor(Color.GREEN);
            update.setText("");
            nextUpdate.setTextColor(Color.GREEN);
            nextUpdate.setText("");
        }
		// Stop the status updates

		stopScheduledUpdates();
        stopAnimation();

    }

    @Override
	public void onLocationChanged(Location location) {

		Log.d(TAG, "onLocationChanged: " +
				(location != null ? location.getLatitude() + " " + location.getLongitude() : "null"));

		// Every fix replaces lastLocation. The own-location marker list is then rebuilt and set as
		// list 1, while the strike list is list 0.
		lastLocation = location;
        // If pending update, zoom and center to the user location marker
        if (pendingManualLocationUpdate) {
            pendingManualLocationUpdate = false;
            locationProgress.dismiss();
            centerAt(lastLocation);
        }

        updateOwnLocations();
        mapView.setPoiList(1, poiCache.get(MYLOCATIONSLISTKEY), false);
        mapView.setDistancePoi(distancePoi);
	}


    /** Update and create the Options menu. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is kept for busy() and rebuilt on each call, because the unlocked state decides
		// which layout is inflated. supportInvalidateOptionsMenu in onResume triggers this.
		this.optionsMenu = menu;

		menu.clear();

        MenuInflater inflater = getMenuInflater();

        if (SalamatApplication.isUnlocked(this)) {
            inflater.inflate(R.menu.main_unlocked, menu);
        } else {
            inflater.inflate(R.menu.main, menu);
        }

        return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_location:
                // locationInterval is a preference string in seconds, and -1 means automatic
                // updates are off.
                long interval = Long.parseLong(locationInterval);

                // Manual location request when automatic updates are off

                if (!pendingManualLocationUpdate && interval == -1) {
                    // With automatic updates off, the button asks for one fix and waits behind a
                    // cancellable dialog. Cancelling removes the request and clears the flag.
                    pendingManualLocationUpdate = true;

                    locationProgress = new ProgressDialog(this);

                    locationProgress.setIndeterminate(true);
                    locationProgress.setCancelable(true);
                    locationProgress.setCanceledOnTouchOutside(false);

                    locationProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingManualLocationUpdate = false;
                            if (googleApiClient != null && googleApiClient.isConnected()) {
                                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, MainActivity.this);
                            }
                        }
                    });

                    locationProgress.show();

                    // Require an update (once)
                    requestLocationUpdates(0, false);
                } else if (lastLocation != null) {
                    // With updates running, or a manual request already pending, the last known
                    // fix is used if there is one.
                    Log.d(TAG, "onOptionsItemSelected: action_location: " + lastLocation.getLatitude() + " " + lastLocation.getLongitude());
                    centerAt(lastLocation);
                } else {
                    Toast.makeText(this, R.string.location_not_available, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.action_timemachine:
                // Passing true lets this menu item also close the time machine when it is open.
                timeMachine(true);
                break;

            case R.id.action_update:
                // A manual refresh only zeroes the countdown, so the next tick fetches. While a
                // job is running, the press has no effect.
                if (job == 0) {
                    next = 0;
                }
                break;

            case R.id.action_prefs:
                preferences();
                break;

            case R.id.action_unlocker:
                unlockerAlert(true);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
	}

    @Override
    public void onDateSelected(Calendar calendar) {
        // Picking a date opens the panel. tmEnd is set to now, which limits the positions that can
        // be reached on today's date.
        tmLayout.setVisibility(View.VISIBLE);
        tmEnd = Calendar.getInstance();

        tmDate = (Calendar) calendar.clone();

        // Position 0 sets tmDate to the start of the chosen day.
        setTmTime(0);

        // A picked moment later than now has no data. All controls except the date button are
        // disabled, and the live timer is stopped.
        if (calendar.after(Calendar.getInstance())) {
            tmPauseButton.setEnabled(false);
            tmPlayButton.setEnabled(false);
            tmSeekBar.setEnabled(false);
            tmDateButton.setEnabled(true);
            SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format), Locale.US);
            tmStatus.setText(String.format(getString(R.string.timemachine_error), formatter.format(tmDate.getTime())));

			stopScheduledUpdates();
        } else {
            // Store the last date selected for future usage
            getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("timeMachineLastMsec", calendar.getTimeInMillis()).apply();
            initTimeMachine();
        }
    }

	/**
	 * Maps a seek bar position to tmDate and refuses times after tmEnd. Changes made by code
	 * (fromUser false), such as playback ticks, redraw the map at once. User drags only update the
	 * label and leave the redraw to onStopTrackingTouch through tmPos.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        tmPos = seekBar.getProgress();

        if (tmStatus != null && tmDate != null) {
            setTmTime(tmPos);
            // Past tmEnd while playing, playback wraps to the start of the day. When not playing,
            // the position is walked back one step at a time to the last one not after tmEnd. For
            // example, with 300-second steps and tmEnd at 14:07, position 170 (14:10) moves back
            // to 169 (14:05).
            if (tmDate.after(tmEnd)) {

                if (animPlaying) {
                    seekBar.setProgress(0);
                } else {
                    while (tmDate.after(tmEnd) && tmPos >= 0) {
                        setTmTime(--tmPos);
                    }
                    // setProgress calls this listener again with fromUser false when the value
                    // changes, and that call redraws the map for the accepted position.
                    seekBar.setProgress(tmPos);
                }

                // null marks that no drag result is left to apply.
                tmPos = null;
                return;
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_time_format), Locale.US);

                tmStatus.setText(String.format(getString(R.string.timemachine_status), formatter.format(tmDate.getTime())));
            }
        }

        if (!fromUser) {
            updateTimeMachine();
            tmPos = null;
        }

	}


	/**
	 * Touching the bar stops playback so the timer and the drag do not both move it.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		stopAnimation();
	}

    public void onStopTrackingTouch(SeekBar seekBar) {
        // tmPos is non-null here only when the drag ended on an accepted time.
        if (tmPos != null) {
            updateTimeMachine();
            tmPos = null;
        }
	}


	@Override
    public void onReceiveDataServiceResult(int jobId, int payloadType, Parcelable obj) {

        Log.d(TAG, "onReceiveDataServiceResult: jobId=" + jobId);

        // Results from an older job are dropped here. So is any result that arrives after
        // stopScheduledUpdates or a cancelled progress dialog set job to 0.
        if (jobId != job) {
            // Not the latest job - throw everything away
            return;
        }

        // Accepting a result ends the job, which lets UpdateTimerTask count down again.
        job = 0;

        RasterMapInfo info = mapView.getMap();

        switch (payloadType) {
            case DataServiceResultPayloadType.AOELightningList:
                // Time machine data
                if (obj != null) {
                    // For the time machine day, pixels are computed once for the whole day.
                    // updateTimeMachine later picks hour windows from the cached list.
                    LightningList obs = (LightningList) obj;

                    // Convert geo locations to pixel locations on the current map
                    for (MapItem t : obs) {
                        t.pixelLocation = info.geoToPixelCoordinates(t.geoLocation);
                    }

                    synchronized (MapItemCache.lock) {
                        poiCache.put(TMLIGHTNINGLISTKEY, obs);
                    }

                    // With data loaded, play and the seek bar are enabled and the position goes
                    // back to the start of the day.
                    tmPauseButton.setEnabled(false);
                    tmPlayButton.setEnabled(true);
                    tmSeekBar.setEnabled(true);
                    tmDateButton.setEnabled(true);
                    tmSeekBar.setProgress(0);

                    tmGraph.clearItems();
                    tmGraph.addAllItems(obs);
                    updateTimeMachine();

                } else {

                    // With no data, an empty list is cached so later window lookups find nothing
                    // rather than an earlier day.
                    synchronized (MapItemCache.lock) {
                        poiCache.put(TMLIGHTNINGLISTKEY, new LightningList());
                    }

                    SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format), Locale.US);
                    tmStatus.setText(String.format(getString(R.string.timemachine_error), formatter.format(tmDate.getTime())));

                    tmDateButton.setEnabled(true);
                    tmPauseButton.setEnabled(false);
                    tmPlayButton.setEnabled(false);
                    tmSeekBar.setEnabled(false);
                    tmSeekBar.setProgress(0);
                }
                // The download dialog is closed whatever the outcome.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                break;

            case DataServiceResultPayloadType.FMILightningList:
                // Latest lightning data
                if (obj != null) {
                    LightningList obs = (LightningList) obj;
                    // Current Unix time in seconds, handed to Lightning.setMarkers for the live
                    // list.
                    long now = System.currentTimeMillis() / 1000;

                    Lightning.setMarkers(obs, now);

                    // Convert geo locations to pixel locations on the current map
                    for (MapItem t : obs) {
                        t.pixelLocation = info.geoToPixelCoordinates(t.geoLocation);
                    }

                    // The list is cached, shown as list 0, and counted for statistics relative to
                    // last, the moment the fetch started.
                    synchronized (MapItemCache.lock) {
                        lastfailed = false;
                        poiCache.put(MAINLIGHTNINGLISTKEY, obs);
                        mapView.setPoiList(0, obs, true);
                        updateStats(obs, last.getTime() / 1000);
                    }

                } else {
                    // A failed fetch clears the strikes on the map and the statistics. lastfailed
                    // then turns the status red until a later fetch succeeds.
                    LightningList obs = new LightningList();

                    synchronized (MapItemCache.lock) {
                        poiCache.put(MAINLIGHTNINGLISTKEY, obs);
                        mapView.setPoiList(0, obs, true);
                        updateStats(obs, last.getTime() / 1000);
                    }
                    lastfailed = true;
                }

                break;

            default:
                break;
        }

	}


    /**
     * Wraps a location fix as a MapItem so both overloads share the marker setup.
     */
    private void addPOI(RasterMapInfo info, MapItemList mapItemList, Location location, String markerColor) {
        MapItem poi = new MapItem();
        poi.geoLocation = new GeoLocation(location.getLatitude(), location.getLongitude());

        addPOI(info, mapItemList, poi, markerColor);
    }

    private void addPOI(RasterMapInfo info, MapItemList mapItemList, MapItem poi, String markerColor) {
        // The geo position is converted with the current map, so the pixel location holds only
        // until the map changes.
        poi.pixelLocation = info.geoToPixelCoordinates(poi.geoLocation);
        // Own and saved locations are drawn as halos.
        poi.markerType = MapItemMarkerType.CrossHair;
        // markerColor must be a string that Color.parseColor accepts; that call throws
        // IllegalArgumentException on an unknown format.
        poi.markerColor = Color.parseColor(markerColor);

        mapItemList.add(poi);
    }

    /**
     * With usePrevious true and the panel open, this acts like Back and leaves time machine mode.
     * Otherwise it stops playback and opens the date picker at the last stored date, or at 0 ms
     * when none was stored.
     */
    private void timeMachine(boolean usePrevious) {

        if (usePrevious && tmLayout.getVisibility() == View.VISIBLE) {
            onBackPressed();
        } else {

            stopAnimation();

            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

            DatePickerFragment date = DatePickerFragment.newInstance(R.string.datepicker_title,
                    this, prefs.getLong("timeMachineLastMsec", 0));

            date.show(getSupportFragmentManager(), "datePicker");
        }
    }


    /**
     * Passes the last fix to the settings screen when it is known. Without one, the extras are
     * left out.
     */
    private void preferences() {
        Intent i = new Intent(MainActivity.this, SettingsActivity.class);

        if (lastLocation != null) {
            i.putExtra(SettingsActivity.EXTRA_CURRENT_LOCATION_LATITUDE, lastLocation.getLatitude());
            i.putExtra(SettingsActivity.EXTRA_CURRENT_LOCATION_LONGITUDE, lastLocation.getLongitude());
        }
        startActivity(i);
    }


    /**
	 * The logic behind is rather stateless. It always expects to get the status
	 * and some there relevant things from the code calling this, and it just
	 * blindly sets them. Feel free to change the colors to whatever pleases
	 * your eyes.
	 *
	 * @param statusCode
	 *            Status code from enumeration Status in the class
	 * @param last
	 *            Time of the last update
	 * @param next
	 *            Next update in seconds
	 */
	private void status(final int statusCode, final Date last, final long next) {
        // Every view change goes through runOnUiThread because UpdateTimerTask calls this from the
        // Timer thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusCode == Status.OK) {
                    update.setTextColor(Color.GREEN);
                    nextUpdate.setTextColor(Color.GREEN);
                    SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_time_format), Locale.US);
                    String lastUpdateTime = sdf.format(last);

                    update.setText(String.format(getResources().getString(R.string.lastupdate), lastUpdateTime));
                    // next is in seconds: next % 3600 / 60 gives the minutes and next % 3600 % 60
                    // the seconds, so 75 shows as 1 and 15.
                    nextUpdate.setText(String.format(getResources().getString(R.string.nextupdate), next % 3600 / 60,
                            next % 3600 % 60));

                } else if (statusCode == Status.Failed) {
                    update.setTextColor(Color.RED);
                    nextUpdate.setTextColor(Color.RED);
                    update.setText(R.string.lastupdatefail);

                    nextUpdate.setText(String.format(getResources().getString(R.string.nextupdate), next % 3600 / 60,
                            next % 3600 % 60));

                } else if (statusCode == Status.InProgress) {

                    update.setTextColor(Color.GREEN);
                    update.setText(R.string.updating);
                    nextUpdate.setText("");
                }
            }
        });
	}



    @SuppressLint("CommitPrefEdits")
	private void unlockerAlert(boolean forced) {

		// Each call counts one start in private prefs, whether forced or not. The automatic prompt
		// appears once, on the first call with more than five counted starts (the sixth), and
		// promptShown keeps it from returning. A forced call from the menu always shows it.
		SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		int startCount = prefs.getInt("startCount", 0);
		boolean promptShown = prefs.getBoolean("promptShown", false);

		// Update stats
        prefs.edit().putInt("startCount", ++startCount).commit();

        // prompt user forced
        if (forced) {

            AlertDialog.Builder a = new AlertDialog.Builder(this);
            a.setTitle(R.string.alertunlocker_title)
                    .setMessage(R.string.alertunlocker_message2)
                    .setPositiveButton(R.string.purchase,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        // A market URI is tried first. If no activity handles it,
                                        // the web address for the same page is opened instead.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torvozo.salamatunlocker"));
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.torvozo.salamatunlocker"));
                                        startActivity(intent);
                                    }
                                }
                            })
                    .setNegativeButton(R.string.nothanks,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            })
                    .show();
        } else {

            if (startCount > 5 && !promptShown) {

                // Show alert to user, and store the fact that it was shown
                prefs.edit().putBoolean("promptShown", true).commit();

                String message = getString(R.string.alertunlocker_message1) +
                        getString(R.string.alertunlocker_message2);

                AlertDialog.Builder a = new AlertDialog.Builder(this);
                a.setTitle(R.string.alertunlocker_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.purchase,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torvozo.salamatunlocker"));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.torvozo.salamatunlocker"));
                                            startActivity(intent);
                                        }

                                    }
                                })
                        .setNegativeButton(R.string.nothanks,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                })
                        .show();
            }
        }
    }


    /**
     * Builds map info for the chosen map, recycles the view, then sets the color and the new map
     * centered on the location. Any exception is only logged.
     */
    private void setMap(String map, Location location, String color) {
        try {
            RasterMapInfo info = RasterMapInfo.createInstance(this, map, null, null, null);
            mapView.recycle();
            mapView.setColor(color);
            mapView.setMap(info, location);
        } catch (Exception e) {
            Log.e(TAG, "setMap: crash", e);
        }
    }

	private void setMapColor(String color) {
		try {
			if (mapView != null) {
				mapView.setColor(color);
			}
		} catch (Exception e) {
			Log.e(TAG, "setMapColor: crash", e);
		}
	}

	private void centerAt(Location location) {
		try {
			if (mapView != null) {
                // Zooms to a fixed scale of 0.8 around the location.
                mapView.setScaleAndCenter(0.8f, location);
			}
		} catch (Exception e) {
			Log.e(TAG, "centerAt: crash", e);
		}
	}

	// Starts the status updates timer
	private void startScheduledUpdates(final long delay, final long interval) {

		// Each start creates a new Timer, which stopScheduledUpdates cancels. delay and interval are
		// in milliseconds.
		updateTimer = new Timer();

		updateTimerTask = new UpdateTimerTask();

        // At a fixed rate, delayed ticks run in quick succession to catch up, which keeps next
        // close to real seconds.
        updateTimer.scheduleAtFixedRate(updateTimerTask, delay, interval);
	}

	private void stopScheduledUpdates() {

		// Zeroing job here makes onReceiveDataServiceResult drop any outstanding service result.
		job = 0;

		if (updateTimerTask != null) {
			updateTimerTask.cancel();
		}
		if (updateTimer != null) {
			updateTimer.cancel();
		}

	}

    /**
     * Starts the download of the picked day. Live updates stop, the graph and the query both start
     * at the beginning of that day, and job 2 marks the request so only its answer is accepted.
     */
    private void initTimeMachine() {

        tmPauseButton.setEnabled(false);
        tmPlayButton.setEnabled(true);
        // The seek bar stays disabled until the day's data arrives.
        tmSeekBar.setEnabled(false);
        tmDateButton.setEnabled(true);

        SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_time_format), Locale.US);

        tmStatus.setText(String.format(getString(R.string.timemachine_status), formatter.format(tmDate.getTime())));

        stopScheduledUpdates();

        // Set the starting time to the beginning of the day and start the service

        Calendar counter = (Calendar) tmDate.clone();

        // Milliseconds are left as they were, but the division by 1000 below drops them, so the
        // start is exact to the second.
        counter.set(Calendar.HOUR_OF_DAY, 0);
        counter.set(Calendar.MINUTE, 0);
        counter.set(Calendar.SECOND, 0);

        tmGraph.setStartTime(counter.getTimeInMillis() / 1000);

        Log.d(TAG, "initTimeMachine: starting AOEDataService");

        job = 2;

        progressDialog = new ProgressDialog(this);

        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling clears job, so the day's result is dropped when it comes. The panel
                // stays open with the controls as set above.
                job = 0;

				Toast.makeText(MainActivity.this, "Cancel...", Toast.LENGTH_SHORT).show();

            }
        });

        progressDialog.show();

        Intent intent = new Intent(MainActivity.this, AOEDataService.class);

        intent.putExtra(DataServiceQueryKey.JobID, job);
        intent.putExtra(DataServiceQueryKey.QueryTypeInt, DataServiceQueryType.AOELightningList);
        intent.putExtra(DataServiceQueryKey.ResultReceiver, receiver);
        intent.putExtra(DataServiceQueryKey.UnixTimestampLong, counter.getTimeInMillis() / 1000);

        MainActivity.this.startService(intent);
    }

    /**
     * Shows the hour ending at tmDate. Cached items from one hour before tmDate up to tmDate are
     * fetched, marked for age at tmDate, drawn as list 0 and counted for statistics, and the graph
     * cursor moves to tmDate. For example, tmDate 14:05 shows 13:05 to 14:05.
     */
    private void updateTimeMachine() {

        // refresh current TM time stamp of the displayed map
        if (tmLayout.getVisibility() == View.VISIBLE && tmDate != null) {
            // The seek bar is disabled while the map is redrawn and enabled again afterwards.
            tmSeekBar.setEnabled(false);

            Calendar c2 = (Calendar) tmDate.clone();
            Calendar c1 = (Calendar) c2.clone();

            c1.add(Calendar.HOUR_OF_DAY, -1);

            SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_time_format), Locale.US);

            tmStatus.setText(String.format(getString(R.string.timemachine_status), dateFormat.format(tmDate.getTime())));


            synchronized (MapItemCache.lock) {
                MapItemList mapItemList = poiCache.get(TMLIGHTNINGLISTKEY,
                        c1.getTimeInMillis() / 1000, c2.getTimeInMillis() / 1000);

                Lightning.setMarkers(mapItemList, c2.getTimeInMillis() / 1000);

                mapView.setPoiList(0, mapItemList, true);
                updateStats(mapItemList, c2.getTimeInMillis() / 1000);

                tmGraph.setObsTime(tmDate.getTimeInMillis() / 1000);
                tmGraph.invalidate();
            }
            tmSeekBar.setEnabled(true);
        }
    }

	@SuppressLint("NewApi")
    private void busy(boolean busy) {

        // Before Honeycomb there are no action views, and before the first onPrepareOptionsMenu
        // there is no menu.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        } else {
            if (optionsMenu == null) {
                return;
            }
        }

		MenuItem miRefresh = optionsMenu.findItem(R.id.action_update);

		if (miRefresh != null) {
			if (busy) {
				// While fetching, the refresh item shows a progress layout instead of its icon.
				miRefresh.setActionView(R.layout.actionbar_progress);
			} else {
				miRefresh.setActionView(null);
			}
		}
	}



	/**
	 * Counts items strictly before tsa within the last 10, 20 and 60 minutes, then divides by the
	 * minutes to get flashes per minute. For example, 25 items in the last 10 minutes give 2.5.
	 * The windows overlap, so an item 5 minutes old counts in all three.
	 */
	private void updateStats(MapItemList obs, long tsa) {

		long ts10min = tsa - 60 * 10;
		long ts20min = tsa - 60 * 20;
		long ts60min = tsa - 60 * 60;

		float flashes10min = 0, flashes20min = 0, flashes60min = 0;

		for (MapItem o : obs) {

            // Items at or after tsa are left out, so time machine statistics ignore strikes after
            // the moment shown.
            if (o.timestamp < tsa) {

                if (o.timestamp >= ts10min) {
                    flashes10min++;
                }
                if (o.timestamp >= ts20min) {
                    flashes20min++;
                }
                if (o.timestamp >= ts60min) {
                    flashes60min++;
                }
            }
		}

		// Flashes per minute
		flashes10min /= 10.0;
		flashes20min /= 20.0;
		flashes60min /= 60.0;

		Log.d(TAG, "updateStats: " + tsa + ": " + flashes10min + ", " +
				flashes20min + ", " + flashes60min);
		TextView tv = (TextView) findViewById(R.id.txtStatistics);
		tv.setText(Html.fromHtml(String.format(Locale.US,
                getString(R.string.statistics), flashes10min, flashes20min, flashes60min)));
	}

    /**
     * Ticks start at once and repeat every second, each advancing the seek bar one step. The flag
     * makes a second press do nothing.
     */
    private void startAnimation() {

        if (!animPlaying) {
            animPlaying = true;
            AnimTask task = new AnimTask();

            animTimer = new Timer();

            animTimer.scheduleAtFixedRate(task, 0, 1000);

            tmPlayButton.setEnabled(false);
            tmPauseButton.setEnabled(true);
        }
    }

    /**
     * Does nothing when not playing, so onPause, Back and the seek bar can call it at any time.
     */
    private void stopAnimation() {

        if (animPlaying) {
            animPlaying = false;
            animTimer.cancel();
            tmPauseButton.setEnabled(false);
            tmPlayButton.setEnabled(true);
        }
    }

    private void notification() {

        // The server address can be replaced through a system property. The downloaded text
        // arrives in onHttpDownloadComplete.
        new HttpDownloader(this).execute(System.getProperty("salamat.notice.server", "https://notices.example") + "/fmi.txt");

    }

    @Override
    public void onHttpDownloadComplete(String result) {
        // A missing or empty notice shows nothing. Otherwise the text is shown as HTML.
        if (result != null && result.length() > 0) {

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.notification_title)
                    .setMessage(Html.fromHtml(result))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            alertDialog.show();

            // The dialog's message view exists only after show(), so links are made clickable
            // here, once the dialog is showing.
            TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

        }
    }

    /**
     * Returns true only when Play services report success. Otherwise it shows the recovery dialog,
     * which finishes the activity when dismissed, or shows a toast and finishes right away. In
     * both cases, and after any exception, it returns false.
     */
    private boolean checkGooglePlayServicesAvailable() {

        try {
            // Check that Google Play services is available
            final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

            // If Google Play services is available
            if (resultCode == ConnectionResult.SUCCESS) {
                // Continue with app creation
                return true;
            } else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.show();
            } else {
                Toast.makeText(this, "Sovellus ei toimi ilman Google Play -palveluita.", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "checkGooglePlayServicesAvailable crash", e);
        }

        return false;
    }

    /**
     * The client is only built here. onResume connects it and onStop disconnects it.
     */
    private void setupGoogleApi() {

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    private void updateOwnLocations() {

         // Rebuilds the marker list from scratch: the own fix first, then the saved locations.
         // distancePoi starts as the own fix and is replaced by the last saved location with
         // distanceMeter set. With no map loaded no markers are added, but a flagged saved
         // location still becomes distancePoi.
         synchronized(MapItemCache.lock) {

            MapItemList l_own = new MapItemList();

             distancePoi = null;

            if (lastLocation != null) {
                RasterMapInfo info = mapView.getMap();
                if (info != null) {
                    addPOI(info, l_own, lastLocation, markerColor);
                    distancePoi = l_own.get(0);
                }
            }

            if (savedLocations != null) {

                for (MapItem l : savedLocations) {

                    if (l.distanceMeter) {
                        distancePoi = l;
                    }

                    RasterMapInfo info = mapView.getMap();
                    if (info != null) {
                        addPOI(info, l_own, l, markerColor);
                    }
                }
            }

            poiCache.put(MYLOCATIONSLISTKEY, l_own);

        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // The preference is in seconds. -1 requests nothing and 0 requests one fix. Any other
        // value repeats at that many seconds times 1000 ms, so 5 gives 5000 ms.
        long interval = Long.parseLong(locationInterval);

        switch ((int)interval) {
            case -1:
                // don't do anything
                break;
            case 0:
                // location updates, only once
                requestLocationUpdates(0, false);
                break;
            default:
                // location updates for <interval> seconds
                requestLocationUpdates(interval * 1000, false);
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    private void requestLocationUpdates(long interval, boolean fromPermissionAPI) {

        // Stored before the permission check so onRequestPermissionsResult can repeat the same
        // request.
        reqInterval = interval;

        try {
            // fromPermissionAPI is true only when this is called after a grant, which skips the
            // check.
            if (fromPermissionAPI || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
            {
                LocationRequest request = new LocationRequest();
                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                request.setInterval(reqInterval);
                request.setFastestInterval(reqInterval);
                // An interval of 0 means a single fix, so the request ends after one update.
                if (reqInterval == 0) {
                    request.setNumUpdates(1);
                }
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
            } else {
                // Without permission, the request waits until the user answers the dialog.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
        } catch (SecurityException ex) {

        }
    }

    /**
     * Handle location permission requests. API 23+
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Repeats the waiting request with the interval stored when it was made.
                    requestLocationUpdates(reqInterval, true);
                }
                return;
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

		// When Play services offers a resolution, its activity is started with
		// CONNECTION_FAILURE_RESOLUTION_REQUEST. Otherwise the error code is only logged.
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException ex) {
                Log.e(TAG, "onConnectionFailed: startResolutionForResult() crashed", ex);
            }
        } else {
			Log.e(TAG, "onConnectionFailed: Error code " + connectionResult.getErrorCode());
		}
    }

    /**
     * Converts a seek bar position to a time of day on tmDate: the position times tmStepSeconds
     * gives seconds since midnight, which are split into hours, minutes and seconds. With
     * 300-second steps, position 100 is 30000 s, giving 8:20:00. Negative positions are clamped to
     * 0, so the back-stepping loop in onProgressChanged cannot go before midnight.
     */
    private void setTmTime(int tmDatePos) {

        if (tmDatePos < 0) {
            tmDatePos = 0;
        }
        tmDate.set(Calendar.HOUR_OF_DAY, (tmStepSeconds * tmDatePos) / 3600);
        tmDate.set(Calendar.MINUTE, (tmStepSeconds * tmDatePos) % 3600 / 60);
        tmDate.set(Calendar.SECOND, ((tmDatePos * tmStepSeconds) % 3600) % 60);
    }
}
