/*
 * Input for PaperPnlMetricsEngine. Its compact constructor turns null or blank text into empty
 * strings, which is why the engine can call isBlank without null checks. The fills list is copied
 * into an immutable list, with null meaning empty.
 */
package com.quameno.smarttrade.lab.paper;

import java.util.List;

public record PaperPnlMetricsRequest(
        String metricsId,
        String strategyId,
        String laboratoryRunId,
        List<PaperFillArtifact> fills
) {

    public PaperPnlMetricsRequest {
        metricsId = defaultText(metricsId, "");
        strategyId = defaultText(strategyId, "");
        laboratoryRunId = defaultText(laboratoryRunId, "");
        // List.copyOf throws on null elements and detaches the list from later changes by the
        // caller.
        fills = fills == null ? List.of() : List.copyOf(fills);
    }

    /**
     * Leaves the metrics ID and run ID empty, so the engine generates the metrics ID.
     */
    public static PaperPnlMetricsRequest of(
            String strategyId,
            List<PaperFillArtifact> fills
    ) {
        return new PaperPnlMetricsRequest(
                null,
                strategyId,
                null,
                fills
        );
    }

    private static String defaultText(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim();
    }
}
