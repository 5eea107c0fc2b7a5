/*
 * Summarises one generation run for the command layer: the report's status, id and time, the path
 * the writer returned, and a short message. from copies these out of an OperatorReportArtifact and
 * prefers the artifact's reason metadata for the message.
 */
package com.quameno.smarttrade.consumer.operator;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;

public record OperatorReportGenerationResult(
        OperatorReportStatus status,
        Path outputPath,
        String reportId,
        Instant generatedAt,
        String message)
{
    public OperatorReportGenerationResult
    {
        status = Objects.requireNonNull(status, "status must not be null");
        // outputPath is required, so from fails with NullPointerException if the writer returned
        // null.
        outputPath = Objects.requireNonNull(outputPath, "outputPath must not be null");
        reportId = requireText(reportId, "reportId");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
    }

    public static OperatorReportGenerationResult from(OperatorReportArtifact artifact, Path outputPath)
    {
        Objects.requireNonNull(artifact, "artifact must not be null");
        return new OperatorReportGenerationResult(
                artifact.reportStatus(),
                outputPath,
                artifact.reportId(),
                artifact.generatedAt(),
                messageFor(artifact)
        );
    }

    private static String messageFor(OperatorReportArtifact artifact)
    {
        // metadata is never null because the artifact constructor replaces null with an empty map.
        // A reason of any type is turned into text; without one, the status name is used, for
        // example READY.
        Object reason = artifact.metadata().get("reason");
        if (reason != null)
        {
            return String.valueOf(reason);
        }
        return artifact.reportStatus().name();
    }

    private static String requireText(String value, String field)
    {
        if (value == null || value.isBlank())
        {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }
}
