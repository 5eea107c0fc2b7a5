/*
 * Publishes a knowledge manifest as a data pack directory. It reads the manifest and validates it
 * with the import rules, without requiring the metadata files, and only then writes the pack. The
 * output holds a copy of the manifest plus two derived key=value files. Every outcome, including
 * I/O failure, comes back as a DataPackResult instead of an exception.
 */
package com.quameno.smarttrade.datapack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

public final class DataPackExporter {

    public DataPackResult export(Path knowledgeManifestPath, Path outputRoot) {
        try {
            if (!Files.isRegularFile(knowledgeManifestPath)) {
                return DataPackResult.invalid(outputRoot, List.of("knowledgeManifest.missing=" + knowledgeManifestPath));
            }
            DataPackMetadata metadata = DataPackManifestSupport.read(knowledgeManifestPath);
            // Passing false skips the metadata-file check, because those files do not exist yet
            // and are written below. Any non-READY result returns before anything touches
            // outputRoot.
            DataPackResult validation = DataPackManifestSupport.validateImported(outputRoot, metadata, false);
            if (validation.status() != DataPackStatus.READY) {
                return validation;
            }

            // Also creates missing parent directories. An existing directory is reused, and other
            // files already in it are left alone.
            Files.createDirectories(outputRoot);
            // The manifest is copied byte for byte, while the two derived files are rebuilt from
            // trimmed values. All three are overwritten if they already exist.
            Files.copy(
                    knowledgeManifestPath,
                    outputRoot.resolve(DataPackManifestSupport.KNOWLEDGE_MANIFEST),
                    StandardCopyOption.REPLACE_EXISTING
            );
            Files.writeString(outputRoot.resolve(DataPackManifestSupport.PRODUCT_METADATA), productMetadata(metadata));
            Files.writeString(outputRoot.resolve(DataPackManifestSupport.KNOWLEDGE_METADATA), knowledgeMetadata(metadata));

            return DataPackResult.ready(
                    outputRoot,
                    metadata,
                    List.of("export.completed", "manifest.preserved")
            );
        } catch (IOException exception) {
            // Only an IOException becomes an INVALID result, with its message as the detail. Other
            // runtime exceptions propagate to the caller.
            return DataPackResult.invalid(outputRoot, List.of("export.failed=" + exception.getMessage()));
        }
    }

    /**
     * Validation has already confirmed that these fields are present and non-blank, so the UNKNOWN
     * fallbacks never appear here. Each line ends with a newline, including the last.
     */
    private String productMetadata(DataPackMetadata metadata) {
        return """
                productKind=Knowledge Product
                knowledgeId=%s
                knowledgeVersion=%s
                knowledgeContractVersion=%s
                """.formatted(metadata.knowledgeId(), metadata.knowledgeVersion(), metadata.knowledgeContractVersion());
    }

    private String knowledgeMetadata(DataPackMetadata metadata) {
        return """
                knowledgeId=%s
                origin=%s
                producer=%s
                compatibility=%s
                integrity=%s
                """.formatted(
                metadata.knowledgeId(),
                metadata.origin(),
                metadata.producer(),
                metadata.compatibility(),
                metadata.integrity()
        );
    }
}
