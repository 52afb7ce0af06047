/*
 * Keeps an insertion-ordered set whose add and remove calls made during an iteration are queued
 * and applied only by finishIterate2. iterator() opens an iteration and finishIterate2 closes it,
 * so each iterator() call needs a matching finishIterate2 before the next one.
 */
package org.zenvevex.neshan.tools;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * a set implementation that allows addition/removal during iteration
 */
public final class DeferredChangeSet<T> implements Iterable<T> {

    private final Set<T> items = new LinkedHashSet<>();
    private final Set<T> pendingAdds = new LinkedHashSet<>();
    private final Set<T> pendingRemoves = new LinkedHashSet<>();
    private boolean iterating;

    @Override
    public Iterator<T> iterator() {
        if (iterating) {
            throw new RuntimeException("finishIterate() must be called before new iteration");
        }
        iterating = true;
        return items.iterator();
    }

    /**
     * Must be called after iteration is finished to flush pending changes.
     */
    public void finishIterate2() {
        if (!pendingRemoves.isEmpty()) {
            items.removeAll(pendingRemoves);
        }
        if (!pendingAdds.isEmpty()) {
            items.addAll(pendingAdds);
        }
        pendingAdds.clear();
        pendingRemoves.clear();
        iterating = false;
    }

    public void add(T item) {
        if (iterating) {
            // An add cancels any queued removal, and an item already in items then simply stays;
            // e.g. remove(a) then add(a) during one pass leaves a in place.
            pendingRemoves.remove(item);
            if (!items.contains(item)) {
                pendingAdds.add(item);
            }
        } else {
            items.add(item);
        }
    }

    public void remove(T item) {
        if (iterating) {
            pendingAdds.remove(item);
            if (items.contains(item)) {
                pendingRemoves.add(item);
            }
        } else {
            items.remove(item);
        }
    }

    /**
     * While iterating, pending additions and removals are taken into account.
     */
    public int size() {
        int value = items.size();

        // pendingAdds only holds items not in items and pendingRemoves only items in it, so this
        // sum is the size the set will have after the flush.
        if (iterating) {
            value += pendingAdds.size();
            value -= pendingRemoves.size();
        }

        return value;
    }

    public boolean isEmpty() {
        return size() <= 0;
    }

}
