/*
 * How far a figure can be trusted: confirmed by the exchange, a best-effort estimate, or unknown.
 */
package com.quameno.smarttrade.executor.model;

public enum TruthLevel {
    EXCHANGE_CONFIRMED,
    BEST_EFFORT,
    UNKNOWN
}
