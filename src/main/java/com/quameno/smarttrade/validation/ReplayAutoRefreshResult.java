/*
 * Outcome of an automatic replay refresh. Skipped means nothing was attempted, failed means an
 * attempt did not complete, and completed carries the report path and metadata, which are null in
 * the other two cases.
 */
package com.quameno.smarttrade.validation;

import java.nio.file.Path;

public record ReplayAutoRefreshResult(
        boolean attempted,
        boolean completed,
        String reason,
        Path reportPath,
        ReplayReportMetadata metadata
) {
    public static ReplayAutoRefreshResult skipped(String reason) {
        return new ReplayAutoRefreshResult(false, false, reason, null, null);
    }

    public static ReplayAutoRefreshResult failed(String reason) {
        return new ReplayAutoRefreshResult(true, false, reason, null, null);
    }

    /**
     * The reason is fixed to "completed".
     */
    public static ReplayAutoRefreshResult completed(Path reportPath, ReplayReportMetadata metadata) {
        return new ReplayAutoRefreshResult(true, true, "completed", reportPath, metadata);
    }
}
