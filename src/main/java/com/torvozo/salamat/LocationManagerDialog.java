/*
 * Lists MapItems in a ListView through a Table feeding a SimpleAdapter. Tapping a row opens
 * LocationDialog on that item, and "add new" opens it on a fresh MapItem. After each save or
 * delete, the array is updated, the table rebuilt, the adapter notified, and the whole array
 * passed to onSaveListener. Adding or deleting replaces the pois array with a new one, so callers
 * should use the array from the callback instead of the one they passed in.
 */
package com.torvozo.salamat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torvozo.appframe.data.Table;
import com.torvozo.appframe.data.TableRow;
import com.torvozo.appframe.map.MapItem;
import com.torvozo.appframe.ui.Formatter;
import com.torvozo.salamat.data.LocationTable;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationManagerDialog extends AlertDialog {

	protected final OnSaveListener onSaveListener;
	/**
	 * May be null or contain null entries; each row's ROWID holds its index in this array.
	 */
	private MapItem[] pois;
    /**
     * Built once; the adapter reads its rows, column names and views, and refreshDataTable refills
     * it after every change.
     */
    private Table<LocationTable> table;
	private final SimpleAdapter adapter;
	private final LatLng currentLocation;
	
	public interface OnSaveListener {
		void onSave(MapItem[] m);
	}

	// onSaveListener is called whenever a location is added, edited or deleted
	public LocationManagerDialog(final Context context, MapItem[] pois, LatLng currentLocation, OnSaveListener onSaveListener) {
		super(context);
		this.currentLocation = currentLocation;
		this.pois = pois;
		// Rejected up front because every edit reports through this listener.
		if(onSaveListener == null){
			throw new IllegalArgumentException("onSaveListener cannot be null");
		}
		this.onSaveListener = onSaveListener;

		// The list fills the layout, and the centered text replaces it while there are no rows.
		RelativeLayout layout = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		TextView emptyText = new TextView(context);
		emptyText.setText(R.string.nolocations);
		emptyText.setLayoutParams(lp);
		emptyText.setGravity(Gravity.CENTER);
		emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		
		ListView list = new ListView(context);

		// The table must be set up and filled before the adapter below is built from it.
		setupDataTable();
        refreshDataTable();

		// construct an adapter
		adapter = new SimpleAdapter(context, table.getRows(), R.layout.locationrow, table.getColumnNames(), table.getViews());
		
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Null entries get no row, so the row's ROWID, not its position, indexes pois.
                edit(context, LocationManagerDialog.this.pois[Integer.parseInt((String) table.getRows().get(i).get(table.getColumnName(LocationTable.ROWID)))], false);
            }
        });
		list.setMinimumHeight(40);
		list.setEmptyView(emptyText);
		layout.addView(list, lp);
		
		// Same pattern as LocationDialog: the buttons are created now and get their handlers in
		// onShow.
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (OnClickListener)null);
		setButton(BUTTON_NEUTRAL, context.getString(R.string.addnew), (OnClickListener)null);
		setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                    setButtonListeners();
            }
        });
		setView(layout);
	}

    /**
     * Maps each column to a view id in the locationrow layout. ROWID is mapped too, and the click
     * handler reads it back.
     */
    private void setupDataTable(){
        table = new Table<>(LocationTable.class);
        table.mapView(LocationTable.ROWID, R.id.locationRowId);
        table.mapView(LocationTable.TITLE, R.id.locationRowTitle);
        table.mapView(LocationTable.LAT, R.id.locationRowLat);
        table.mapView(LocationTable.LNG, R.id.locationRowLng);
        table.mapView(LocationTable.DIST, R.id.locationRowDistanceMeter);
        table.mapView(LocationTable.ALERTDIST, R.id.locationRowAlertDistance);
    }

    /**
     * Null entries get no row, but ROWID keeps the original index: [A, null, B] gives rows "0" and
     * "2".
     */
    private void refreshDataTable(){
        table.removeAllRows();
        if(pois == null){
            return;
        }
        for(int i = 0; i < pois.length; i++){
            if(pois[i] == null){
                continue;
            }
            TableRow<LocationTable> r = table.newRow();
            r.put(LocationTable.ROWID, String.valueOf(i));
	        r.put(LocationTable.TITLE, pois[i].tag);
            // Commas are replaced with dots, so coordinates always show a dot decimal separator.
            r.put(LocationTable.LAT, Formatter.decimalFormat(pois[i].geoLocation.lat, getContext().getString(R.string.decimalformat_coords)).replace(',', '.'));
            r.put(LocationTable.LNG, Formatter.decimalFormat(pois[i].geoLocation.lng, getContext().getString(R.string.decimalformat_coords)).replace(',', '.'));
            r.put(LocationTable.DIST, pois[i].distanceMeter ? getContext().getString(R.string.distance_meter_shorttitle) : "");
            // 0 shows nothing; 1000000 shows the no-limit label; any other value shows the label
            // and kilometres, so 25 becomes "<label> 25 km".
            r.put(LocationTable.ALERTDIST, pois[i].alertDistance == 0 ? "" : getContext().getString(R.string.alertdistance_shorttitle) + " " + (pois[i].alertDistance == 1000000 ? getContext().getString(R.string.alertdistance_nolimit) : pois[i].alertDistance + " km"));
        }
    }

	/**
	 * OK only closes the dialog, since each change has already been reported.
	 */
	private void setButtonListeners(){
		getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});	
		
		getButton(BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view) {
                // New items open without a delete button and are appended only if saved.
                edit(getContext(), new MapItem(), true);				
			}
		});
	}
	
	/**
	 * add selects append on save and hides delete. For edits, LocationDialog has already changed
	 * the object in place, so the array changes only for add or delete.
	 */
	private void edit(Context context, MapItem poi, boolean add){
		new LocationDialog(context, poi, currentLocation, !add, new LocationDialog.OnSaveListener() {
			@Override
            public void onSave(MapItem poi, boolean isDelete) {
                if(isDelete){
                    // Delete compares by identity, so every slot holding that object is removed.
                    List<MapItem> newPois = new ArrayList<>(pois.length - 1);
                    for(MapItem pitem : pois){
                        if(pitem != poi){
                            newPois.add(pitem);
                        }
                    }
                    pois = newPois.toArray(new MapItem[newPois.size()]);
                }
                else if(add){
                    if(pois == null){
                        pois = new MapItem[1];
                        pois[0] = poi;
                    }
                    else{
                        // Grows by one slot and puts the new item last.
                        pois = Arrays.copyOf(pois, pois.length + 1);
                        pois[pois.length - 1] = poi;
                    }
                }
                // only one location can be the distance meter
                if(poi != null && pois != null && !isDelete && poi.distanceMeter){
                    for(MapItem pitem : pois){
                        if(pitem != null && !poi.equals(pitem)){
                            pitem.distanceMeter = false;
                        }
                    }
                }
                refreshDataTable();
                adapter.notifyDataSetChanged();

                onSaveListener.onSave(pois);
			}
		}).show();
	}
}
