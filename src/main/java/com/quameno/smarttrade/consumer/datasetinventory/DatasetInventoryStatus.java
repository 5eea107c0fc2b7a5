/*
 * Overall inventory verdicts; the service picks one and the writer explains each.
 */
package com.quameno.smarttrade.consumer.datasetinventory;

public enum DatasetInventoryStatus {
    READY,
    EMPTY,
    WARNING,
    DEGRADED,
    UNKNOWN
}
