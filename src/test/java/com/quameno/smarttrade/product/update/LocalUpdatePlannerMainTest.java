/*
 * Tests of LocalUpdatePlannerMain on two product manifests (compatible, incompatible, unreadable)
 * and of the checker's decision rule: the most restrictive finding wins.
 */
package com.quameno.smarttrade.product.update;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Manifests are built as text, either as files for the command-line run or parsed in memory for
 * the checker.
 */
class LocalUpdatePlannerMainTest {

    /**
     * The other manifests are derived from this one by String.replace, which only works if the
     * searched text occurs on the intended line; "=17", for example, matches only
     * javaMinimumVersion=17.
     */
    private static final String CURRENT = """
            manifestVersion=product-manifest.v1
            productId=smarttrade
            productVersion=1.0.0
            productCompatibility=product.v1
            distributionCompatibility=distribution-contract.v1
            platformAccessCompatibility=platform-access.v1
            javaMinimumVersion=17
            packagingVersion=packaging.v1
            integrity=sha256:1111
            """;

    @TempDir
    Path dir;

    @Test
    void plansCompatibleAndIncompatibleUpdates() throws IOException {
        Path current = Files.writeString(dir.resolve("current.properties"), CURRENT);
        // "1.0.0" occurs only in productVersion, so the target differs from the current manifest
        // in its version alone.
        Path target = Files.writeString(dir.resolve("target.properties"), CURRENT.replace("1.0.0", "1.1.0"));
        Path bad = Files.writeString(dir.resolve("bad.properties"), CURRENT.replace("packaging.v1", "packaging.v2"));

        assertTrue(run(0, current, target).contains("updatePlan.status=COMPATIBLE"));
        String incompatible = run(0, current, bad);
        assertTrue(incompatible.contains("updatePlan.status=INCOMPATIBLE"));
        assertTrue(incompatible.contains("reasons=target.packagingVersion.unsupported=packaging.v2"));
        // A target file that does not exist must give exit code 3; the output is not checked.
        run(3, current, dir.resolve("missing.properties"));
    }

    @Test
    void mostRestrictiveFindingDecides() {
        ProductCompatibilityChecker checker = new ProductCompatibilityChecker();
        ProductManifest current = manifest(CURRENT);

        // Raising the Java minimum from 17 to 21 is the only change, and it yields exactly one
        // manual action.
        ProductCompatibilityDecision java = checker.check(current, manifest(CURRENT.replace("=17", "=21")));
        assertEquals(ProductCompatibilityStatus.REQUIRES_MANUAL_ACTION, java.status());
        assertEquals(List.of("Prepare Java runtime 21 or newer before update."), java.manualActions());

        // Removing the integrity line leaves an empty line with no '=', which manifest() skips, so
        // the field is absent and the result is UNKNOWN.
        assertEquals(ProductCompatibilityStatus.UNKNOWN,
                checker.check(current, manifest(CURRENT.replace("integrity=sha256:1111", ""))).status());
        // The Java change alone gives REQUIRES_MANUAL_ACTION, but adding a different productId
        // makes the result INCOMPATIBLE, so the stricter finding wins.
        assertEquals(ProductCompatibilityStatus.INCOMPATIBLE, checker.check(current,
                manifest(CURRENT.replace("=17", "=21").replace("productId=smarttrade", "productId=other"))).status());
    }

    /**
     * Splits each line at its first '=', so a value may itself contain '='. Lines without '=' are
     * dropped, and a repeated key keeps the last value.
     */
    private ProductManifest manifest(String text) {
        java.util.Map<String, String> fields = new java.util.HashMap<>();
        text.lines().filter(line -> line.contains("=")).forEach(line ->
                fields.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1)));
        return new ProductManifest(fields);
    }

    /**
     * Passes the two paths as arguments, captures stdout, and throws stderr away; it asserts the
     * exit code and returns the captured stdout text.
     */
    private String run(int expectedExit, Path current, Path target) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int exit = LocalUpdatePlannerMain.run(new String[]{current.toString(), target.toString()},
                new PrintStream(out), new PrintStream(new ByteArrayOutputStream()));
        assertEquals(expectedExit, exit);
        return out.toString();
    }
}
