/*
 * Immutable outcome of an archive build or extraction, created through success or failed and
 * rendered by toText as key=value lines for the command-line wrapper.
 */
package com.quameno.smarttrade.distribution.archive;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Result for Distribution Unit archive build and extraction.
 */
public record ArchiveResult(
        ArchiveStatus status,
        Path archivePath,
        Path distributionRoot,
        Path extractedRoot,
        ArchiveMetadata metadata,
        List<String> details
) {

    public ArchiveResult {
        Objects.requireNonNull(status, "status");
        // status and details must be non-null; List.copyOf also rejects null elements and keeps
        // later changes to the caller's list out of the result.
        details = List.copyOf(Objects.requireNonNull(details, "details"));
    }

    public static ArchiveResult success(
            Path archivePath,
            Path distributionRoot,
            Path extractedRoot,
            ArchiveMetadata metadata,
            List<String> details
    ) {
        return new ArchiveResult(
                ArchiveStatus.SUCCESS,
                archivePath,
                distributionRoot,
                extractedRoot,
                metadata,
                details);
    }

    /**
     * A failure never carries an extracted root or metadata.
     */
    public static ArchiveResult failed(Path archivePath, Path distributionRoot, List<String> details) {
        return new ArchiveResult(
                ArchiveStatus.FAILED,
                archivePath,
                distributionRoot,
                null,
                null,
                details);
    }

    public boolean success() {
        return status == ArchiveStatus.SUCCESS;
    }

    public String toText() {
        // Every line, the last one included, ends with the platform line separator.
        StringJoiner joiner = new StringJoiner(System.lineSeparator(), "", System.lineSeparator());
        joiner.add("archive.status=" + status);

        // Null paths are left out rather than printed as null.
        if (archivePath != null) {
            joiner.add("archive.path=" + archivePath);
        }
        if (distributionRoot != null) {
            joiner.add("distribution.root=" + distributionRoot);
        }
        if (extractedRoot != null) {
            joiner.add("extracted.root=" + extractedRoot);
        }
        // Only six of the nine metadata fields are printed; distributionType,
        // productManifestVersion and compatibility are left out.
        if (metadata != null) {
            joiner.add("distributionUnitId=" + metadata.distributionUnitId());
            joiner.add("distributionUnitVersion=" + metadata.distributionUnitVersion());
            joiner.add("distributionContractVersion=" + metadata.distributionContractVersion());
            joiner.add("productId=" + metadata.productId());
            joiner.add("productVersion=" + metadata.productVersion());
            joiner.add("platformAccessCompatibility=" + metadata.platformAccessCompatibility());
        }

        // Each detail gets its own line, e.g. detail=archive.created then detail=format=zip.
        for (String detail : details) {
            joiner.add("detail=" + detail);
        }

        return joiner.toString();
    }
}
