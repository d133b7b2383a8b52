/*
 * Turns on instance retention once the activity exists, so this map fragment survives activity
 * re-creation.
 */
package com.torvozo.appframe.map;

import android.os.Bundle;

import com.google.android.gms.maps.MapFragment;

public class RetainMapFragment extends MapFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);
    }
}
