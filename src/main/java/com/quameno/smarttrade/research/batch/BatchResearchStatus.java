/*
 * Preparation outcome; BatchResearchEngine produces only READY, EMPTY or INCONSISTENT.
 */
package com.quameno.smarttrade.research.batch;

/**
 * BatchResearchStatus describe la preparación del contenedor, no una ejecución.
 */
public enum BatchResearchStatus {
    READY,
    EMPTY,
    INCONSISTENT,
    BLOCKED
}
