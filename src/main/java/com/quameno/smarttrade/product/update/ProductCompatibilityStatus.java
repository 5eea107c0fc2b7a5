/*
 * Compatibility outcomes ranked by a fixed severity from 0 to 3; mostRestrictive picks the
 * higher-ranked of two, and the checker combines its findings this way.
 */
package com.quameno.smarttrade.product.update;

/**
 * Compatibility outcome for local Product Updates. The updater is
 * informational only and never installs or modifies itself.
 */
public enum ProductCompatibilityStatus {
    COMPATIBLE(0),
    REQUIRES_MANUAL_ACTION(1),
    UNKNOWN(2),
    INCOMPATIBLE(3);

    private final int severity;

    ProductCompatibilityStatus(int severity) {
        this.severity = severity;
    }

    static ProductCompatibilityStatus mostRestrictive(ProductCompatibilityStatus current,
                                                      ProductCompatibilityStatus candidate) {
        // The strict comparison keeps current on a tie; UNKNOWN merged with REQUIRES_MANUAL_ACTION
        // stays UNKNOWN.
        return candidate.severity > current.severity ? candidate : current;
    }
}
