/*
 * Holds one current position in an AtomicReference. get returns null until the first save, and
 * each save replaces the previous value.
 */
package com.quameno.smarttrade.memory.store;

import com.quameno.smarttrade.executor.model.Position;

import java.util.concurrent.atomic.AtomicReference;

public class InMemoryPositionStore implements PositionStore {
    private final AtomicReference<Position> current = new AtomicReference<>();

    @Override
    public Position get() {
        return current.get();
    }

    @Override
    public void save(Position position) {
        current.set(position);
    }
}
