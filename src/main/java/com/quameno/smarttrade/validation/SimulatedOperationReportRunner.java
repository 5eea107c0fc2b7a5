/*
 * Command-line entry that loads execution and trade history from files, runs the report generator
 * over them and writes the result as pretty-printed JSON. Paths come from --key=value arguments
 * and fall back to the defaults in StoragePaths. Each run writes a timestamped report and also
 * overwrites a fixed latest file. It then prints the timestamped path and a one-line summary.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.memory.store.FileExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.FileTradeHistoryStore;
import com.quameno.smarttrade.memory.store.TradeRecord;
import com.quameno.smarttrade.storage.StoragePaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimulatedOperationReportRunner {

    /**
     * Second-resolution UTC stamp for report file names; two runs within the same second resolve
     * to the same file, and the later one replaces it.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneOffset.UTC);

    public static void main(String[] args) throws IOException {
        new SimulatedOperationReportRunner().run(args);
    }

    /**
     * Returns the timestamped report path so callers other than main can locate the output.
     */
    public Path run(String[] args) throws IOException {
        Map<String, String> options = options(args);
        StoragePaths defaults = StoragePaths.defaults();
        // Recognized keys are executionHistory, tradeHistory and reportDir; any other parsed key
        // is ignored.
        Path executionHistory = Path.of(options.getOrDefault(
                "executionHistory",
                defaults.executionHistoryFile().toString()
        ));
        Path tradeHistory = Path.of(options.getOrDefault(
                "tradeHistory",
                defaults.tradeHistoryFile().toString()
        ));
        Path reportDir = Path.of(options.getOrDefault("reportDir", defaults.reportsDir().toString()));

        // One mapper both reads the history files and writes the report, so the Java time module
        // registered here also covers serializing the report's Instant field.
        ObjectMapper mapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules();
        List<ExecutionRecord> executions = new FileExecutionHistoryStore(
                executionHistory,
                mapper,
                new NoOpAgentLogger()
        ).loadAll();
        List<TradeRecord> trades = new FileTradeHistoryStore(
                tradeHistory,
                mapper,
                new NoOpAgentLogger()
        ).loadAll();
        SimulatedOperationReport report = new SimulatedOperationReportGenerator().generate(executions, trades);

        // Creates the report directory and any missing parents before writing; an existing
        // directory is left as is.
        Files.createDirectories(reportDir);
        Path output = reportDir.resolve("simulated-operation-" + TS.format(report.generatedAt()) + ".json");
        mapper.writerWithDefaultPrettyPrinter().writeValue(output.toFile(), report);
        // Writes the same content again under a fixed name, replaced on every run, so readers can
        // always find the newest report.
        mapper.writerWithDefaultPrettyPrinter().writeValue(
                reportDir.resolve("simulated-operation-latest.json").toFile(),
                report
        );

        System.out.println("SimulatedOperationReport=" + output);
        System.out.println("Assessment=" + report.assessment()
                + " RealizedSamples=" + report.realizedSamples()
                + " NetPnl=" + report.netPnl()
                + " Costs=" + report.estimatedCosts());
        return output;
    }

    /**
     * Only arguments that start with -- and contain = are kept. The key is the text between the
     * dashes and the first =, and the rest is the value, so --reportDir=a=b yields key reportDir
     * and value a=b. A later repeat of a key overwrites an earlier one.
     */
    private Map<String, String> options(String[] args) {
        Map<String, String> parsed = new LinkedHashMap<>();
        if (args == null) return parsed;
        for (String argument : args) {
            if (argument != null && argument.startsWith("--") && argument.contains("=")) {
                int separator = argument.indexOf('=');
                parsed.put(argument.substring(2, separator), argument.substring(separator + 1));
            }
        }
        return parsed;
    }
}
