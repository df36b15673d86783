// Stand-in for Places compat (places-compat): the results of one call, as a GMS DataBuffer backed
// by a list.
package com.google.android.libraries.places.compat;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.Iterator;
import java.util.List;

abstract class ListBuffer<T> implements DataBuffer<T> {

    private final List<T> items;
    private boolean closed;

    ListBuffer(List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T get(int position) {
        return items.get(position);
    }

    @Override
    public Bundle getMetadata() {
        return null;
    }

    /**
     * Only sets a flag: items stay readable after close or release, whereas a GMS buffer frees its
     * data.
     */
    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public Iterator<T> singleRefIterator() {
        return items.iterator();
    }

    @Override
    public void release() {
        close();
    }
}
