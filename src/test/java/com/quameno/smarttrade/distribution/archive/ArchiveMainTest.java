/*
 * Tests of ArchiveMain build and extract on a laid-out distribution root, the clean-machine
 * refusal of an incomplete root, and the extractor's integrity rules (unsafe entry names, more
 * than one root, overwriting).
 */
package com.quameno.smarttrade.distribution.archive;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test method gets a fresh directory that holds the distribution roots, the archives and the
 * extraction targets.
 */
class ArchiveMainTest {

    @TempDir
    Path dir;

    @Test
    void buildsAndExtractsAValidatedDistribution() throws IOException {
        Path root = distributionRoot("stb-1.0");
        // The archive path sits under a directory that does not exist yet, so the build has to
        // create it.
        Path zip = dir.resolve("out/stb-1.0.zip");

        // The run helper already checks the exit code; the build output also reports the product
        // id read from stb-cli/PRODUCT-MANIFEST.
        assertTrue(run(0, "build", root, zip).contains("productId=smarttrade"));
        String extracted = run(0, "extract", zip, dir.resolve("ex"));
        assertTrue(extracted.contains("detail=archive.extracted"));
        // Only helper was marked executable in the source root, yet both scripts come out
        // executable after build and extract.
        assertTrue(Files.isExecutable(dir.resolve("ex/stb-1.0/stb-cli/bin/stb")));
        assertTrue(Files.isExecutable(dir.resolve("ex/stb-1.0/stb-cli/bin/helper")));

        // Removing the stb script makes the root incomplete, so the build exits 1, reports
        // NOT_READY and leaves no zip behind.
        Files.delete(root.resolve("stb-cli/bin/stb"));
        assertTrue(run(1, "build", root, dir.resolve("out/bad.zip")).contains("validation=NOT_READY"));
        assertTrue(Files.notExists(dir.resolve("out/bad.zip")));
    }

    @Test
    void extractorRefusesUnsafeOrAmbiguousArchives() throws IOException {
        ArchiveExtractor extractor = new ArchiveExtractor();

        // The entry stb/../../evil climbs two levels above its root, so it would land outside the
        // target; it is refused as unsafe.
        assertTrue(extractor.extractZip(zip("escape.zip", "stb/../../evil"), dir.resolve("a"))
                .details().get(0).startsWith("archive.invalid=unsafe entry"));
        // Top-level names one and two give two roots, which the extractor refuses.
        assertEquals("archive.invalid=multiple archive roots",
                extractor.extractZip(zip("roots.zip", "one/a", "two/b"), dir.resolve("b")).details().get(0));

        Path good = dir.resolve("good.zip");
        // A well-formed archive is needed here so that the only reason the second extraction fails
        // is the existing target.
        new ArchiveBuilder().buildZip(distributionRoot("stb-2.0"), good);
        assertTrue(extractor.extractZip(good, dir.resolve("c")).success());
        // Extracting the same archive again into c is refused because the first extraction already
        // created the target.
        assertTrue(extractor.extractZip(good, dir.resolve("c")).details().get(0).startsWith("archive.invalid=target exists"));
    }

    private Path distributionRoot(String name) throws IOException {
        Path root = dir.resolve(name);
        Files.createDirectories(root.resolve("stb-cli/bin"));
        Files.writeString(root.resolve("VERSION"), """
                distributionUnitId=stb-local
                distributionUnitVersion=1.0.0
                distributionContractVersion=distribution-contract.v1
                distributionType=LOCAL_BUNDLE
                """);
        // The compatibility value here is the same platform-access.v1 that the product manifest
        // declares.
        Files.writeString(root.resolve("MANIFEST"), "compatibility=platform-access.v1\n");
        Files.writeString(root.resolve("stb-cli/PRODUCT-MANIFEST"), """
                manifestVersion=product-manifest.v1
                productId=smarttrade
                productVersion=1.0.0
                platformAccessCompatibility=platform-access.v1
                """);
        Files.writeString(root.resolve("stb-cli/bin/stb"), "#!/bin/sh\n");
        // Only helper gets the executable bit; the boolean that setExecutable returns is ignored.
        Files.writeString(root.resolve("stb-cli/bin/helper"), "#!/bin/sh\n").toFile().setExecutable(true);
        return root;
    }

    /**
     * Each entry holds a single byte and no directory entries are written, so the tests control
     * exactly which names the extractor sees.
     */
    private Path zip(String name, String... entries) throws IOException {
        Path zip = dir.resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(1);
                out.closeEntry();
            }
        }
        return zip;
    }

    private String run(int expectedExit, String command, Path first, Path second) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output and standard error share one buffer, which also serves as the failure
        // message when the exit code differs.
        int exit = ArchiveMain.run(new String[]{command, first.toString(), second.toString()},
                new PrintStream(out), new PrintStream(out));
        assertEquals(expectedExit, exit, out.toString());
        return out.toString();
    }
}
