/*
 * Reads paper signal artifacts and paper runtime artifacts from two separate NDJSON files and
 * filters each kind with a PaperArtifactQuery. All four list methods go through one generic read
 * that parses every non-blank line into the requested type, so both files follow the same rules
 * for a missing file, blank lines and errors. Nothing is cached: each call re-reads its file from
 * the start and returns the matches in file order.
 */
package com.quameno.smarttrade.data.paper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.core.signal.PaperRuntimeArtifact;
import com.quameno.smarttrade.core.signal.PaperSignalArtifact;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Read-only local NDJSON reader for paper signal and runtime artifacts.
 */
public class LocalPaperArtifactReader implements PaperArtifactReader {

    private final Path signalFile;
    private final Path runtimeFile;
    private final ObjectMapper objectMapper;

    public LocalPaperArtifactReader(Path dataRoot) {
        // requireNonNull runs while the first argument is evaluated, before dataRoot is used again
        // for the runtime path, so a null root fails with the named message.
        this(
                Objects.requireNonNull(dataRoot, "dataRoot must not be null")
                        .resolve("paper")
                        .resolve("signals")
                        .resolve("paper-signals.ndjson"),
                dataRoot.resolve("paper").resolve("runtime").resolve("paper-runtime.ndjson"),
                new ObjectMapper().registerModule(new JavaTimeModule()).findAndRegisterModules()
        );
    }

    public LocalPaperArtifactReader(Path signalFile, Path runtimeFile, ObjectMapper objectMapper) {
        this.signalFile = Objects.requireNonNull(signalFile, "signalFile must not be null");
        this.runtimeFile = Objects.requireNonNull(runtimeFile, "runtimeFile must not be null");
        // The mapper is copied before it is configured so the caller's instance is not altered;
        // both files are parsed with this same configured copy.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null")
                .copy()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    @Override
    public List<PaperSignalArtifact> listSignalArtifacts() {
        return listSignalArtifacts(PaperArtifactQuery.all());
    }

    @Override
    public List<PaperSignalArtifact> listSignalArtifacts(PaperArtifactQuery query) {
        // A null query falls back to PaperArtifactQuery.all(), here and in the runtime variant.
        PaperArtifactQuery checkedQuery = query == null ? PaperArtifactQuery.all() : query;
        return read(signalFile, PaperSignalArtifact.class).stream()
                .filter(checkedQuery::matches)
                .toList();
    }

    @Override
    public List<PaperRuntimeArtifact> listRuntimeArtifacts() {
        return listRuntimeArtifacts(PaperArtifactQuery.all());
    }

    @Override
    public List<PaperRuntimeArtifact> listRuntimeArtifacts(PaperArtifactQuery query) {
        PaperArtifactQuery checkedQuery = query == null ? PaperArtifactQuery.all() : query;
        return read(runtimeFile, PaperRuntimeArtifact.class).stream()
                .filter(checkedQuery::matches)
                .toList();
    }

    public Path signalFile() {
        return signalFile;
    }

    public Path runtimeFile() {
        return runtimeFile;
    }

    /**
     * Generic over the artifact class so that the signal and runtime files share one parsing loop;
     * a missing file gives an empty list instead of an error.
     */
    private <T> List<T> read(Path file, Class<T> artifactType) {
        if (!Files.exists(file)) {
            return List.of();
        }

        List<T> artifacts = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            // Counts physical lines, blanks included, so a failure on the fifth line reports 5
            // even after skipped empty lines.
            long lineNumber = 0L;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.isBlank()) {
                    continue;
                }
                try {
                    artifacts.add(objectMapper.readValue(line, artifactType));
                } catch (IOException exception) {
                    // Only a failure to deserialize one line becomes PaperArtifactReadException
                    // with its file and line; open or read failures become IllegalStateException,
                    // and in both cases no partial list is returned.
                    throw new PaperArtifactReadException(file, lineNumber, exception.getMessage(), exception);
                }
            }
            return List.copyOf(artifacts);
        } catch (PaperArtifactReadException exception) {
            throw exception;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read paper artifact file " + file, exception);
        }
    }
}
