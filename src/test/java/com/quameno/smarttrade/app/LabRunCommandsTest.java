/*
 * Tests of the lab-run programs on a temporary validation root: the smoke run writes progress,
 * summary, events and latest status, and the events command prints them from the latest run,
 * follows the file with --tail until a terminal event, waiting out a half-written line, and fails
 * for an unknown strategy.
 */
package com.quameno.smarttrade.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LabRunCommandsTest {

    @TempDir
    Path root;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Test
    void smokeRunIsReadBackByTheEventsCommand() {
        String validationRoot = "--validationRoot=" + root;
        assertEquals(0, new LabRunSmokeCommand().run(new String[] {validationRoot, "--strategyId=alpha"}, stream(out), stream(err)));
        assertTrue(Files.isRegularFile(root.resolve("alpha/latest-run-status.json")));

        assertEquals(0, new LabRunEventsCommand().run(new String[] {validationRoot, "--strategyId=alpha", "--limit=1"}, stream(out), stream(err)));
        assertTrue(out.toString().contains("[COMPLETED] summary"));
        assertEquals(1, new LabRunEventsCommand().run(new String[] {validationRoot, "--strategyId=nosuch"}, stream(out), stream(err)));
        assertTrue(err.toString().contains("latest-run-status.json was not found"));
    }

    @Test
    void tailFollowsAppendedEventsUntilATerminalOne() throws Exception {
        Path events = Files.createDirectories(root.resolve("alpha/runs/r1")).resolve("events.ndjson");
        Files.writeString(events, "{\"status\":\"RUNNING\",\"stage\":\"bootstrap\",\"message\":\"m1\"}\n");
        // The sleeper appends the terminal event after the first poll, as a running lab would.
        LabRunEventsCommand command = new LabRunEventsCommand(new ObjectMapper(), millis -> append(events,
                "{\"status\":\"COMPLETED\",\"stage\":\"done\",\"message\":\"m2\"}\n"));

        assertEquals(0, command.run(new String[] {"--validationRoot=" + root, "--strategyId=alpha", "--runId=r1",
                "--tail", "--maxPolls=5"}, stream(out), stream(err)));
        assertTrue(out.toString().contains("[RUNNING] bootstrap"));
        assertTrue(out.toString().contains("[COMPLETED] done"));
    }

    @Test
    void tailWaitsForAnEventLineStillBeingWritten() throws Exception {
        Path events = Files.createDirectories(root.resolve("alpha/runs/r1")).resolve("events.ndjson");
        Files.writeString(events, "{\"status\":\"RUNNING\",\"stage\":\"bootstrap\"}\n{\"status\":\"COMPLETED\",");
        // The writer ends the terminal event in two more writes, one per poll.
        List<String> rest = new ArrayList<>(List.of("\"stage\":", "\"done\"}\n"));
        LabRunEventsCommand command = new LabRunEventsCommand(new ObjectMapper(),
                millis -> append(events, rest.isEmpty() ? "" : rest.remove(0)));

        assertEquals(0, command.run(new String[] {"--validationRoot=" + root, "--strategyId=alpha", "--runId=r1",
                "--tail", "--maxPolls=5"}, stream(out), stream(err)), err.toString());
        assertTrue(out.toString().contains("[COMPLETED] done"));
    }

    private static void append(Path file, String line) {
        try {
            Files.writeString(file, line, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private PrintStream stream(ByteArrayOutputStream target) {
        return new PrintStream(target, true);
    }
}
