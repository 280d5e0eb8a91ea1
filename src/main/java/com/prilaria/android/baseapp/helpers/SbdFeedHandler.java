package com.prilaria.android.baseapp.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the feed handlers: each "item" element becomes an entry, and the elements inside it
 * set that entry's fields.
 */
abstract class SbdFeedHandler<E> extends SbdTextHandler {

    private final List<E> entries = new ArrayList<E>();
    private E entry;

    protected abstract E newEntry();

    /**
     * Sets a field of the item being read; entry is null for an element outside any item.
     */
    protected abstract void onField(E entry, String name, String text);

    protected List<E> entries() {
        return entries;
    }

    @Override
    protected void onStart(String name) {
        if (name.equals("item")) {
            entry = newEntry();
        }
    }

    @Override
    protected void onEnd(String name, String text) {
        if (name.equals("item") && entry != null) {
            entries.add(entry);
            entry = null;
        } else {
            onField(entry, name, text);
        }
    }
}
