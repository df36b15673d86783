// Stand-in for Places compat (places-compat): the predictions of one search.
package com.google.android.libraries.places.compat;

import java.util.List;

public final class AutocompletePredictionBufferResponse extends ListBuffer<AutocompletePrediction> {

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> items) {
        super(items);
    }
}
