/*
 * Shares the file names, expected constants and validation rules used by both export and import.
 * read loads a properties manifest into DataPackMetadata. validateImported runs a fixed sequence
 * of checks and turns the first failure into a status, so each result carries exactly one reason.
 * Export and import differ only in whether the two metadata files must already sit in the pack
 * root.
 */
package com.quameno.smarttrade.datapack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class DataPackManifestSupport {

    static final String KNOWLEDGE_MANIFEST = "knowledge-manifest.properties";
    static final String PRODUCT_METADATA = "PRODUCT-METADATA";
    static final String KNOWLEDGE_METADATA = "KNOWLEDGE-METADATA";
    static final String MANIFEST_VERSION = "knowledge-manifest.v1";
    static final String KNOWLEDGE_TYPE = "KNOWLEDGE_PRODUCT";
    static final String COMPATIBILITY = "data-pack-product-contract.v1";

    /**
     * Every key must be present with a non-blank value. This order sets the order of names in a
     * missing-fields detail.
     */
    private static final List<String> REQUIRED_FIELDS = List.of(
            "manifestVersion",
            "knowledgeId",
            "knowledgeName",
            "knowledgeType",
            "knowledgeVersion",
            "knowledgeContractVersion",
            "producer",
            "createdAt",
            "origin",
            "integrity",
            "compatibility",
            "strategyResearch",
            "datasets",
            "evidence",
            "metadata"
    );

    private DataPackManifestSupport() {
    }

    static DataPackMetadata read(Path manifestPath) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(manifestPath)) {
            // Standard properties syntax applies, so Properties handles comments, escapes and
            // continuation lines, and a repeated key keeps its last value.
            properties.load(input);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : properties.stringPropertyNames()) {
            fields.put(name, properties.getProperty(name));
        }
        return new DataPackMetadata(fields);
    }

    /**
     * Uses DataPackMetadata.value, so a key set to whitespace only counts as missing, e.g.
     * datasets=   .
     */
    static List<String> missingRequiredFields(DataPackMetadata metadata) {
        List<String> missing = new ArrayList<>();
        for (String field : REQUIRED_FIELDS) {
            if (metadata.value(field).isEmpty()) {
                missing.add(field);
            }
        }
        return missing;
    }

    /**
     * The order of checks decides the status. Missing fields and an unsupported manifestVersion
     * give UNKNOWN, a wrong knowledgeType gives INVALID without metadata, a wrong compatibility
     * gives INCOMPATIBLE, and integrity set to UNKNOWN gives UNKNOWN. Absent metadata files then
     * give INVALID. Because the missing-field check runs first, the later accessors never fall
     * back to UNKNOWN.
     */
    static DataPackResult validateImported(Path dataPackRoot, DataPackMetadata metadata, boolean requireMetadataFiles) {
        List<String> missing = missingRequiredFields(metadata);
        if (!missing.isEmpty()) {
            return DataPackResult.unknown(dataPackRoot, metadata, List.of("requiredFields.missing=" + String.join(",", missing)));
        }
        // Compares the trimmed value, so knowledge-manifest.v1 followed by spaces still passes.
        if (!MANIFEST_VERSION.equals(metadata.manifestVersion())) {
            return DataPackResult.unknown(dataPackRoot, metadata, List.of("manifestVersion.unsupported=" + metadata.manifestVersion()));
        }
        if (!KNOWLEDGE_TYPE.equals(metadata.knowledgeType())) {
            return DataPackResult.invalid(dataPackRoot, List.of("knowledgeType.invalid=" + metadata.knowledgeType()));
        }
        if (!COMPATIBILITY.equals(metadata.compatibility())) {
            return DataPackResult.incompatible(dataPackRoot, metadata, List.of("compatibility.unsupported=" + metadata.compatibility()));
        }
        // The field is known to be present here, so this only fires when the manifest literally
        // sets integrity to UNKNOWN, with or without surrounding spaces.
        if ("UNKNOWN".equals(metadata.integrity())) {
            return DataPackResult.unknown(dataPackRoot, metadata, List.of("integrity.unknown"));
        }
        if (requireMetadataFiles) {
            List<String> missingFiles = new ArrayList<>();
            if (!Files.isRegularFile(dataPackRoot.resolve(PRODUCT_METADATA))) {
                missingFiles.add(PRODUCT_METADATA);
            }
            if (!Files.isRegularFile(dataPackRoot.resolve(KNOWLEDGE_METADATA))) {
                missingFiles.add(KNOWLEDGE_METADATA);
            }
            if (!missingFiles.isEmpty()) {
                return DataPackResult.invalid(dataPackRoot, List.of("metadataFiles.missing=" + String.join(",", missingFiles)));
            }
        }
        return DataPackResult.ready(dataPackRoot, metadata, List.of("knowledgeProduct.equivalent"));
    }
}
