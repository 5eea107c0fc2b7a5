/*
 * Reads a distribution's identity from three Java properties files under its root and holds it as
 * an immutable record. fromDistributionRoot loads VERSION, MANIFEST and stb-cli/PRODUCT-MANIFEST.
 * The compact constructor then rejects any missing or blank required field with an
 * IllegalArgumentException, which the builder and extractor turn into a failed result.
 */
package com.quameno.smarttrade.distribution.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

/**
 * Identity facts read from a distribution root.
 */
public record ArchiveMetadata(
        String distributionUnitId,
        String distributionUnitVersion,
        String distributionContractVersion,
        String distributionType,
        String productId,
        String productVersion,
        String productManifestVersion,
        String platformAccessCompatibility,
        String compatibility
) {

    /**
     * Required fields are stored trimmed; compatibility alone is optional and becomes an empty
     * string when null.
     */
    public ArchiveMetadata {
        distributionUnitId = require("distributionUnitId", distributionUnitId);
        distributionUnitVersion = require("distributionUnitVersion", distributionUnitVersion);
        distributionContractVersion = require("distributionContractVersion", distributionContractVersion);
        distributionType = require("distributionType", distributionType);
        productId = require("productId", productId);
        productVersion = require("productVersion", productVersion);
        productManifestVersion = require("productManifestVersion", productManifestVersion);
        platformAccessCompatibility = require("platformAccessCompatibility", platformAccessCompatibility);
        compatibility = Objects.requireNonNullElse(compatibility, "");
    }

    public static ArchiveMetadata fromDistributionRoot(Path distributionRoot) throws IOException {
        Properties version = read(distributionRoot.resolve("VERSION"));
        Properties manifest = read(distributionRoot.resolve("MANIFEST"));
        // A missing file surfaces as an IOException from Files.newInputStream, not as a missing
        // field.
        Properties productManifest = read(distributionRoot.resolve("stb-cli/PRODUCT-MANIFEST"));

        // The product manifest's key manifestVersion fills productManifestVersion; compatibility
        // falls back to an empty string when MANIFEST lacks it.
        return new ArchiveMetadata(
                version.getProperty("distributionUnitId"),
                version.getProperty("distributionUnitVersion"),
                version.getProperty("distributionContractVersion"),
                version.getProperty("distributionType"),
                productManifest.getProperty("productId"),
                productManifest.getProperty("productVersion"),
                productManifest.getProperty("manifestVersion"),
                productManifest.getProperty("platformAccessCompatibility"),
                manifest.getProperty("compatibility", ""));
    }

    private static Properties read(Path path) throws IOException {
        Properties properties = new Properties();

        try (InputStream input = Files.newInputStream(path)) {
            // Properties.load on a byte stream decodes the file as ISO 8859-1.
            properties.load(input);
        }

        return properties;
    }

    private static String require(String name, String value) {
        if (value == null || value.isBlank()) {
            // The message is the field name plus .missing, e.g. productId.missing, which callers
            // append to metadata.invalid= or archive.invalid=.
            throw new IllegalArgumentException(name + ".missing");
        }

        return value.trim();
    }
}
