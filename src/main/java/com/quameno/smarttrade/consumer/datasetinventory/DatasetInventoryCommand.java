/*
 * Adapts the dataset inventory flow to the consumer command contract. It asks the service for an
 * inventory under the configured query, hands the artifact to the markdown writer, and folds the
 * outcome into a ConsumerCommandResult. Any runtime exception from either step becomes a FAILED
 * result instead of propagating, so callers only need to inspect the returned status.
 */
package com.quameno.smarttrade.consumer.datasetinventory;

import com.quameno.smarttrade.consumer.ConsumerCommand;
import com.quameno.smarttrade.consumer.ConsumerCommandResult;
import com.quameno.smarttrade.consumer.ConsumerCommandStatus;
import com.quameno.smarttrade.data.manifest.DatasetManifestQuery;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;

public class DatasetInventoryCommand implements ConsumerCommand {

    public static final String NAME = "dataset-inventory";

    private final DatasetInventoryService service;
    private final DatasetInventoryMarkdownWriter writer;
    private final Path output;
    private final DatasetManifestQuery query;
    private final Clock clock;

    public DatasetInventoryCommand(DatasetInventoryService service, DatasetInventoryMarkdownWriter writer) {
        this(service, writer, DatasetInventoryMarkdownWriter.DEFAULT_OUTPUT, DatasetManifestQuery.all(), Clock.systemUTC());
    }

    public DatasetInventoryCommand(DatasetInventoryService service,
                                   DatasetInventoryMarkdownWriter writer,
                                   Path output,
                                   DatasetManifestQuery query) {
        this(service, writer, output, query, Clock.systemUTC());
    }

    /**
     * Package-private so that code in this package can supply its own clock. The clock only stamps
     * failure results; success results reuse the artifact's own generatedAt.
     */
    DatasetInventoryCommand(DatasetInventoryService service,
                            DatasetInventoryMarkdownWriter writer,
                            Path output,
                            DatasetManifestQuery query,
                            Clock clock) {
        this.service = Objects.requireNonNull(service, "service must not be null");
        this.writer = Objects.requireNonNull(writer, "writer must not be null");
        this.output = Objects.requireNonNull(output, "output must not be null");
        // A null query falls back to DatasetManifestQuery.all(), matching the default used by the
        // two-argument constructor.
        this.query = query == null ? DatasetManifestQuery.all() : query;
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public ConsumerCommandResult run() {
        try {
            DatasetInventoryArtifact artifact = service.inventory(query);
            Path written = writer.write(artifact, output);
            // Both the message and the metadata carry the inventory status name.
            // DatasetInventoryMain reads the datasetInventoryStatus key back when printing.
            return new ConsumerCommandResult(
                    NAME,
                    commandStatus(artifact.status()),
                    artifact.status().name(),
                    written,
                    artifact.generatedAt(),
                    Map.of("datasetInventoryStatus", artifact.status().name())
            );
        } catch (RuntimeException exception) {
            // getMessage() may be null, which ConsumerCommandResult turns into an empty message.
            // The output path is null because no written path is available.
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
     * Only EMPTY maps to the EMPTY command status; any other inventory status counts as SUCCESS.
     */
    private ConsumerCommandStatus commandStatus(DatasetInventoryStatus status) {
        if (status == DatasetInventoryStatus.EMPTY) {
            return ConsumerCommandStatus.EMPTY;
        }
        return ConsumerCommandStatus.SUCCESS;
    }
}
