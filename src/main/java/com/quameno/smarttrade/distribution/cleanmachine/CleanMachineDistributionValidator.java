/*
 * Checks that a distribution root holds what a clean machine needs to identify and start it: the
 * VERSION and MANIFEST files, the CLI's PRODUCT-MANIFEST (the three files ArchiveMetadata reads)
 * and the CLI launcher stb-cli/bin/stb that ArchiveExtractor marks executable. A root lacking any
 * of them is NOT_READY.
 */
package com.quameno.smarttrade.distribution.cleanmachine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class CleanMachineDistributionValidator {

    private static final List<String> REQUIRED_FILES = List.of(
            "VERSION",
            "MANIFEST",
            "stb-cli/PRODUCT-MANIFEST",
            "stb-cli/bin/stb"
    );

    public CleanMachineValidationReport validate(Path distributionRoot) {
        boolean complete = REQUIRED_FILES.stream()
                .allMatch(file -> Files.isRegularFile(distributionRoot.resolve(file)));
        return new CleanMachineValidationReport(
                complete ? CleanMachineReadinessState.READY : CleanMachineReadinessState.NOT_READY);
    }
}
