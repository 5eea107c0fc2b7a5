/*
 * Immutable filter for the dataset inventory resource. Its compact constructor turns blank text
 * filters into null and trims the rest, so blank and null both mean unset.
 */
package com.quameno.smarttrade.platform.access;

import com.quameno.smarttrade.platform.access.dto.DatasetLifecycleStateV1;
import com.quameno.smarttrade.platform.access.dto.DatasetRoleV1;
import com.quameno.smarttrade.platform.access.dto.DatasetTracePolicyV1;
import com.quameno.smarttrade.platform.access.dto.OwnerLayerV1;

public record PlatformDatasetInventoryRequestV1(
        String datasetId,
        DatasetRoleV1 datasetRole,
        OwnerLayerV1 ownerLayer,
        DatasetLifecycleStateV1 lifecycleState,
        String datasetType,
        String artifactType,
        DatasetTracePolicyV1 tracePolicy
) {
    public PlatformDatasetInventoryRequestV1 {
        datasetId = normalize(datasetId);
        datasetType = normalize(datasetType);
        artifactType = normalize(artifactType);
    }

    public static PlatformDatasetInventoryRequestV1 all() {
        return new PlatformDatasetInventoryRequestV1(null, null, null, null, null, null, null);
    }

    /**
     * For example, a padded id such as space ds-1 space becomes ds-1, and a tab alone becomes
     * null. Enum filters are left exactly as given.
     */
    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
