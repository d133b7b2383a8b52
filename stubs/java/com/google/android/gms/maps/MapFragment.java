/*
 * Stand-in for Google Maps' MapFragment (maps come from Play services on the device): a plain
 * fragment with no map.
 */
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {
}
