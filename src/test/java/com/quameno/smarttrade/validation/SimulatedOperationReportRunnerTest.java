/*
 * Test of the simulated-operation summary job through SimulatedOperationReportRunner on history
 * files written in the agent's format: simulated open and management fills, realized simulated
 * closes with their costs, and a live close and an engine event that the summary leaves out.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SimulatedOperationReportRunnerTest {

    @TempDir
    Path tempDir;

    @Test
    void summarisesSimulatedFillsAndRealizedCloses() throws IOException {
        // Execution timestamps are epoch milliseconds. In trace t1, SIM-1 opens a BUY and
        // SIM-MANAGE-1 closes it. In t2, SIM-2 opens a SELL and SIM-MANAGE-2 closes it. The first
        // row comes from ENGINE, not the simulated executor.
        Path executions = Files.write(tempDir.resolve("execution-history.ndjson"), List.of(
                "{\"traceId\":\"t1\",\"timestamp\":1717200300000,\"event\":\"SIGNAL_GENERATED\",\"source\":\"ENGINE\",\"symbol\":\"BTCUSDT\"}",
                "{\"traceId\":\"t1\",\"timestamp\":1717200360000,\"event\":\"ORDER_FILLED\",\"source\":\"SIMULATED_EXECUTOR\",\"side\":\"BUY\",\"price\":30000,\"qty\":0.01,\"status\":\"FILLED\",\"exchangeOrderId\":\"SIM-1\"}",
                "{\"traceId\":\"t1\",\"timestamp\":1717201260000,\"event\":\"CLOSE_FULL\",\"source\":\"SIMULATED_EXECUTOR\",\"side\":\"SELL\",\"price\":30150,\"qty\":0.01,\"status\":\"FILLED\",\"exchangeOrderId\":\"SIM-MANAGE-1\"}",
                "{\"traceId\":\"t2\",\"timestamp\":1717203000000,\"event\":\"ORDER_FILLED\",\"source\":\"SIMULATED_EXECUTOR\",\"side\":\"SELL\",\"price\":30200,\"qty\":0.01,\"status\":\"FILLED\",\"exchangeOrderId\":\"SIM-2\"}",
                "{\"traceId\":\"t2\",\"timestamp\":1717203900000,\"event\":\"CLOSE_FULL\",\"source\":\"SIMULATED_EXECUTOR\",\"side\":\"BUY\",\"price\":30260,\"qty\":0.01,\"status\":\"FILLED\",\"exchangeOrderId\":\"SIM-MANAGE-2\"}"));
        // Trade history timestamps are ISO strings. The third row has origin BYBIT and no interest
        // field.
        Path trades = Files.write(tempDir.resolve("trade-history.ndjson"), List.of(
                "{\"timestamp\":\"2024-06-01T00:21:00Z\",\"signalType\":\"BUY\",\"realizedPnl\":1.5,\"fees\":0.6,\"interest\":0,\"netRealizedPnl\":0.9,\"outcome\":\"WIN\",\"origin\":\"SIMULATED_EXECUTOR\",\"lifecycleEvent\":\"REALIZED_CLOSE\"}",
                "{\"timestamp\":\"2024-06-01T01:05:00Z\",\"signalType\":\"SELL\",\"realizedPnl\":-0.6,\"fees\":0.6,\"interest\":0,\"netRealizedPnl\":-1.2,\"outcome\":\"LOSS\",\"origin\":\"SIMULATED_EXECUTOR\",\"lifecycleEvent\":\"REALIZED_CLOSE\"}",
                "{\"timestamp\":\"2024-06-01T01:10:00Z\",\"signalType\":\"BUY\",\"realizedPnl\":1,\"fees\":0.6,\"netRealizedPnl\":0.4,\"outcome\":\"WIN\",\"origin\":\"BYBIT\",\"lifecycleEvent\":\"REALIZED_CLOSE\"}"));
        Path reportDir = tempDir.resolve("reports");

        // run returns the path of the report it wrote, and the latest copy is written to the same
        // report directory.
        Path output = new SimulatedOperationReportRunner().run(new String[]{
                "--executionHistory=" + executions, "--tradeHistory=" + trades, "--reportDir=" + reportDir});

        assertTrue(Files.exists(reportDir.resolve("simulated-operation-latest.json")));
        JsonNode report = new ObjectMapper().readTree(output.toFile());
        // The ENGINE event adds nothing: only the two opening fills and the two closes from
        // SIMULATED_EXECUTOR are counted.
        assertEquals(2, report.path("simulatedOpenFills").asInt());
        assertEquals(2, report.path("simulatedManagementFills").asInt());
        // Only the two SIMULATED_EXECUTOR closes are samples. Their net is 0.9 + (-1.2) = -0.3 and
        // their fees are 0.6 + 0.6 = 1.2. The BYBIT row's 0.4 net and 0.6 fee are left out.
        assertEquals(2, report.path("realizedSamples").asInt());
        assertEquals(0, new BigDecimal("-0.3").compareTo(report.path("netPnl").decimalValue()));
        assertEquals(0, new BigDecimal("1.2").compareTo(report.path("estimatedCosts").decimalValue()));
        assertEquals("APT_FOR_OPERATIONAL_SAMPLING", report.path("assessment").asText());
    }
}
