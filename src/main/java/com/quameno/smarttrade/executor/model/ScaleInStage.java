/*
 * Named stages of a scale-in, from starter open to invalidated.
 */
package com.quameno.smarttrade.executor.model;

public enum ScaleInStage {
    STARTER_OPEN,
    CONFIRMED_ADD_1,
    CONFIRMED_ADD_2,
    FULL_SIZE,
    INVALIDATED
}
