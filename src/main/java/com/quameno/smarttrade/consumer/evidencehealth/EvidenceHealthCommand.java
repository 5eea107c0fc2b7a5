/*
 * Runs one evidence-health pass as a consumer command. The service assesses the configured query,
 * the Markdown writer saves the resulting artifact to the output path, and the outcome is folded
 * into a ConsumerCommandResult. All configuration is fixed at construction. Any runtime exception
 * from either step is returned as a FAILED result rather than thrown.
 */
package com.quameno.smarttrade.consumer.evidencehealth;

import com.quameno.smarttrade.consumer.ConsumerCommand;
import com.quameno.smarttrade.consumer.ConsumerCommandResult;
import com.quameno.smarttrade.consumer.ConsumerCommandStatus;
import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * Consumer command that turns an already-produced evidence summary into a local Markdown diagnostic.
 */
public class EvidenceHealthCommand implements ConsumerCommand {

    public static final String NAME = "evidence-health";

    private final EvidenceHealthService service;
    private final EvidenceHealthMarkdownWriter writer;
    private final Path output;
    private final EvidenceSummaryQuery query;
    private final Clock clock;

    /**
     * Uses the writer's default output path, an unfiltered query and the UTC system clock.
     */
    public EvidenceHealthCommand(
            EvidenceHealthService service,
            EvidenceHealthMarkdownWriter writer
    ) {
        this(service, writer, EvidenceHealthMarkdownWriter.DEFAULT_OUTPUT, EvidenceSummaryQuery.all(), Clock.systemUTC());
    }

    public EvidenceHealthCommand(
            EvidenceHealthService service,
            EvidenceHealthMarkdownWriter writer,
            Path output,
            EvidenceSummaryQuery query
    ) {
        this(service, writer, output, query, Clock.systemUTC());
    }

    /**
     * Package-private so a fixed Clock can be supplied. The clock only stamps failure results,
     * since success results take their time from the artifact's generatedAt. A null query becomes
     * EvidenceSummaryQuery.all(), while any other null argument is rejected immediately.
     */
    EvidenceHealthCommand(
            EvidenceHealthService service,
            EvidenceHealthMarkdownWriter writer,
            Path output,
            EvidenceSummaryQuery query,
            Clock clock
    ) {
        this.service = Objects.requireNonNull(service, "service must not be null");
        this.writer = Objects.requireNonNull(writer, "writer must not be null");
        this.output = Objects.requireNonNull(output, "output must not be null");
        this.query = query == null ? EvidenceSummaryQuery.all() : query;
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public ConsumerCommandResult run() {
        try {
            EvidenceHealthArtifact artifact = service.assess(query);
            Path written = writer.write(artifact, output);
            // Both the message and the evidenceHealthStatus metadata carry the status name, for
            // example WARNING. The command status collapses it to SUCCESS or EMPTY.
            return new ConsumerCommandResult(
                    NAME,
                    commandStatus(artifact.status()),
                    artifact.status().name(),
                    written,
                    artifact.generatedAt(),
                    Map.of("evidenceHealthStatus", artifact.status().name())
            );
        } catch (RuntimeException exception) {
            // This also covers the IllegalStateException the writer raises for I/O errors. No
            // output path is reported, and the message may be null when the exception has none.
            // exceptionType keeps the class name for diagnosis.
            return new ConsumerCommandResult(
                    NAME,
                    ConsumerCommandStatus.FAILED,
                    exception.getMessage(),
                    null,
                    Instant.now(clock),
                    Map.of("exceptionType", exception.getClass().getName())
            );
        }
    }

    /**
     * Only EMPTY maps to a non-success status. WARNING, DEGRADED and UNKNOWN all report SUCCESS,
     * so callers must read the metadata to tell them apart.
     */
    private ConsumerCommandStatus commandStatus(EvidenceHealthStatus status) {
        return status == EvidenceHealthStatus.EMPTY ? ConsumerCommandStatus.EMPTY : ConsumerCommandStatus.SUCCESS;
    }
}
