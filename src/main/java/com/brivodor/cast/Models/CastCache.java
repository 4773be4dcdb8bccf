/*
 * Base for caches that tell registered listeners once their first load finishes. Listeners sit in
 * a set backed by a WeakHashMap, so a listener that nothing else refers to can drop out without a
 * call to removeListener. Subclasses call setLoaded(true) when their data arrives, and each
 * listener then gets onCastCacheInitialLoadComplete.
 */
package com.brivodor.cast.Models;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class CastCache<Listener extends CastCache.CastCacheListener> {
    protected Set<Listener> listeners;
    private boolean isLoaded;

    public CastCache() {
        listeners = Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    protected void setLoaded(boolean isLoaded) {
        // Only a change from false to true notifies listeners; a repeated true or a reset to false
        // just stores the flag, and a later false-to-true change notifies again.
        if (!isLoaded() && isLoaded) {
            this.isLoaded = isLoaded;
            for (Listener l : listeners) {
                l.onCastCacheInitialLoadComplete();
            }
        } else {
            this.isLoaded = isLoaded;
        }
    }

    public boolean addListener(Listener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    public interface CastCacheListener {
        void onCastCacheInitialLoadComplete();
    }
}
