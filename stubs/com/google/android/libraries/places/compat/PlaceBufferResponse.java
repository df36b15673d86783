// Stand-in for Places compat (places-compat): the places found by id, as a GMS DataBuffer
// backed by a list.
package com.google.android.libraries.places.compat;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.Iterator;
import java.util.List;

public final class PlaceBufferResponse implements DataBuffer<Place> {

    private final List<Place> predictions;
    private boolean closed;

    PlaceBufferResponse(List<Place> predictions) {
        this.predictions = predictions;
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public Place get(int position) {
        return predictions.get(position);
    }

    @Override
    public Bundle getMetadata() {
        return null;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Iterator<Place> iterator() {
        return predictions.iterator();
    }

    @Override
    public Iterator<Place> singleRefIterator() {
        return predictions.iterator();
    }

    @Override
    public void release() {
        close();
    }
}
