/*
 * Tests of the lab side of the stb CLI through CliMain's own dispatch on a temporary data root:
 * strategy and indicator authoring, market import with replay, score, compare, paper promotion,
 * data pack export and the core signal, the paper and session runtimes with the monitor, and the
 * pipeline with the operational and consumer views. Each group also checks one harmless mistake
 * and its exit code. Descriptor loads read the shipped data/schemas file, as the commands do.
 */
package com.quameno.smarttrade.external.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.data.strategy.StrategyDescriptorLoader;
import com.quameno.smarttrade.operational.dashboard.OperationalDashboardCommand;
import com.quameno.smarttrade.pipeline.OperationalPipelineInspector;
import com.quameno.smarttrade.pipeline.OperationalPipelineListCommand;
import com.quameno.smarttrade.pipeline.OperationalPipelineRunner;
import com.quameno.smarttrade.pipeline.OperationalPipelineStatusCommand;
import com.quameno.smarttrade.pipeline.OperationalPipelineValidator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CliMainLabCommandsTest {

    /**
     * JUnit gives each test method a new temporary directory. Every test therefore builds its own
     * descriptors through the helpers below.
     */
    @TempDir
    Path root;

    @Test
    void authoringWritesAWorkspaceAndACandidateDescriptor() throws Exception {
        Path workspace = root.resolve("alpha.strategy-workspace.json");
        // An unknown indicator id is a lookup failure (1), not a usage error (2).
        assertEquals(0, run("indicator", "list").exitCode());
        assertEquals(1, run("indicator", "inspect", "nosuch").exitCode());
        // Without --id and --output, strategy new is a usage error.
        assertEquals(2, run("strategy", "new", "--name", "Alpha").exitCode());

        // A leading "stb" token is accepted as the program name. The id "Alpha Sell" becomes the
        // strategyId alpha-sell, as the compile output below shows.
        assertEquals(0, run("stb", "strategy", "new", "--id", "Alpha Sell", "--name", "Alpha", "--output", workspace).exitCode());
        assertEquals(0, run("strategy", "set-market", "--strategy", workspace, "--symbol", "ethusdt", "--timeframe", "15m").exitCode());
        // Validation fails (1) while the workspace has a market but no indicator. The reason goes
        // to stderr.
        CliResult invalid = run("strategy", "validate", "--strategy", workspace);
        assertEquals(1, invalid.exitCode());
        assertTrue(invalid.stderr().contains("at least one indicator is required"));
        assertEquals(0, run("strategy", "add-indicator", "--strategy", workspace, "--indicator", "RSI", "--param", "period=14").exitCode());
        // Adding RSI again as lowercase rsi is refused. An indicator already present is matched
        // regardless of case.
        assertEquals(1, run("strategy", "add-indicator", "--strategy", workspace, "--indicator", "rsi").exitCode());
        // The promotion value set here is the one checked in the compiled descriptor.
        assertEquals(0, run("strategy", "set-param", "--strategy", workspace, "--section", "promotion", "--key", "minTrades", "--value", "200").exitCode());

        CliResult compiled = run("strategy", "compile-descriptor", "--strategy", workspace, "--output", root.resolve("alpha-sell.strategy.json"));
        assertEquals(0, compiled.exitCode(), compiled.stderr());
        assertTrue(compiled.stdout().contains("strategyId=alpha-sell"));
        // Jackson's default pretty printer writes " : " between key and value. The check therefore
        // expects that exact spacing and an unquoted number.
        assertTrue(Files.readString(root.resolve("alpha-sell.strategy.json")).contains("\"minTrades\" : 200"));
    }

    @Test
    void marketReplayScorePromotionExportAndCoreSignal() throws Exception {
        Path descriptor = descriptor();
        Path market = root.resolve("market.json");
        Path replay = root.resolve("replay");
        // From 00:00 to 12:00 at 15 minutes there are 12 × 4 = 48 steps. The count of 49 means
        // both end candles are included.
        assertEquals(0, run("market", "import", "--symbol", "ethusdt", "--timeframe", "15m",
                "--from", "2024-01-01T00:00:00Z", "--until", "2024-01-01T12:00:00Z", "--output", market).exitCode());
        assertTrue(run("market", "inspect", "--market", market).stdout().contains("candleCount=49"));
        assertEquals(0, run("lab", "replay", "--strategy", descriptor, "--market", market, "--output", replay).exitCode());
        assertTrue(run("lab", "report", "--replay", replay).stdout().contains("lab.report.status=PROMISING"));
        // lab evidence without any options is a usage error.
        assertEquals(2, run("lab", "evidence").exitCode());

        CliResult score = run("strategy", "score", "--strategy", descriptor, "--replay", replay, "--root", root);
        // stdout is the failure message, so a changed score or band shows the full output.
        assertTrue(score.stdout().contains("score=60") && score.stdout().contains("scoreBand=MODERATE"), score.stdout());
        assertTrue(run("strategy", "compare", "--root", root).stdout().contains("bestStrategyId=alpha-sell"));

        // The candidate descriptor gives NO_SIGNAL with exit code 1. The same call with the
        // promoted descriptor below yields SELL, so promotion changes what the core signal does.
        CliResult noSignal = run("core", "signal", "--strategy", descriptor, "--market-snapshot", market, "--root", root.resolve("core"));
        assertEquals(1, noSignal.exitCode());
        assertTrue(noSignal.stderr().contains("core.signal.status=NO_SIGNAL"));

        Path approved = root.resolve("alpha-sell.approved.strategy.json");
        assertEquals(0, run("lab", "promote-paper", "--strategy", descriptor, "--replay", replay, "--output", approved).exitCode());
        assertTrue(run("core", "signal", "--strategy", approved, "--market-snapshot", market, "--root", root.resolve("core"))
                .stdout().contains("signalAction=SELL"));
        // explain --latest reads the signal that the previous call stored under root/core. The two
        // calls must stay in this order.
        assertTrue(run("core", "explain", "--latest", "--strategy", approved, "--root", root.resolve("core"))
                .stdout().contains("descriptorStatus=approved"));
        assertEquals(0, run("datapack", "export", "--strategy", approved, "--replay", replay, "--output", root.resolve("pack")).exitCode());
        // The export writes manifest.json into the given output directory.
        assertTrue(Files.isRegularFile(root.resolve("pack/manifest.json")));
    }

    @Test
    void paperSessionAndMonitorRunOnTheDataRoot() throws Exception {
        Path approved = approvedDescriptor();
        // Status before any start fails with 1. Start without --capital is a usage error (2).
        assertEquals(1, run("paper", "status", "--root", root).exitCode());
        assertEquals(2, run("paper", "start", "--root", root).exitCode());
        assertEquals(0, run("paper", "start", "--capital", "1000", "--root", root).exitCode());
        // The exact fill price and cash balance tie this test to the paper fill and cost rules. A
        // change to either rule breaks these values.
        assertTrue(run("paper", "fills", "--root", root).stdout().contains("executedPrice=100.05"));
        assertTrue(run("paper", "pnl", "--root", root).stdout().contains("cashBalance=899.84995"));
        assertTrue(run("paper", "stop", "--root", root).stdout().contains("paper.stop.status=STOPPED"));

        // An unknown strategy gives exit code 1, not a usage error, even though all required
        // options are present.
        assertEquals(1, run("session", "start", "--root", root, "--strategy", "nosuch", "--symbol", "ETHUSDT",
                "--timeframe", "15m", "--capital", "5000").exitCode());
        assertEquals(0, run("session", "start", "--root", root, "--strategy", approved, "--symbol", "ethusdt",
                "--timeframe", "15m", "--capital", "5000").exitCode());
        assertTrue(run("session", "signals", "--root", root).stdout().contains("action=SELL"));
        assertTrue(run("session", "dashboard", "--root", root).stdout().contains("equity="));
        assertTrue(run("session", "stop", "--root", root).stdout().contains("session.stop.status=STOPPED"));

        // Monitor start needs --symbol and --timeframe besides the strategy, so leaving them out
        // gives 2.
        assertEquals(2, run("monitor", "start", "--root", root, "--strategy", approved).exitCode());
        assertEquals(0, run("monitor", "start", "--root", root, "--strategy", approved, "--symbol", "ethusdt", "--timeframe", "15m").exitCode());
        assertTrue(run("monitor", "stop", "--root", root).stdout().contains("monitor.stop.status=STOPPED"));
        // Status read after stop still reports the monitor, now as STOPPED.
        assertTrue(run("monitor", "status", "--root", root).stdout().contains("monitor.status=STOPPED"));
    }

    @Test
    void pipelineRunFeedsTheOperationalAndConsumerViews() throws Exception {
        Path approved = approvedDescriptor();
        // This CliMain writes pipeline output under root/operational, not under data/operational,
        // so the run stays inside the temporary directory.
        CliMain cli = pipelineCli(root.resolve("operational"));
        // A pipeline run without symbol and timeframe is a usage error.
        assertEquals(2, cli.run(new String[] {"pipeline", "run", "--strategy", approved.toString()}).exitCode());
        CliResult run = cli.run(new String[] {"stb", "pipeline", "run", "--strategy", approved.toString(), "--symbol", "ETHUSDT", "--timeframe", "15m"});
        assertEquals(0, run.exitCode(), run.stderr());
        assertTrue(run.stdout().contains("Sandbox Status: SIMULATED"));
        // validate, inspect, status and dashboard all read the run just made through this same
        // CliMain's collaborators. They depend on it running first.
        assertTrue(cli.run(new String[] {"pipeline", "validate", "--latest"}).stdout().contains("validationStatus=VALID"));
        assertTrue(cli.run(new String[] {"pipeline", "list"}).stdout().contains("COMPLETED"));
        assertEquals(0, cli.run(new String[] {"pipeline", "inspect", "--latest"}).exitCode());
        assertEquals(0, cli.run(new String[] {"pipeline", "status"}).exitCode());
        assertTrue(cli.run(new String[] {"operational", "dashboard"}).stdout().contains("Operational Dashboard"));

        // These commands use the no-argument CliMain and take the test root through --root. The
        // timeline must hold exactly 7 events.
        assertTrue(run("operational", "timeline", "--root", root).stdout().contains("eventCount=7"));
        assertEquals(0, run("operational", "alerts", "--root", root).exitCode());
        assertEquals(0, run("dashboard", "--root", root).exitCode());
        assertEquals(0, run("report", "export", "--root", root).exitCode());
        assertTrue(run("api", "resources", "--root", root).stdout().contains("resource=paper-session"));
        assertTrue(run("gui", "shell", "--root", root).stdout().contains("gui.shell.status=READY"));
        assertEquals(0, run("gui", "export", "--root", root).exitCode());
        assertTrue(run("doctor", "--root", root).stdout().contains("doctor.status="));
        // gui without a subcommand is a usage error.
        assertEquals(2, run("gui").exitCode());
    }

    /**
     * Authors the candidate descriptor alpha-sell (ETHUSDT 15m, one RSI indicator) in the root.
     */
    private Path descriptor() {
        Path workspace = root.resolve("alpha.strategy-workspace.json");
        Path descriptor = root.resolve("alpha-sell.strategy.json");
        // The exit codes are ignored here. The authoring test above checks the same steps, and a
        // failure shows up later as a missing descriptor.
        run("strategy", "new", "--id", "alpha-sell", "--name", "Alpha", "--output", workspace);
        run("strategy", "set-market", "--strategy", workspace, "--symbol", "ETHUSDT", "--timeframe", "15m");
        run("strategy", "add-indicator", "--strategy", workspace, "--indicator", "rsi");
        run("strategy", "compile-descriptor", "--strategy", workspace, "--output", descriptor);
        return descriptor;
    }

    private Path approvedDescriptor() {
        Path market = root.resolve("market.json");
        Path replay = root.resolve("replay");
        Path approved = root.resolve("alpha-sell.approved.strategy.json");
        Path descriptor = descriptor();
        // This is the same 49-candle window as the replay test, so the promoted descriptor matches
        // the one tested there.
        run("market", "import", "--symbol", "ETHUSDT", "--timeframe", "15m", "--from", "2024-01-01T00:00:00Z",
                "--until", "2024-01-01T12:00:00Z", "--output", market);
        run("lab", "replay", "--strategy", descriptor, "--market", market, "--output", replay);
        run("lab", "promote-paper", "--strategy", descriptor, "--replay", replay, "--output", approved);
        return approved;
    }

    /**
     * CliMain with its pipeline and operational dashboard collaborators bound to the given root, the
     * way the no-argument constructor binds them to data/operational.
     */
    private CliMain pipelineCli(Path operational) {
        // findAndRegisterModules registers every Jackson module found on the classpath, such as
        // support for java.time types.
        ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();
        return new CliMain(
                new CliCommandParser(),
                new PlatformAccessHttpClient(),
                new CliPresenter(),
                Map.of(),
                new OperationalPipelineRunner(mapper, new StrategyDescriptorLoader(mapper), operational, Clock.systemUTC()),
                new OperationalPipelineInspector(operational, mapper),
                new OperationalPipelineStatusCommand(operational, mapper),
                new OperationalPipelineListCommand(operational, mapper),
                new OperationalPipelineValidator(operational, mapper),
                new OperationalDashboardCommand(operational.resolve("intelligence/latest"), mapper)
        );
    }

    private CliResult run(Object... args) {
        // String.valueOf lets callers pass Path values next to plain strings.
        return new CliMain().run(Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
    }
}
