/*
 * Reads evidence summary artifacts from one NDJSON file, where each non-blank line is one JSON
 * object, and filters them with an EvidenceSummaryQuery. Every readAll or query call re-reads and
 * re-parses the whole file without caching, then keeps the matching artifacts in file order. A
 * missing file reads as empty, while any unparseable line aborts the read and returns no partial
 * result.
 */
package com.quameno.smarttrade.data.paper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Local NDJSON evidence summary reader for {@code paper/evidence/evidence-summary.ndjson} under the data root.
 */
public class LocalEvidenceSummaryReader implements EvidenceSummaryReader {

    private final Path file;
    private final ObjectMapper objectMapper;

    public LocalEvidenceSummaryReader(Path dataRoot) {
        this(
                Objects.requireNonNull(dataRoot, "dataRoot must not be null")
                        .resolve("paper")
                        .resolve("evidence")
                        .resolve("evidence-summary.ndjson"),
                new ObjectMapper().registerModule(new JavaTimeModule()).findAndRegisterModules()
        );
    }

    public LocalEvidenceSummaryReader(Path file, ObjectMapper objectMapper) {
        this.file = Objects.requireNonNull(file, "file must not be null");
        // The mapper is copied before modules and features are applied, so the caller's instance
        // is left unchanged, and Instant fields are handled by the Java time module.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null")
                .copy()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    @Override
    public List<EvidenceSummaryArtifact> readAll() {
        return query(EvidenceSummaryQuery.all());
    }

    @Override
    public List<EvidenceSummaryArtifact> query(EvidenceSummaryQuery query) {
        // A null query is treated as one that matches everything.
        EvidenceSummaryQuery checkedQuery = query == null ? EvidenceSummaryQuery.all() : query;
        return read().stream()
                .filter(checkedQuery::matches)
                .toList();
    }

    public Path file() {
        return file;
    }

    private List<EvidenceSummaryArtifact> read() {
        if (!Files.exists(file)) {
            return List.of();
        }

        List<EvidenceSummaryArtifact> artifacts = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            long lineNumber = 0L;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.isBlank()) {
                    continue;
                }
                try {
                    artifacts.add(objectMapper.readValue(line, EvidenceSummaryArtifact.class));
                } catch (IOException exception) {
                    // A parse failure becomes EvidenceSummaryReadException with this line number,
                    // while a failure to open or read the file becomes IllegalStateException.
                    throw new EvidenceSummaryReadException(file, lineNumber, exception.getMessage(), exception);
                }
            }
            return List.copyOf(artifacts);
        } catch (EvidenceSummaryReadException exception) {
            throw exception;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read evidence summary file " + file, exception);
        }
    }
}
