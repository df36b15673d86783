// Stand-in for Places compat (places-compat): place search handed on to the platform's
// android.location.Geocoder, run off the main thread.
package com.google.android.libraries.places.compat;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeoDataClient {

    private static final int MAX_RESULTS = 5;

    private final Context context;

    GeoDataClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Looks the query up with Geocoder.getFromLocationName(query, 5); each address found becomes
     * one prediction. The geocoder takes no bounds or type filter, so both are not used.
     */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(
            final String query, LatLngBounds bounds, AutocompleteFilter filter) {
        final TaskCompletionSource<AutocompletePredictionBufferResponse> source = new TaskCompletionSource<>();
        // The cap of five is set here; a null or empty address list gives a buffer with no
        // predictions rather than a failed task.
        lookUp(query, MAX_RESULTS, new Found() {
            @Override
            public void found(List<Address> addresses) {
                source.setResult(toResponse(query, addresses));
            }
        }, source);
        return source.getTask();
    }

    /**
     * The place ids here are full addresses (see getPlaceId), so each is looked up again.
     */
    public Task<PlaceBufferResponse> getPlaceById(final String... placeIds) {
        final TaskCompletionSource<PlaceBufferResponse> source = new TaskCompletionSource<>();
        final List<Place> places = new ArrayList<>();
        // An id the geocoder cannot resolve is dropped from the result without failing the task.
        for (final String placeId : placeIds) {
            lookUp(placeId, 1, new Found() {
                @Override
                public void found(List<Address> addresses) {
                    synchronized (places) {
                        if (addresses != null && !addresses.isEmpty()) {
                            places.add(new GeocodedPlace(placeId, addresses.get(0)));
                        }
                        if (placeId == placeIds[placeIds.length - 1]) {
                            source.setResult(new PlaceBufferResponse(places));
                        }
                    }
                }
            }, source);
        }
        return source.getTask();
    }

    private interface Found {
        void found(List<Address> addresses);
    }

    /** Runs Geocoder.getFromLocationName off the main thread. */
    private void lookUp(final String query, final int maxResults, final Found found, final TaskCompletionSource<?> source) {
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    geocoder.getFromLocationName(query, maxResults, new Geocoder.GeocodeListener() {
                        @Override
                        public void onGeocode(List<Address> addresses) {
                            found.found(addresses);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            source.trySetException(new IOException(errorMessage));
                        }
                    });
                } else {
                    try {
                        found.found(geocoder.getFromLocationName(query, maxResults));
                    } catch (IOException | RuntimeException e) {
                        source.trySetException(e);
                    }
                }
            }
        });
    }

    private static AutocompletePredictionBufferResponse toResponse(String query, List<Address> addresses) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                predictions.add(new GeocodedPrediction(query, address));
            }
        }
        return new AutocompletePredictionBufferResponse(predictions);
    }

    /** A place made from one geocoded address. */
    private static final class GeocodedPlace implements Place {

        private final String address;
        private final LatLng latLng;

        GeocodedPlace(String address, Address found) {
            this.address = address;
            latLng = found.hasLatitude() && found.hasLongitude()
                    ? new LatLng(found.getLatitude(), found.getLongitude()) : null;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        /**
         * Returns itself and stays valid even after its buffer is released, whereas items of a
         * released GMS buffer are no longer valid.
         */
        @Override
        public Place freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    /** A prediction made from one geocoded address. */
    private static final class GeocodedPrediction implements AutocompletePrediction {

        private final String query;
        private final String primary;
        private final String secondary;
        private final String full;

        GeocodedPrediction(String query, Address address) {
            this.query = query;
            // The first address line, else the feature name, else an empty string, is split at its
            // first comma, so "10 Main St, Springfield, IL" gives primary "10 Main St" and
            // secondary "Springfield, IL", a local rule in place of the split the Places service
            // returns.
            String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
            if (line == null) {
                line = address.getFeatureName() != null ? address.getFeatureName() : "";
            }
            int comma = line.indexOf(',');
            if (comma >= 0) {
                primary = line.substring(0, comma).trim();
                secondary = line.substring(comma + 1).trim();
            } else {
                primary = line;
                secondary = "";
            }
            full = line;
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            return styled(primary, matchStyle);
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle matchStyle) {
            return styled(secondary, matchStyle);
        }

        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            return styled(full, matchStyle);
        }

        /** The geocoder has no place ids, so the full address stands for one. */
        @Override
        public String getPlaceId() {
            return full;
        }

        @Override
        public AutocompletePrediction freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }

        /** Applies the style to every place in the text where a word of the query occurs. */
        private CharSequence styled(String text, CharacterStyle matchStyle) {
            if (matchStyle == null || query == null) {
                return text;
            }
            SpannableString spannable = new SpannableString(text);
            // Matching ignores case and marks non-overlapping occurrences of each
            // whitespace-separated word, so query "main st" on "10 Main St" styles 3..7 and 8..10.
            for (String word : query.split("\\s+")) {
                int length = word.length();
                for (int i = 0; length > 0 && i + length <= text.length(); i++) {
                    if (text.regionMatches(true, i, word, 0, length)) {
                        spannable.setSpan(CharacterStyle.wrap(matchStyle), i, i + length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        i += length - 1;
                    }
                }
            }
            return spannable;
        }
    }
}
