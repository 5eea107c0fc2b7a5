/*
 * Pairs one aggregate exposure with human-readable notes explaining how it was derived.
 */
package com.quameno.smarttrade.executor.exposure;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true)
public final class ExposureSnapshot {
    private final AggregateExposure aggregateExposure;
    private final List<String> notes;
}
