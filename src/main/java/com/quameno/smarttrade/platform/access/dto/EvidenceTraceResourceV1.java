/*
 * Identifies where evidence came from through a run id, a source type, an origin and a strategy
 * id. All four are required, so a trace can never be built without any of them. Checks run in
 * declaration order.
 */
package com.quameno.smarttrade.platform.access.dto;

import java.util.Objects;

public record EvidenceTraceResourceV1(
    String runId,
    EvidenceSourceTypeV1 sourceType,
    String origin,
    String strategyId
) {

    public EvidenceTraceResourceV1 {
        runId = PublicDtoSupport.requireText(runId, "runId");
        sourceType = Objects.requireNonNull(sourceType, "sourceType must not be null");
        origin = PublicDtoSupport.requireText(origin, "origin");
        strategyId = PublicDtoSupport.requireText(strategyId, "strategyId");
    }
}
