/*
 * Carries the outcome of an import or export: a status, the pack root, the metadata when one was
 * read, and detail codes such as requiredFields.missing=datasets. Factory methods fix the status,
 * and toText renders everything as key=value lines for the command line.
 */
package com.quameno.smarttrade.datapack;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

public record DataPackResult(
        DataPackStatus status,
        Path dataPackRoot,
        DataPackMetadata metadata,
        List<String> details
) {

    /**
     * Only status and details are required, while root and metadata may be null. Details are
     * copied, so later changes to the caller's list do not show.
     */
    public DataPackResult {
        Objects.requireNonNull(status, "status");
        details = List.copyOf(Objects.requireNonNull(details, "details"));
    }

    public static DataPackResult ready(Path dataPackRoot, DataPackMetadata metadata, List<String> details) {
        return new DataPackResult(DataPackStatus.READY, dataPackRoot, metadata, details);
    }

    /**
     * Always drops metadata, so an INVALID result prints no knowledge fields even when a manifest
     * was read.
     */
    public static DataPackResult invalid(Path dataPackRoot, List<String> details) {
        return new DataPackResult(DataPackStatus.INVALID, dataPackRoot, null, details);
    }

    public static DataPackResult incompatible(Path dataPackRoot, DataPackMetadata metadata, List<String> details) {
        return new DataPackResult(DataPackStatus.INCOMPATIBLE, dataPackRoot, metadata, details);
    }

    public static DataPackResult unknown(Path dataPackRoot, DataPackMetadata metadata, List<String> details) {
        return new DataPackResult(DataPackStatus.UNKNOWN, dataPackRoot, metadata, details);
    }

    public boolean ready() {
        return status == DataPackStatus.READY;
    }

    /**
     * Prints the status, then the root and the ten metadata fields when present, then one line per
     * detail. A pack missing its manifest prints dataPack.status=INVALID, dataPack.root=... and
     * detail=knowledgeManifest.missing=.... Every line, including the last, ends with the system
     * line separator.
     */
    public String toText() {
        StringJoiner joiner = new StringJoiner(System.lineSeparator(), "", System.lineSeparator());
        joiner.add("dataPack.status=" + status);
        if (dataPackRoot != null) {
            joiner.add("dataPack.root=" + dataPackRoot);
        }
        if (metadata != null) {
            joiner.add("knowledgeId=" + metadata.knowledgeId());
            joiner.add("knowledgeName=" + metadata.knowledgeName());
            joiner.add("knowledgeType=" + metadata.knowledgeType());
            joiner.add("knowledgeVersion=" + metadata.knowledgeVersion());
            joiner.add("manifestVersion=" + metadata.manifestVersion());
            joiner.add("knowledgeContractVersion=" + metadata.knowledgeContractVersion());
            joiner.add("compatibility=" + metadata.compatibility());
            joiner.add("integrity=" + metadata.integrity());
            joiner.add("origin=" + metadata.origin());
            joiner.add("producer=" + metadata.producer());
        }
        details.forEach(detail -> joiner.add("detail=" + detail));
        return joiner.toString();
    }
}
