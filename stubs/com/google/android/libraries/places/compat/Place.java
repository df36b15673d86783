// Stand-in for Places compat (places-compat): a place found by its id.
package com.google.android.libraries.places.compat;

import com.google.android.gms.common.data.Freezable;
import com.google.android.gms.maps.model.LatLng;

public interface Place extends Freezable<Place> {

    CharSequence getAddress();

    /** Null when the geocoder gave no coordinates. */
    LatLng getLatLng();
}
