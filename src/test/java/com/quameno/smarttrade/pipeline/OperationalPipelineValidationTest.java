/*
 * Tests of the rules behind stb pipeline validate on a run the runner wrote to a temporary
 * operational root: a fresh run is VALID; a missing file makes it INCOMPLETE; a strategy id that
 * disagrees, or a broken safety flag, makes it INVALID; an unknown run is MISSING; and asking for
 * both --latest and --run is a usage error.
 */
package com.quameno.smarttrade.pipeline;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.data.strategy.StrategyDescriptorLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each step edits the same run folder and never restores it, so every later assertion sees all the
 * earlier damage.
 */
class OperationalPipelineValidationTest {

    @TempDir
    Path root;

    /**
     * The one mapper, with the modules Jackson finds on the classpath, is shared by the runner,
     * the descriptor loader and the validator.
     */
    private final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();

    @Test
    void validationFollowsFilesConsistencyAndSafetyFlags() throws Exception {
        // The descriptor is approved, with runtime and live both disabled, which the pipeline run
        // needs to exit 0.
        Path descriptor = Files.writeString(root.resolve("alpha.approved.strategy.json"), """
                {"id":"alpha","name":"Alpha","version":"0.1.0","status":"approved",
                 "market":{"symbol":"ETHUSDT","timeframe":"15m"},"entry":{},"risk":{},"exit":{},"cost":{},
                 "promotion":{},"runtime":{"enabled":false,"liveEnabled":false},"metadata":{}}
                """);
        Path operational = root.resolve("operational");
        OperationalPipelineRunnerResult run = new OperationalPipelineRunner(mapper, new StrategyDescriptorLoader(mapper), operational,
                Clock.systemUTC()).run(new String[] {"pipeline", "run", "--strategy", descriptor.toString(), "--symbol", "ETHUSDT", "--timeframe", "15m"});
        // The runner's stderr becomes the failure message if the exit code is not 0.
        assertEquals(0, run.exitCode(), run.stderr());
        String runId = run.runDirectory().runId();
        Path runDir = run.runDirectory().runPath();

        assertEquals(OperationalPipelineValidationStatus.VALID, validate("--run", runId).validationStatus());

        // The missing summary stays missing for every later step.
        Files.delete(runDir.resolve("summary.txt"));
        assertEquals(OperationalPipelineValidationStatus.INCOMPLETE, validate("--run", runId).validationStatus());

        replace(runDir.resolve("evidence.json"), "\"strategyId\" : \"alpha\"", "\"strategyId\" : \"beta\"");
        OperationalPipelineValidationResult inconsistent = validate("--run", runId);
        // The status is INVALID here although the summary is still missing, so an inconsistency
        // outranks an incomplete run.
        assertEquals(OperationalPipelineValidationStatus.INVALID, inconsistent.validationStatus());
        assertTrue(inconsistent.inconsistentFields().contains("evidence.json:strategyId=beta expected=alpha"));

        replace(runDir.resolve("pipeline-result.json"), "\"live\" : false", "\"live\" : true");
        // Only the safety message is checked here, not the status.
        assertTrue(validate("--run", runId).safetyViolations().contains("live=true expected=false"));

        // A run id with no folder gives MISSING, not an exception.
        assertEquals(OperationalPipelineValidationStatus.MISSING, validate("--run", "nosuch").validationStatus());
        // Asking for both --latest and --run returns exit code 2 from the validator instead of
        // picking one.
        assertEquals(2, validate("--latest", "--run", runId).exitCode());
    }

    private OperationalPipelineValidationResult validate(String... options) {
        // Two extra slots hold the command words, so the options copy in from index 2.
        String[] args = new String[options.length + 2];
        args[0] = "pipeline";
        args[1] = "validate";
        System.arraycopy(options, 0, args, 2, options.length);
        // A new validator on each call reads the run folder again, so it sees the latest edits.
        return new OperationalPipelineValidator(root.resolve("operational"), mapper).validate(args);
    }

    private static void replace(Path file, String from, String to) throws Exception {
        String text = Files.readString(file);
        // Without this guard, a change in the JSON spacing would let replace do nothing and the
        // later assertions would test an unedited file.
        assertTrue(text.contains(from), file + " lacks " + from);
        Files.writeString(file, text.replace(from, to));
    }
}
