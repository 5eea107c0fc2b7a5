/*
 * File-backed manifest store that appends each manifest as one JSON line to the NDJSON file that
 * LocalDatasetManifestReader reads. Missing parent directories and the file are created on first
 * use, earlier lines are never rewritten, and any failure is raised as
 * DatasetManifestWriteException naming the file.
 */
package com.quameno.smarttrade.data.manifest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.storage.StoragePaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

public class LocalDatasetManifestStore implements DatasetManifestStore {

    private final Path file;
    private final ObjectMapper objectMapper;

    /**
     * Takes the manifest file location that StoragePaths gives for this root, the same one the
     * reader's dataRoot constructor uses.
     */
    public LocalDatasetManifestStore(Path dataRoot) {
        this(
                new StoragePaths(Objects.requireNonNull(dataRoot, "dataRoot must not be null"), null)
                        .datasetManifestFile(),
                ManifestJsonSupport.objectMapper()
        );
    }

    private LocalDatasetManifestStore(Path file, ObjectMapper objectMapper) {
        this.file = Objects.requireNonNull(file, "file must not be null");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null");
    }

    @Override
    public void append(DatasetManifestArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact must not be null");
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(
                    file,
                    objectMapper.writeValueAsString(artifact) + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            throw new DatasetManifestWriteException(file, exception.getMessage(), exception);
        }
    }

    public Path file() {
        return file;
    }
}
