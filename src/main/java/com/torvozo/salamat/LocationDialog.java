/*
 * A form dialog edits one MapItem: title, coordinates, a distance-meter flag and an alert distance
 * picked from a resource list. It can also copy coordinates from a given current location. The
 * constructor fills the form from the item. Buttons are registered with null listeners, and their
 * real handlers are attached in onShow. That way OK can stay open and show a toast on invalid
 * input. OK writes the values into the same MapItem object and reports it. Delete asks for
 * confirmation before reporting.
 */
package com.torvozo.salamat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.torvozo.appframe.map.GeoLocation;
import com.torvozo.appframe.map.MapItem;
import com.torvozo.appframe.ui.Formatter;
import com.google.android.gms.maps.model.LatLng;

public class LocationDialog extends AlertDialog {

	private final EditText title;
	private final EditText lat;
	private final EditText lng;
    private final CheckBox distance;
    private final CheckBox current;
    private final Spinner alertDistance;
	/**
	 * Edited in place, so every holder of this reference sees the saved values.
	 */
	private MapItem poi;
	private final OnSaveListener onSaveListener;

	public interface OnSaveListener {
		void onSave(MapItem poi, boolean isDelete);
	}

	// creates a dialog to edit the given POI; the delete button is shown only if allowDelete is set
	@SuppressLint("InflateParams")
	public LocationDialog(Context context, MapItem poi, final LatLng currentLocation,
						  final boolean allowDelete, OnSaveListener onSaveListener) {
		super(context);
		this.onSaveListener = onSaveListener;
		this.poi = poi;
		
		View v = getLayoutInflater().inflate(R.layout.locationform,null);
		title = (EditText)v.findViewById(R.id.locationRowTitle);
		lat = (EditText)v.findViewById(R.id.locationRowLat);
		lng = (EditText)v.findViewById(R.id.locationRowLng);
		distance = (CheckBox)v.findViewById(R.id.locationRowDistanceMeter);
		current = (CheckBox)v.findViewById(R.id.locationRowUseCurrentLocation);
		alertDistance = (Spinner)v.findViewById(R.id.locationRowDistanceKmValue);

		// Fields start empty, so a null poi or a missing geoLocation leaves blank inputs.
		title.setText("");
		lat.setText("");
		lng.setText("");
		
		if(poi != null){
			if(poi.tag!=null){
				title.setText(poi.tag);
			}

			if (poi.geoLocation != null) {
				// Coordinates are formatted with the pattern from decimalformat_coords.
				lat.setText(Formatter.decimalFormat(poi.geoLocation.lat, getContext().getString(R.string.decimalformat_coords)));
				lng.setText(Formatter.decimalFormat(poi.geoLocation.lng, getContext().getString(R.string.decimalformat_coords)));
			}
			distance.setChecked(poi.distanceMeter);

            // Selects the entry whose text equals alertDistance in decimal: 50 selects "50". With
            // no match, the spinner keeps its default. Saving reads this same array by spinner
            // position, so the spinner's items must line up with it.
            String[] alertDistanceValues = getContext().getResources().getStringArray(R.array.alert_distance_values);
            if(alertDistanceValues != null){
                for (int i=0; i < alertDistanceValues.length; i++) {
                    if(alertDistanceValues[i] != null && String.valueOf(poi.alertDistance).equals(alertDistanceValues[i])){
                        alertDistance.setSelection(i);
                        break;
                    }
                }
            }
		}

        // The checkbox starts off with editable fields, and it can only be used when a current
        // location was given.
        current.setChecked(false);
		lat.setEnabled(true);
		lng.setEnabled(true);
		if(currentLocation != null){
			current.setEnabled(true);
			// Checking copies the current location in and locks both fields. Unchecking unlocks
			// them but keeps the copied values.
			current.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						lat.setText(Formatter.decimalFormat(currentLocation.latitude, getContext().getString(R.string.decimalformat_coords)));
						lat.setEnabled(false);
						lng.setText(Formatter.decimalFormat(currentLocation.longitude, getContext().getString(R.string.decimalformat_coords)));
						lng.setEnabled(false);
					}
					else{
						lat.setEnabled(true);
						lng.setEnabled(true);
					}					
				}
			});
		}
		else{
			current.setEnabled(false);
		}
		
		// The null listeners only create the buttons; setButtonListeners attaches View click
		// handlers after show, which bypass AlertDialog's automatic dismiss.
		setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), (OnClickListener) null);
		if(allowDelete){
			setButton(BUTTON_NEUTRAL, getContext().getString(R.string.delete), (OnClickListener) null);
		}
		setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), (OnClickListener) null);
		setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                setButtonListeners(allowDelete);
            }
        });
		setView(v);
	}

	/**
	 * Must run after show, because getButton returns null before the dialog is created.
	 */
	private void setButtonListeners(final boolean allowDelete){
		getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any parse failure, such as an empty or non-numeric coordinate, is caught. The
                // dialog then stays open with a toast instead of reporting.
                try{
                    poi.tag = title.getText().toString();
                    // Commas become dots so a decimal comma parses: "47,5" gives 47.5.
                    poi.geoLocation = new GeoLocation(Double.valueOf(lat.getText().toString().replace(',', '.')), Double.valueOf(lng.getText().toString().replace(',', '.')));
                    poi.distanceMeter = distance.isChecked();
                    // The spinner position indexes the same alert_distance_values array, and that
                    // entry is parsed as the stored int.
                    poi.alertDistance = Integer.parseInt(getContext().getResources().getStringArray(R.array.alert_distance_values)[alertDistance.getSelectedItemPosition()]);
                    onSaveListener.onSave(poi, false);
                    dismiss();
                }
                catch(Exception ex){
                    Log.e("LocationDialog", "crashed while parsing form data", ex);
                    Toast.makeText(getContext(), R.string.invalid_values, Toast.LENGTH_SHORT).show();
                }
            }
        });
		
		// Delete asks first. "Yes" reports isDelete=true and closes the form; "No" closes only the
		// confirmation.
		if(allowDelete){
            getButton(BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getContext()).setTitle(R.string.ays_delete_title).setMessage(R.string.ays_delete_poi)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    onSaveListener.onSave(poi, true);
                                    dismiss();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
            });

        }
		
		// Cancel closes without calling onSaveListener.
		getButton(BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();	
			}
		});
	}
	
	
}
