// Stand-in for Places compat (places-compat): a filter on place types. The Geocoder search
// behind GeoDataClient takes no type filter, so it carries nothing.
package com.google.android.libraries.places.compat;

public final class AutocompleteFilter {
}
