/*
 * Overall status held in every public resource envelope and in the catalog.
 */
package com.quameno.smarttrade.platform.access.dto;

public enum PublicResourceStatus {
    SUCCESS,
    EMPTY,
    FAILED
}
