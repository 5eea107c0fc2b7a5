/*
 * Layers that own a dataset, held in the required DatasetIdentityResourceV1.ownerLayer.
 */
package com.quameno.smarttrade.platform.access.dto;

public enum OwnerLayerV1 {
    PAPER,
    REPORTS,
    LAB,
    CLOUD,
    TEST
}
