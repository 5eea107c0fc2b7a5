/*
 * Persists evidence summary artifacts by appending each one as a JSON line to an NDJSON file, and
 * loads them all back in write order. append creates missing parent directories and the file on
 * first use and never rewrites earlier lines. The dataRoot constructor resolves the same path that
 * LocalEvidenceSummaryReader reads, so the mapper must write each artifact on a single line.
 */
package com.quameno.smarttrade.data.paper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Local append-only NDJSON summary artifact store for {@code paper/evidence/evidence-summary.ndjson} under the data root.
 */
public class LocalEvidenceSummaryStore implements EvidenceSummaryStore {

    private final Path file;
    private final ObjectMapper objectMapper;

    public LocalEvidenceSummaryStore(Path dataRoot) {
        this(
                Objects.requireNonNull(dataRoot, "dataRoot must not be null")
                        .resolve("paper")
                        .resolve("evidence")
                        .resolve("evidence-summary.ndjson"),
                new ObjectMapper().registerModule(new JavaTimeModule()).findAndRegisterModules()
        );
    }

    public LocalEvidenceSummaryStore(Path file, ObjectMapper objectMapper) {
        this.file = Objects.requireNonNull(file, "file must not be null");
        // Working on a copy leaves the caller's mapper unchanged; with timestamps disabled,
        // Instant values are written as ISO-8601 text rather than as numbers.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null")
                .copy()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    @Override
    public void append(EvidenceSummaryArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact must not be null");
        try {
            // A bare file name has no parent, so directory creation is skipped and the path is
            // resolved against the working directory.
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // CREATE with APPEND makes the first call create the file and later calls add to its
            // end; any I/O failure surfaces as IllegalStateException naming the file.
            Files.writeString(
                    file,
                    jsonLine(artifact),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to append evidence summary artifact to " + file, exception);
        }
    }

    @Override
    public List<EvidenceSummaryArtifact> loadAll() {
        if (!Files.exists(file)) {
            return List.of();
        }

        List<EvidenceSummaryArtifact> artifacts = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                // No line number is tracked here: a malformed line throws a Jackson exception,
                // which is an IOException and is wrapped in IllegalStateException, and every
                // artifact read so far is discarded.
                artifacts.add(objectMapper.readValue(line, EvidenceSummaryArtifact.class));
            }
            return List.copyOf(artifacts);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load evidence summary artifacts from " + file, exception);
        }
    }

    public Path file() {
        return file;
    }

    private String jsonLine(EvidenceSummaryArtifact artifact) throws JsonProcessingException {
        // The platform line separator ends each record; BufferedReader.readLine accepts both LF
        // and CRLF, so the file loads whichever one was written.
        return objectMapper.writeValueAsString(artifact) + System.lineSeparator();
    }
}
