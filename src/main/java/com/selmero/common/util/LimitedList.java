package com.selmero.common.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Synchronized list that drops the entries the pruner marks (e.g. too old ones) whenever it changes or is read
 */
public class LimitedList<E> extends AbstractList<E> {
    private final List<E> list = new ArrayList<>();
    private final Function<E, Boolean> pruner;

    public LimitedList(Function<E, Boolean> pruner) {
        this.pruner = pruner;
    }

    private void prune() {
        // The pruner returns true for entries to drop.
        list.removeIf(pruner::apply);
    }

    @Override
    public synchronized E get(int index) {
        // get does not prune, so indexes refer to the list as of the last size or add.
        return list.get(index);
    }

    @Override
    public synchronized int size() {
        prune();
        return list.size();
    }

    @Override
    public synchronized void add(int index, E element) {
        list.add(index, element);
        prune();
    }
}
