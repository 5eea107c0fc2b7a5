/*
 * Command-line driver that loads two audit reports from JSON, compares them and writes the result
 * as pretty-printed JSON. run() parses --key=value options, checks that both input files exist and
 * reads both reports before writing anything. It then writes the chosen output file, plus a
 * fixed-name latest copy in the same directory when the output has a parent directory. Last, it
 * prints the output path, the recommendation and the flags.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

public class SellVwapGuardTemporalAuditComparisonRunner {

    /**
     * Formatted in UTC so default file names do not depend on the host time zone.
     */
    private static final DateTimeFormatter REPORT_TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneOffset.UTC);

    /**
     * Any runtime or I/O failure, missing arguments included, is printed with its stack trace and
     * ends the process with exit code 1.
     */
    public static void main(String[] args) {
        try {
            new SellVwapGuardTemporalAuditComparisonRunner().run(args);
        } catch (RuntimeException | IOException exception) {
            System.err.println("SELL_5M audit comparison failed: " + exception.getMessage());
            exception.printStackTrace(System.err);
            System.exit(1);
        }
    }

    public SellVwapGuardTemporalAuditComparisonReport run(String[] args) throws IOException {
        Map<String, String> options = parseArgs(args);
        Path baseline = requiredPath(options, "baseline");
        Path expanded = requiredPath(options, "expanded");
        // Without --output, the file goes to a fixed reports directory with a yyyyMMdd-HHmmss UTC
        // timestamp in its name.
        Path output = Path.of(options.getOrDefault(
                "output",
                "data/reports/sell-5m-vwap-distance-guard-expanded-audit/comparison-" + REPORT_TS.format(Instant.now()) + ".json"));

        // JavaTimeModule lets Instant fields be read and written; findAndRegisterModules also adds
        // any other Jackson modules found on the classpath.
        ObjectMapper objectMapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules();
        SellVwapGuardTemporalCostWalkForwardAuditReport baselineReport = objectMapper.readValue(
                baseline.toFile(),
                SellVwapGuardTemporalCostWalkForwardAuditReport.class);
        SellVwapGuardTemporalCostWalkForwardAuditReport expandedReport = objectMapper.readValue(
                expanded.toFile(),
                SellVwapGuardTemporalCostWalkForwardAuditReport.class);
        SellVwapGuardTemporalAuditComparisonReport comparison = new SellVwapGuardTemporalAuditComparator()
                .compare(baselineReport, expandedReport, baseline.toString(), expanded.toString());

        // Creates missing directories first; a bare file name has no parent and is written to the
        // working directory.
        if (output.getParent() != null) {
            Files.createDirectories(output.getParent());
        }
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(output.toFile(), comparison);
        // The latest copy is overwritten on every run and is skipped when the output path has no
        // parent.
        if (output.getParent() != null) {
            Path latest = output.getParent().resolve("sell-5m-vwap-guard-temporal-audit-comparison-latest.json");
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(latest.toFile(), comparison);
        }

        System.out.println("SELL_5M audit comparison: " + output);
        System.out.println("Recommendation: " + comparison.recommendation());
        System.out.println("Regressions: " + comparison.regressionFlags());
        return comparison;
    }

    /**
     * Keeps only --key=value arguments with a non-empty key; index > 2 rejects --=value. Other
     * arguments are skipped silently, a later duplicate key overwrites an earlier one, and the
     * value may be empty.
     */
    private Map<String, String> parseArgs(String[] args) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String arg : args == null ? new String[0] : args) {
            if (arg == null || !arg.startsWith("--")) {
                continue;
            }
            int index = arg.indexOf('=');
            if (index > 2) {
                options.put(arg.substring(2, index), arg.substring(index + 1));
            }
        }
        return options;
    }

    /**
     * Throws IllegalArgumentException for a missing or blank option, or for a path that is not an
     * existing regular file.
     */
    private Path requiredPath(Map<String, String> options, String key) {
        String value = options.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required --" + key + "=<path>");
        }
        Path path = Path.of(value);
        if (!Files.isRegularFile(path)) {
            throw new IllegalArgumentException("Report not found: " + path);
        }
        return path;
    }
}
