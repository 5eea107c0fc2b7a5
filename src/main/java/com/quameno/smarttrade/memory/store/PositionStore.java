/*
 * Contract for reading and replacing the single current position.
 */
package com.quameno.smarttrade.memory.store;

import com.quameno.smarttrade.executor.model.Position;

public interface PositionStore {
    Position get();

    void save(Position position);
}
