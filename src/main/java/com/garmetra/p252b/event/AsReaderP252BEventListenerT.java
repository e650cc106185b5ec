/*
 * Keeps an ordered, synchronized list of listeners of any type, with duplicates allowed;
 * subclasses read mListeners directly and use getLastIndex to find the newest entry.
 */
package com.garmetra.p252b.event;

import java.util.ArrayList;

public class AsReaderP252BEventListenerT<TEventListener> {

    protected ArrayList<TEventListener> mListeners = new ArrayList<TEventListener>();

    public AsReaderP252BEventListenerT() {

    }

    public synchronized void addEventListener(TEventListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeEventListener(TEventListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void removeLastEventListener() {
        int last = mListeners.size() - 1;
        // On an empty list last is -1, so the call does nothing.
        if (last >= 0)
            mListeners.remove(last);
    }

    public synchronized void removeAll() {
        mListeners.clear();
    }

    protected synchronized int getLastIndex() {
        return mListeners.size() - 1;
    }
}
