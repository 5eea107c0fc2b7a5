/*
 * Kind of a public resource, held in resourceType of envelopes and descriptors.
 */
package com.quameno.smarttrade.platform.access.dto;

public enum PublicResourceType {
    PRESENTATION,
    DIAGNOSTIC,
    MONITORING
}
