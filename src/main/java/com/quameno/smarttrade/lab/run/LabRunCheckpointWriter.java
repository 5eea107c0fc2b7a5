/*
 * Persists lab run checkpoints as pretty-printed JSON under the context's validation directory.
 * Each progress or summary write goes first to the run's own file under runs/<runId>, then
 * overwrites the shared latest-run-status.json, then appends one event line through the
 * LabRunEventWriter. Every JSON file goes through a temp-file-and-move step, so a reader sees
 * either the previous content or the new content.
 */
package com.quameno.smarttrade.lab.run;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

public class LabRunCheckpointWriter {

    private final ObjectMapper objectMapper;
    private final LabRunEventWriter eventWriter;

    public LabRunCheckpointWriter() {
        this(new ObjectMapper().registerModule(new JavaTimeModule()).findAndRegisterModules());
    }

    public LabRunCheckpointWriter(ObjectMapper objectMapper) {
        // The mapper is copied so that registering modules and disabling timestamp dates never
        // changes the caller's instance. With WRITE_DATES_AS_TIMESTAMPS off, Instant fields
        // serialize as ISO-8601 strings.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper").copy()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // The event writer gets this configured mapper, so event lines and checkpoint files format
        // dates the same way.
        this.eventWriter = new LabRunEventWriter(this.objectMapper);
    }

    public Path writeProgress(LabRunContext context, LabRunProgress progress) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(progress, "progress");
        // Rejecting a mismatched runId keeps a progress record from being filed under another
        // run's directory.
        if (!context.runId().equals(progress.runId())) {
            throw new IllegalArgumentException("progress runId does not match context runId");
        }

        Path progressPath = runDir(context).resolve("progress.json");
        writeAtomically(progressPath, progress);
        // Each step runs only if the one before it returned; files already written stay in place
        // when a later step throws.
        writeLatest(context, progress);
        eventWriter.append(context, LabRunEvent.fromProgress(context, progress));
        return progressPath;
    }

    public Path writeSummary(LabRunContext context, LabRunSummary summary) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(summary, "summary");
        if (!context.runId().equals(summary.runId())) {
            throw new IllegalArgumentException("summary runId does not match context runId");
        }

        Path summaryPath = runDir(context).resolve("summary.json");
        writeAtomically(summaryPath, summary);
        writeLatest(context, summary);
        eventWriter.append(context, LabRunEvent.fromSummary(context, summary));
        return summaryPath;
    }

    public Path writeLatest(LabRunContext context, Object status) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(status, "status");

        // latest-run-status.json sits directly in validationDir rather than in a run directory, so
        // every run overwrites the same file. It holds whichever progress or summary was written
        // last.
        Path latestPath = context.validationDir().resolve("latest-run-status.json");
        writeAtomically(latestPath, status);
        return latestPath;
    }

    public Path runDir(LabRunContext context) {
        Objects.requireNonNull(context, "context");
        // This is the same directory in which the event writer places events.ndjson.
        return context.validationDir().resolve("runs").resolve(context.runId());
    }

    public Path eventPath(LabRunContext context) {
        return eventWriter.eventPath(context);
    }

    private void writeAtomically(Path target, Object value) {
        try {
            Files.createDirectories(target.getParent());
            // The temp file sits beside the target, for example progress.json.tmp, so the move
            // stays within one directory.
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), value);
            try {
                Files.move(tmp, target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                // It falls back to a plain replacing move, which still overwrites the target but
                // without the atomic guarantee.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // IOExceptions surface unchecked and name the target path.
            throw new IllegalStateException("Failed to write lab run checkpoint to " + target, exception);
        }
    }
}
