// Stand-in for Places compat (places-compat): one place suggested for a search text.
package com.google.android.libraries.places.compat;

import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

public interface AutocompletePrediction extends Freezable<AutocompletePrediction> {

    /** The place's name or first part of its address; the style marks the searched words. */
    CharSequence getPrimaryText(CharacterStyle matchStyle);

    /** The rest of the address. */
    CharSequence getSecondaryText(CharacterStyle matchStyle);

    /** The whole address. */
    CharSequence getFullText(CharacterStyle matchStyle);

    String getPlaceId();
}
