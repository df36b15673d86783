// Stand-in for Places compat (places-compat): the places found by id.
package com.google.android.libraries.places.compat;

import java.util.List;

public final class PlaceBufferResponse extends ListBuffer<Place> {

    PlaceBufferResponse(List<Place> items) {
        super(items);
    }
}
