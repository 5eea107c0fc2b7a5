/*
 * Unpacks a ZIP into an output directory, then validates the unpacked folder and reads its
 * metadata without installing anything. unzip refuses any entry that could land outside the output
 * directory or that breaks the single-root layout ArchiveBuilder writes. It returns that one
 * top-level folder, or null when the archive holds no entries. extractZip reports every outcome as
 * an ArchiveResult.
 */
package com.quameno.smarttrade.distribution.archive;

import com.quameno.smarttrade.distribution.cleanmachine.CleanMachineDistributionValidator;
import com.quameno.smarttrade.distribution.cleanmachine.CleanMachineReadinessState;
import com.quameno.smarttrade.distribution.cleanmachine.CleanMachineValidationReport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Extracts a ZIP archive into a validated Distribution Unit without installing it.
 */
public final class ArchiveExtractor {

    private static final String EXECUTABLE_COMMENT = "stb.executable=true";

    private final CleanMachineDistributionValidator validator;

    public ArchiveExtractor() {
        this(new CleanMachineDistributionValidator());
    }

    ArchiveExtractor(CleanMachineDistributionValidator validator) {
        this.validator = validator;
    }

    public ArchiveResult extractZip(Path archivePath, Path outputDirectory) {
        try {
            if (!Files.isRegularFile(archivePath)) {
                return ArchiveResult.failed(
                        archivePath,
                        null,
                        List.of("archive.missing"));
            }

            // Created before unzipping; existing contents are kept, but unzip refuses to overwrite
            // any file already there.
            Files.createDirectories(outputDirectory);

            Path extractedRoot = unzip(archivePath, outputDirectory);

            // A null root means the archive held no entries at all.
            if (extractedRoot == null) {
                return ArchiveResult.failed(
                        archivePath,
                        null,
                        List.of("archive.empty"));
            }

            CleanMachineValidationReport validation = validator.validate(extractedRoot);

            if (validation.overall() != CleanMachineReadinessState.READY) {
                return ArchiveResult.failed(
                        archivePath,
                        extractedRoot,
                        List.of(
                                "extractedDistribution.notReady",
                                "validation=" + validation.overall()));
            }

            // Runs only after validation passed; a missing identity field still ends as
            // archive.invalid.
            ArchiveMetadata metadata = ArchiveMetadata.fromDistributionRoot(extractedRoot);

            return ArchiveResult.success(
                    archivePath,
                    extractedRoot,
                    extractedRoot,
                    metadata,
                    List.of("archive.extracted", "format=zip"));

        } catch (ZipException exception) {
            // ZipException is a subclass of IOException, so its catch must come first to report
            // archive.invalid rather than archive.extract.failed.
            return ArchiveResult.failed(
                    archivePath,
                    null,
                    List.of("archive.invalid=" + exception.getMessage()));

        } catch (IllegalArgumentException exception) {
            return ArchiveResult.failed(
                    archivePath,
                    null,
                    List.of("archive.invalid=" + exception.getMessage()));

        } catch (IOException exception) {
            return ArchiveResult.failed(
                    archivePath,
                    null,
                    List.of("archive.extract.failed=" + exception.getMessage()));
        }
    }

    private Path unzip(Path archivePath, Path outputDirectory) throws IOException {
        Path normalizedOutput = outputDirectory.toAbsolutePath().normalize();
        Path extractedRoot = null;

        try (InputStream input = Files.newInputStream(archivePath);
             ZipInputStream zip = new ZipInputStream(input);
             ZipFile zipFile = new ZipFile(archivePath.toFile())) {

            ZipEntry entry;

            while ((entry = zip.getNextEntry()) != null) {
                String entryName = entry.getName();

                // Rejects blank names, absolute names and any name containing two dots in a row,
                // which also rejects an ordinary name such as a..b.
                if (entryName.isBlank()
                        || entryName.startsWith("/")
                        || entryName.contains("..")) {
                    throw new ZipException("unsafe entry: " + entryName);
                }

                // The first path segment is the archive root: stb-1.0/bin/stb gives stb-1.0; a
                // name with no slash is its own root.
                String rootName = entryName.split("/", 2)[0];
                Path candidateRoot = normalizedOutput.resolve(rootName).normalize();

                if (!candidateRoot.startsWith(normalizedOutput)) {
                    throw new ZipException("entry escapes output directory: " + entryName);
                }

                // The first entry fixes the root; any later entry under another top-level name
                // fails the whole extraction.
                if (extractedRoot == null) {
                    extractedRoot = candidateRoot;
                } else if (!extractedRoot.equals(candidateRoot)) {
                    throw new ZipException("multiple archive roots");
                }

                // Checked again on the full name, because a root inside the output directory says
                // nothing about the rest of the path.
                Path target = normalizedOutput.resolve(entryName).normalize();

                if (!target.startsWith(normalizedOutput)) {
                    throw new ZipException("entry escapes output directory: " + entryName);
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Path parent = target.getParent();

                    if (parent != null) {
                        Files.createDirectories(parent);
                    }

                    // Existing files are never overwritten, so extracting the same archive twice
                    // into one directory fails on the first file.
                    if (Files.exists(target)) {
                        throw new ZipException("target exists: " + entryName);
                    }

                    // Files.copy reads only up to the end of the current entry, since
                    // ZipInputStream signals end of stream there.
                    Files.copy(zip, target);

                    // Either the marker comment or the path of the CLI launcher makes the file
                    // executable; setExecutable(true, false) grants execute to all users, not just
                    // the owner.
                    ZipEntry centralEntry = zipFile.getEntry(entryName);
                    if ((centralEntry != null && EXECUTABLE_COMMENT.equals(centralEntry.getComment()))
                            || entryName.endsWith("/stb-cli/bin/stb")) {
                        target.toFile().setExecutable(true, false);
                    }
                }

                zip.closeEntry();
            }
        }

        return extractedRoot;
    }
}
