/*
 * Tests of DataPackMain: export of a knowledge manifest into a pack and import of that pack, and
 * the validation rules both rest on (missing key, wrong type, unsupported compatibility, missing
 * metadata files).
 */
package com.quameno.smarttrade.datapack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test method gets a fresh directory, so packs and manifests from one test never affect the
 * other.
 */
class DataPackMainTest {

    /**
     * The validation cases derive broken manifests by substring replacement on this text, so the
     * lines they target must stay as written.
     */
    private static final String MANIFEST = """
            manifestVersion=knowledge-manifest.v1
            knowledgeId=btc-momentum
            knowledgeName=BTC momentum study
            knowledgeType=KNOWLEDGE_PRODUCT
            knowledgeVersion=1.0.0
            knowledgeContractVersion=knowledge-contract.v1
            producer=research-desk
            createdAt=2025-01-15T10:00:00Z
            origin=LOCAL_RESEARCH
            integrity=sha256:abc123
            compatibility=data-pack-product-contract.v1
            strategyResearch=ema-cross
            datasets=btcusdt-1m
            evidence=paper-run-1
            metadata=none
            """;

    @TempDir
    Path dir;

    @Test
    void exportsManifestAndImportsThePack() throws IOException {
        Path manifest = Files.writeString(dir.resolve("knowledge.properties"), MANIFEST);
        Path pack = dir.resolve("out/pack");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Export creates the nested out/pack directory, and PRODUCT-METADATA carries the knowledge
        // id from the manifest.
        assertEquals(0, run(out, "export", manifest.toString(), pack.toString()));
        assertTrue(Files.readString(pack.resolve("PRODUCT-METADATA")).contains("knowledgeId=btc-momentum"));
        // Importing the pack that was just exported reports that the knowledge product is
        // equivalent.
        assertEquals(0, run(out, "import", pack.toString()));
        assertTrue(out.toString().contains("detail=knowledgeProduct.equivalent"));
    }

    @Test
    void manifestValidationDecidesTheStatus() throws IOException {
        DataPackExporter exporter = new DataPackExporter();
        Path pack = dir.resolve("pack");

        // Replacing the datasets line and its newline with nothing drops the key entirely; the
        // status is UNKNOWN, the first detail names the missing field, and no pack directory is
        // created.
        DataPackResult missing = exporter.export(manifest("datasets=btcusdt-1m\n", ""), pack);
        assertEquals(DataPackStatus.UNKNOWN, missing.status());
        assertEquals("requiredFields.missing=datasets", missing.details().get(0));
        assertFalse(Files.exists(pack));

        // Changing the type to DATASET keeps every key present, but the value is refused, so the
        // status is INVALID rather than UNKNOWN.
        assertEquals(DataPackStatus.INVALID, exporter.export(
                manifest("knowledgeType=KNOWLEDGE_PRODUCT", "knowledgeType=DATASET"), pack).status());
        // String.replace changes every occurrence, so both knowledge-contract.v1 and
        // data-pack-product-contract.v1 become v2 here.
        assertEquals(DataPackStatus.INCOMPATIBLE, exporter.export(
                manifest("contract.v1", "contract.v2"), pack).status());

        // An empty from returns the manifest unchanged, so this export succeeds into the same pack
        // path that the failed exports used.
        assertEquals(DataPackStatus.READY, exporter.export(manifest("", ""), pack).status());
        // Deleting one metadata file from a READY pack makes the import INVALID, and the first
        // detail names the file.
        Files.delete(pack.resolve("KNOWLEDGE-METADATA"));
        DataPackResult imported = new DataPackImporter().importDataPack(pack);
        assertEquals(DataPackStatus.INVALID, imported.status());
        assertEquals("metadataFiles.missing=KNOWLEDGE-METADATA", imported.details().get(0));
    }

    private Path manifest(String from, String to) throws IOException {
        // The nanoTime suffix gives every call its own file. The empty-from branch is needed
        // because String.replace with an empty target would insert the replacement between every
        // character.
        return Files.writeString(dir.resolve("manifest-" + System.nanoTime() + ".properties"),
                from.isEmpty() ? MANIFEST : MANIFEST.replace(from, to));
    }

    private int run(ByteArrayOutputStream out, String... args) {
        // Only standard output is captured, and the error stream goes to a discarded buffer.
        return DataPackMain.run(args, new PrintStream(out), new PrintStream(new ByteArrayOutputStream()));
    }
}
