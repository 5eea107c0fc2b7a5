/*
 * Checks an existing data pack directory. It needs the directory, its manifest and, through
 * validateImported with the file check on, the two metadata files beside the manifest. The first
 * failing check decides the status and the message.
 */
package com.quameno.smarttrade.datapack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class DataPackImporter {

    public DataPackResult importDataPack(Path dataPackRoot) {
        try {
            if (!Files.isDirectory(dataPackRoot)) {
                return DataPackResult.invalid(dataPackRoot, List.of("dataPackRoot.missing=" + dataPackRoot));
            }
            Path manifestPath = dataPackRoot.resolve(DataPackManifestSupport.KNOWLEDGE_MANIFEST);
            if (!Files.isRegularFile(manifestPath)) {
                return DataPackResult.invalid(dataPackRoot, List.of("knowledgeManifest.missing=" + manifestPath));
            }
            DataPackMetadata metadata = DataPackManifestSupport.read(manifestPath);
            return DataPackManifestSupport.validateImported(dataPackRoot, metadata, true);
        } catch (IOException exception) {
            // An unreadable manifest turns into an INVALID result rather than an exception.
            return DataPackResult.invalid(dataPackRoot, List.of("import.failed=" + exception.getMessage()));
        }
    }
}
