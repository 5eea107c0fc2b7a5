/*
 * Whether a margin trade opens or closes a long or short position.
 */
package com.quameno.smarttrade.executor.model;

public enum MarginIntent {
    OPEN_LONG,
    OPEN_SHORT,
    CLOSE_LONG,
    CLOSE_SHORT
}
