/* Stand-in for Google Play services' AbstractDataBuffer: results to iterate, then release. */
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T> {
    private final List<T> entries;

    protected AbstractDataBuffer(List<T> entries) {
        this.entries = new ArrayList<>(entries);
    }

    @Override
    public Iterator<T> iterator() {
        return entries.iterator();
    }

    public void release() {
        entries.clear();
    }
}
