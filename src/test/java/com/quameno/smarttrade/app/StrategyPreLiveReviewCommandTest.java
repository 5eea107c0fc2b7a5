/*
 * Test of the pre-live review program on a temporary strategies directory and replay approval
 * file, with the strategy chosen through smarttrade.strategyId as a user does: an approved
 * descriptor with a matching approval is validated for live; an unknown id and an unreadable
 * approval file are blocking items (exit 2).
 */
package com.quameno.smarttrade.app;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every run prints into the same buffer, which is never reset, so each contains check searches all
 * output so far in the test, not only the latest run's.
 */
class StrategyPreLiveReviewCommandTest {

    @TempDir
    Path root;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @AfterEach
    void clearSelection() {
        // Clearing the property keeps the last selection made by run from leaking into later tests
        // in the same JVM.
        System.clearProperty("smarttrade.strategyId");
    }

    @Test
    void reviewsTheSelectedStrategyAgainstItsReplayApproval() throws Exception {
        Path strategies = Files.createDirectories(root.resolve("strategies"));
        Files.writeString(strategies.resolve("alpha.approved.strategy.json"), """
                {"id":"alpha","name":"Alpha","version":"0.1.0","status":"approved",
                 "market":{"symbol":"ETHUSDT","timeframe":"15m"},"entry":{},"risk":{},"exit":{},"cost":{},
                 "promotion":{},"runtime":{"enabled":false,"adapter":"LAB_AUTHORED_DESCRIPTOR","liveEnabled":false},
                 "metadata":{}}
                """);
        // The approval names the same strategyId as the descriptor and is approved, the pairing
        // the first run expects to pass with exit 0.
        Path approval = Files.writeString(root.resolve("replay-approval-latest.json"), """
                {"strategyId":"alpha","scenarioId":"baseline","status":"APPROVED","approved":true,
                 "scenarioValid":true,"checkedAt":"2024-01-01T00:00:00Z","metrics":{"trades":42}}
                """);
        // The content ends right after the first key, so the file exists but is not valid JSON.
        Path broken = Files.writeString(root.resolve("broken.json"), "{\"strategyId\":");

        assertEquals(0, run("alpha", strategies, approval));
        assertTrue(out.toString().contains("Validada para live: true"));
        assertEquals(2, run("nosuch", strategies, approval));
        assertTrue(out.toString().contains("was not found in Data Pack: nosuch"));
        // Same selection as the passing run with only the approval file swapped, so the exit 2
        // comes from the unreadable approval alone.
        assertEquals(2, run("alpha", strategies, broken));
        assertTrue(out.toString().contains("Replay approval artifact exists but could not be loaded"));
    }

    private int run(String strategyId, Path strategies, Path approval) {
        System.setProperty("smarttrade.strategyId", strategyId);
        // Stdout and stderr share this autoflushing stream, so lines printed to either land in
        // out.
        PrintStream stream = new PrintStream(out, true);
        // Only the strategies directory and approval file come from the temp root; the schema is a
        // fixed relative path.
        return new StrategyPreLiveReviewCommand().run(new String[] {"--strategiesDir=" + strategies,
                "--schema=data/schemas/strategy-descriptor.schema.json", "--replayApproval=" + approval}, stream, stream);
    }
}
