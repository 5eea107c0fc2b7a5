/*
 * Records where a position came from. isSystemManaged returns true only for SYSTEM_AUTO and
 * SYSTEM_MANUAL.
 */
package com.quameno.smarttrade.executor.model;

/**
 * PositionOrigin define el origen de una posición.
 *
 * - SYSTEM_AUTO / SYSTEM_MANUAL: gestionadas por el sistema.
 * - EXTERNAL_EXCHANGE / AGGREGATED_MIXED: no gestionadas por el sistema.
 */
public enum PositionOrigin {
    SYSTEM_AUTO,
    SYSTEM_MANUAL,
    EXTERNAL_EXCHANGE,
    AGGREGATED_MIXED;

    public boolean isSystemManaged() {
        return this == SYSTEM_AUTO || this == SYSTEM_MANUAL;
    }
}
