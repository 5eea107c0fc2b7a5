/*
 * Turns one descriptor path into a StrategyDescriptor in a fixed order: check that the file
 * exists, parse it and the schema, run the top-level schema checks, then bind the tree onto the
 * record.
 */
package com.quameno.smarttrade.data.strategy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Loads one strategy descriptor file and validates it against a local JSON Schema.
 */
public class StrategyDescriptorLoader {

    /**
     * Relative, so it resolves against the process working directory.
     */
    private static final Path DEFAULT_SCHEMA_PATH = Path.of("data/schemas/strategy-descriptor.schema.json");

    private final ObjectMapper objectMapper;
    private final Path schemaPath;

    public StrategyDescriptorLoader() {
        this(new ObjectMapper(), DEFAULT_SCHEMA_PATH);
    }

    public StrategyDescriptorLoader(ObjectMapper objectMapper) {
        this(objectMapper, DEFAULT_SCHEMA_PATH);
    }

    public StrategyDescriptorLoader(ObjectMapper objectMapper, Path schemaPath) {
        // Works on a copy, so registering modules leaves the caller's mapper unchanged.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null")
                .copy()
                .findAndRegisterModules();
        this.schemaPath = Objects.requireNonNull(schemaPath, "schemaPath must not be null");
    }

    public StrategyDescriptor load(Path path) throws IOException {
        Objects.requireNonNull(path, "path must not be null");
        if (!Files.isRegularFile(path)) {
            throw new IOException("Strategy descriptor file not found: " + path);
        }

        JsonNode descriptor = objectMapper.readTree(path.toFile());
        // The schema is read again on every load, so an absent or unreadable schema file makes
        // each load fail with an IOException.
        JsonNode schema = objectMapper.readTree(schemaPath.toFile());
        StrategyDescriptorSchemaValidator.validate(descriptor, schema, path);
        // Binding runs only after validation passes. The status text must match one of the
        // lowercase names declared on StrategyStatus.
        return objectMapper.treeToValue(descriptor, StrategyDescriptor.class);
    }
}
