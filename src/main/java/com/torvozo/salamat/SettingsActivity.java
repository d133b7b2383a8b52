/*
 * Builds the settings screen from the prefs XML resource and shows each list preference's current
 * choice as its summary, keeping that summary current through change listeners. Alert distance,
 * alert sound and ringtone are set up on every launch. Map color, marker color, map type, location
 * interval and saved locations are only wired up when SalamatApplication.isUnlocked is true. Color
 * picks and saved-location edits are written straight to the default SharedPreferences. A new
 * alert distance or saved-location list re-arms the NotificationService alarms.
 */
package com.torvozo.salamat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.Html;
import android.util.Log;

import com.torvozo.appframe.data.Serializer;
import com.torvozo.appframe.map.MapItem;
import com.torvozo.appframe.ui.ColorPickerDialog;
import com.google.android.gms.maps.model.LatLng;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
	public static final int LOCATION_INTERVAL_MANUAL = -1;
	public static final int LOCATION_INTERVAL_ATSTARTUP = 0;
	/**
	 * Intent extra keys read by setupExtra; a current location is passed to the location dialog
	 * only when both keys are present.
	 */
	public static final String EXTRA_CURRENT_LOCATION_LATITUDE = "current_location_latitude";
	public static final String EXTRA_CURRENT_LOCATION_LONGITUDE = "current_location_longitude";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, since findPreference returns null until the
		// preferences are loaded and the setEnabled calls would then throw.
		addPreferencesFromResource(R.xml.prefs);

		Intent callerIntent = this.getIntent();

		// Unpack intent extra(s).		
		if(SalamatApplication.isUnlocked(this)) {
			
			setupExtra(callerIntent);	
		}

		setup();

	}

	@SuppressWarnings("deprecation")
	private void setup() {
		// Set up the alert distance (radius) list, and assign the change event callback.
		final ListPreference alertDistance = (ListPreference)findPreference(getString(R.string.key_pref_alertdistance)); 
		alertDistance.setEnabled(true);
		// findIndexOfValue returns -1 when the stored value matches no entry, for example when
		// nothing has been stored yet; Html.fromHtml renders any markup in the entry text.
		if (alertDistance.findIndexOfValue(alertDistance.getValue()) != -1) {
			alertDistance.setSummary( Html.fromHtml(alertDistance.getEntries()[alertDistance.findIndexOfValue(
					alertDistance.getValue())].toString()) );
		} else {
			// The fallback only shows the first alert_distances item as the summary text; the
			// stored value itself is left unchanged.
			alertDistance.setSummary( this.getResources().getStringArray(R.array.alert_distances)[0]);
		}
		alertDistance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue comes from the list the user picked from, so its index is valid here;
				// the summary uses plain toString, without the HTML rendering used for the initial
				// summary.
				preference.setSummary( alertDistance.getEntries()[alertDistance.findIndexOfValue(
						(String) newValue)].toString());
				// The alert radius changed, so the NotificationService alarms are set again with
				// the new value, which is stored first because setAlarms reads it from the prefs.
				alertDistance.setValue((String) newValue);
				NotificationService.setAlarms(SettingsActivity.this,true);				
				// Returning true lets the framework accept and persist newValue.
				return true;
			}
		});

		// Set up the alert sound list, and assign the change event callback.
		final ListPreference alertSound = (ListPreference)findPreference(getString(R.string.key_pref_alertsound)); 
		alertSound.setEnabled(true);
		if (alertSound.findIndexOfValue(alertSound.getValue()) != -1) {
			alertSound.setSummary( Html.fromHtml(alertSound.getEntries()[alertSound.findIndexOfValue(
					alertSound.getValue())].toString()) );			
		} else {
			alertSound.setSummary( this.getResources().getStringArray(R.array.alert_sounds)[0]);
		}
		alertSound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {


			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only the summary is refreshed for a sound change; no alarms are re-armed, unlike
				// the distance listener.
				preference.setSummary( alertSound.getEntries()[alertSound.findIndexOfValue(
						(String) newValue)].toString());
				return true;
			}
		});

		// Set up the ringtone selection preference.
		RingtonePreference alertPref = (RingtonePreference)findPreference(getString(R.string.key_pref_alertringtone));
		// No summary or listener is set here; the framework persists the chosen ringtone on its
		// own.
		alertPref.setEnabled(true);

	}
	@SuppressWarnings("deprecation")
	private void setupExtra(Intent callerIntent) {

		// Get current location
		LatLng currentLocation = null;
		// Both extras are required; with only one present, currentLocation stays null. The 0
		// defaults are never used, because hasExtra is checked first.
		if ( (callerIntent.hasExtra(EXTRA_CURRENT_LOCATION_LATITUDE)) 
				&& (callerIntent.hasExtra(EXTRA_CURRENT_LOCATION_LONGITUDE)) ) {
			currentLocation = new LatLng(
					callerIntent.getDoubleExtra(EXTRA_CURRENT_LOCATION_LATITUDE, 0),
					callerIntent.getDoubleExtra(EXTRA_CURRENT_LOCATION_LONGITUDE, 0));
		}

		// Setup the Map Color preference - we want to bring up the color chooser dialog on click.
		Preference mapColor_pref = findPreference(getString(R.string.key_pref_mapcolor));		
		mapColor_pref.setEnabled(true);
		mapColor_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);

				// The color is read on every click, so the dialog opens at the last saved color;
				// Color.parseColor throws IllegalArgumentException on a malformed string.
				String mapColorHex = prefs.getString(SettingsActivity.this.getString(R.string.key_pref_mapcolor),SettingsActivity.this.getString(R.string.pref_mapcolor_default));
				Log.d("Preferences","color="+mapColorHex);
				// For opaque red, 0xFFFF0000, the listener stores "#ffff0000", which parseColor
				// reads back as #AARRGGBB on the next click.
				ColorPickerDialog colorPickerDialog = new ColorPickerDialog(SettingsActivity.this,Color.parseColor(mapColorHex),
						new ColorPickerDialog.OnColorSelectedListener() {
					// commit() writes to storage synchronously before returning.
					@SuppressLint("CommitPrefEdits")
					@Override
					public void onColorSelected(int color) {
						// Save out this color,
						prefs
						.edit()
						.putString(SettingsActivity.this.getString(R.string.key_pref_mapcolor),"#"+Integer.toHexString(color))
						.commit();
					}
				});
				colorPickerDialog.setTitle(SettingsActivity.this.getString(R.string.pick_color));
				colorPickerDialog.show();
				return true;
			}
		});

		// Setup the Marker Color preference - we want to bring up the color chooser dialog on click.
		Preference markerColor_pref = findPreference(getString(R.string.key_pref_markercolor));		
		markerColor_pref.setEnabled(true);
		markerColor_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);

				// Same flow as the map color, but keyed on the marker color preference and its own
				// default.
				String markerColorHex = prefs.getString(SettingsActivity.this.getString(R.string.key_pref_markercolor),SettingsActivity.this.getString(R.string.pref_markercolor_default));
				Log.d("Preferences","marker_color="+markerColorHex);
				ColorPickerDialog colorPickerDialog = new ColorPickerDialog(SettingsActivity.this,Color.parseColor(markerColorHex),
						new ColorPickerDialog.OnColorSelectedListener() {
					@SuppressLint("CommitPrefEdits")
					@Override
					public void onColorSelected(int color) {
						// Save out this color,
						prefs
						.edit()
						.putString(SettingsActivity.this.getString(R.string.key_pref_markercolor),"#"+Integer.toHexString(color))
						.commit();
					}
				});
				colorPickerDialog.setTitle(SettingsActivity.this.getString(R.string.pick_color));
				colorPickerDialog.show();
				return true;
			}
		});

		// Set up the Map Type preference.
		final ListPreference mapPref = (ListPreference)findPreference(getString(R.string.key_pref_map)); 
		mapPref.setEnabled(true);
		if (mapPref.findIndexOfValue(mapPref.getValue()) != -1) {
			mapPref.setSummary(Html.fromHtml(mapPref.getEntries()[mapPref.findIndexOfValue(
					mapPref.getValue())].toString()) );			
		} else {
			// When no entry matches, the summary is left blank rather than falling back to a
			// default entry, as the alert lists do.
			mapPref.setSummary("");
		}
		mapPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary( mapPref.getEntries()[mapPref.findIndexOfValue(
						(String) newValue)].toString());
				return true;
			}

		});

		// Set up the Location Interval preference. This determines how often we check location.
		final ListPreference locationIntervalpref = (ListPreference)findPreference(getString(R.string.key_pref_locationintervalsecs)); 
		locationIntervalpref.setEnabled(true);
		// Requires the stored or default value to match an entry, since a -1 index from
		// findIndexOfValue would throw ArrayIndexOutOfBoundsException.
		locationIntervalpref.setSummary( locationIntervalpref.getEntries()[locationIntervalpref.findIndexOfValue(
				locationIntervalpref.getValue())]);		
		locationIntervalpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary( locationIntervalpref.getEntries()[locationIntervalpref.findIndexOfValue(
						(String) newValue)].toString());
				return true;
			}
		});		

		// Get the Saved Locations preference.

		final Preference savedLocations_pref = findPreference(getString(R.string.key_pref_savedlocations));		
		savedLocations_pref.setEnabled(true);
		// Copied into a final local so the anonymous click listener can capture it; it may be
		// null.
		final LatLng fCurrentLocation = currentLocation;
		savedLocations_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
				// The stored string is parsed into MapItems on every click, so the dialog always
				// starts from the last committed list.
				String savedLocationsStr = prefs.getString(SettingsActivity.this.getString(R.string.key_pref_savedlocations),SettingsActivity.this.getString(R.string.pref_savedlocations_default));
				Log.d("Preferences","saved_locations="+savedLocationsStr);
				LocationManagerDialog locationDialog = new LocationManagerDialog(SettingsActivity.this,MapItem.deserializeCompatible(savedLocationsStr),fCurrentLocation,
						new LocationManagerDialog.OnSaveListener() {
					@SuppressLint("CommitPrefEdits")
					@Override
					public void onSave(MapItem[] values) {
						// Save out the saved locations.
						prefs
						.edit()
						.putString(SettingsActivity.this.getString(R.string.key_pref_savedlocations),Serializer.serializeArray(values))
						.commit();	
						// Alarms are re-armed only after the commit has finished, so the new list
						// is already stored when setAlarms runs.
						NotificationService.setAlarms(SettingsActivity.this,true);					
					}
				});
				locationDialog.setTitle(SettingsActivity.this.getString(R.string.manage_locations));
				locationDialog.show();
				// Returning true marks the click as handled.
				return true;
			}
		});

	}

}
