/*
 * Immutable evidence filter for the operator report and evidence health resources. Its compact
 * constructor turns blank text filters into null and trims the rest, so blank and null both mean
 * unset; all() filters nothing.
 */
package com.quameno.smarttrade.platform.access;

import com.quameno.smarttrade.platform.access.dto.EvidenceSourceTypeV1;

public record PlatformEvidenceScopeRequestV1(
        String runId,
        EvidenceSourceTypeV1 sourceType,
        String origin,
        String strategyId
) {
    public PlatformEvidenceScopeRequestV1 {
        runId = normalize(runId);
        origin = normalize(origin);
        strategyId = normalize(strategyId);
    }

    public static PlatformEvidenceScopeRequestV1 all() {
        return new PlatformEvidenceScopeRequestV1(null, null, null, null);
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
