/*
 * Packs a distribution directory into a ZIP file, but only after the clean-machine validator
 * reports it READY and its identity metadata can be read. buildZip runs these checks in order and
 * returns an ArchiveResult in every case instead of throwing. writeZip stores every file and
 * directory under one top-level folder named after the root, the layout ArchiveExtractor expects.
 */
package com.quameno.smarttrade.distribution.archive;

import com.quameno.smarttrade.distribution.cleanmachine.CleanMachineDistributionValidator;
import com.quameno.smarttrade.distribution.cleanmachine.CleanMachineReadinessState;
import com.quameno.smarttrade.distribution.cleanmachine.CleanMachineValidationReport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Creates distribution ZIP archives only from validated Distribution Units.
 */
public final class ArchiveBuilder {

    /**
     * Set as the entry comment on files the file system reports as executable, so ArchiveExtractor
     * can restore the execute bit.
     */
    private static final String EXECUTABLE_COMMENT = "stb.executable=true";

    private final CleanMachineDistributionValidator validator;

    public ArchiveBuilder() {
        this(new CleanMachineDistributionValidator());
    }

    ArchiveBuilder(CleanMachineDistributionValidator validator) {
        this.validator = validator;
    }

    public ArchiveResult buildZip(Path distributionRoot, Path archivePath) {
        try {
            if (!Files.isDirectory(distributionRoot)) {
                return ArchiveResult.failed(
                        archivePath,
                        distributionRoot,
                        List.of("distributionRoot.missing"));
            }

            CleanMachineValidationReport validation = validator.validate(distributionRoot);

            if (validation.overall() != CleanMachineReadinessState.READY) {
                return ArchiveResult.failed(
                        archivePath,
                        distributionRoot,
                        List.of(
                                "distributionRoot.notReady",
                                "validation=" + validation.overall()));
            }

            // Metadata is read before anything is written, so a missing or blank identity field
            // ends in metadata.invalid with no archive file created.
            ArchiveMetadata metadata = ArchiveMetadata.fromDistributionRoot(distributionRoot);

            // Taking the absolute path first gives a plain name such as out.zip the working
            // directory as its parent, so getParent is not null there.
            Path parent = archivePath.toAbsolutePath().getParent();

            if (parent != null) {
                Files.createDirectories(parent);
            }

            writeZip(distributionRoot, archivePath);

            return ArchiveResult.success(
                    archivePath,
                    distributionRoot,
                    null,
                    metadata,
                    List.of("archive.created", "format=zip"));

        } catch (IllegalArgumentException exception) {
            return ArchiveResult.failed(
                    archivePath,
                    distributionRoot,
                    List.of("metadata.invalid=" + exception.getMessage()));

        } catch (IOException exception) {
            return ArchiveResult.failed(
                    archivePath,
                    distributionRoot,
                    List.of("archive.write.failed=" + exception.getMessage()));
        }
    }

    private void writeZip(Path distributionRoot, Path archivePath) throws IOException {
        Path root = distributionRoot.toAbsolutePath().normalize();
        String rootName = root.getFileName().toString();

        try (OutputStream output = Files.newOutputStream(archivePath);
             ZipOutputStream zip = new ZipOutputStream(output);
             Stream<Path> stream = Files.walk(root)) {

            // Sorting by string puts every directory before its contents, since a parent's path is
            // a prefix of its children's, e.g. dist, dist/bin, dist/bin/stb; it also gives the
            // same entry order on every run.
            List<Path> paths = stream
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();

            for (Path path : paths) {
                // The root itself gets no entry; its name appears only as the first segment of
                // every entry name.
                if (path.equals(root)) {
                    continue;
                }

                Path relative = root.relativize(path);
                // Example: root /tmp/stb-1.0 and file bin/stb give the entry stb-1.0/bin/stb;
                // backslashes from Windows paths become the forward slashes ZIP names use.
                String entryName = rootName + "/" + relative.toString().replace('\\', '/');

                if (Files.isDirectory(path)) {
                    // The trailing slash is what marks a ZIP entry as a directory.
                    ZipEntry entry = new ZipEntry(entryName + "/");
                    zip.putNextEntry(entry);
                    zip.closeEntry();
                    continue;
                }

                ZipEntry entry = new ZipEntry(entryName);

                if (Files.isExecutable(path)) {
                    entry.setComment(EXECUTABLE_COMMENT);
                }

                zip.putNextEntry(entry);
                Files.copy(path, zip);
                zip.closeEntry();
            }
        }
    }
}
