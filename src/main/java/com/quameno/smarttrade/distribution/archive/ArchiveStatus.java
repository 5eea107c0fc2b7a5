/*
 * Two outcomes; ArchiveResult.success() is true only for SUCCESS.
 */
package com.quameno.smarttrade.distribution.archive;

/**
 * Final state of a distribution archive operation.
 */
public enum ArchiveStatus {
    SUCCESS,
    FAILED
}
