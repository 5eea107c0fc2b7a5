/*
 * File-backed manifest reader that parses newline-delimited JSON, one manifest per line, with
 * Jackson. Every call re-reads the whole file, so results include appends made after the reader
 * was built, and nothing is cached. query filters the parsed list in file order, and current picks
 * one record among a dataset's lines. A missing file reads as empty, while one malformed line
 * fails the whole read.
 */
package com.quameno.smarttrade.data.manifest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.storage.StoragePaths;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class LocalDatasetManifestReader implements DatasetManifestReader {

    private final Path file;
    private final ObjectMapper objectMapper;

    /**
     * Takes the manifest file location that StoragePaths gives for this root, and the shared
     * manifest mapper.
     */
    public LocalDatasetManifestReader(Path dataRoot) {
        this(
                new StoragePaths(Objects.requireNonNull(dataRoot, "dataRoot must not be null"), null)
                        .datasetManifestFile(),
                ManifestJsonSupport.objectMapper()
        );
    }

    public LocalDatasetManifestReader(Path file, ObjectMapper objectMapper) {
        this.file = Objects.requireNonNull(file, "file must not be null");
        // Works on a copy so the caller's mapper stays unchanged. Registering Java time support
        // lets Instant fields parse, and numeric date output is turned off for this copy.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null")
                .copy()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    @Override
    public List<DatasetManifestArtifact> readAll() {
        return read();
    }

    @Override
    public List<DatasetManifestArtifact> query(DatasetManifestQuery query) {
        // A null query means no filtering.
        DatasetManifestQuery effectiveQuery = query == null ? DatasetManifestQuery.all() : query;
        return read().stream()
                .filter(effectiveQuery::matches)
                .toList();
    }

    @Override
    public Optional<DatasetManifestArtifact> current(String datasetId) {
        // This check is needed because the query turns a blank id into a wildcard, which would
        // then pick a manifest from any dataset.
        if (datasetId == null || datasetId.isBlank()) {
            throw new IllegalArgumentException("datasetId must not be blank");
        }
        DatasetManifestArtifact selected = null;
        for (DatasetManifestArtifact candidate : query(new DatasetManifestQuery(
                datasetId,
                null,
                null,
                null,
                null,
                null,
                null
        ))) {
            // Highest version wins; on equal versions the later line in the file wins.
            if (selected == null || candidate.manifestVersion() >= selected.manifestVersion()) {
                // For example, lines v1, v2, v2' give v2', and no lines for the id give an empty
                // result.
                selected = candidate;
            }
        }
        return Optional.ofNullable(selected);
    }

    public Path file() {
        return file;
    }

    private List<DatasetManifestArtifact> read() {
        // A missing file counts as no manifests rather than an error, so the first bootstrap run
        // sees every dataset as undeclared.
        if (!Files.exists(file)) {
            return List.of();
        }
        List<DatasetManifestArtifact> manifests = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            long lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // Blank lines are skipped but still counted, so reported line numbers match
                // physical lines.
                if (line.isBlank()) {
                    continue;
                }
                try {
                    // A line that fails to map stops the read, and no partial list is returned.
                    manifests.add(objectMapper.readValue(line, DatasetManifestArtifact.class));
                } catch (IOException exception) {
                    throw new DatasetManifestReadException(
                            file,
                            lineNumber,
                            exception.getMessage(),
                            exception
                    );
                }
            }
        } catch (DatasetManifestReadException exception) {
            throw exception;
        } catch (IOException exception) {
            throw new DatasetManifestReadException(file, 0L, exception.getMessage(), exception);
        }
        // Unmodifiable snapshot in file order.
        return List.copyOf(manifests);
    }
}
