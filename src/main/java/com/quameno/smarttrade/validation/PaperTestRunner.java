/*
 * Runs a command-line replay of historical candles through one or more paper-trading scenarios and
 * writes the results as JSON and Markdown files. run parses `--key=value` arguments, loads the
 * agent config and applies replay overrides, loads the candle history, and picks a scenario list
 * from the `scenario` option. Each scenario gets its own candle series, re-aggregated to a coarser
 * timeframe when the option or the scenario's name implies one, and is passed to
 * ReplayBacktestRunner. The collected ExpectancyReports form a PaperTestReportSuite, which is
 * written first; metadata, live-vs-replay and per-study files follow. Progress, completion,
 * failure and interruption are all reported through one LabRunReplayAdapter.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ConfigLoader;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.StrategyProfile;
import com.quameno.smarttrade.config.StrategyProfileResolver;
import com.quameno.smarttrade.memory.store.TradeRecord;
import com.quameno.smarttrade.sensor.model.MarketData;
import com.quameno.smarttrade.storage.StoragePaths;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state, so each call to run is independent; all shared inputs travel as
 * parameters, and the only constant is the report timestamp format.
 */
public class PaperTestRunner {

    /**
     * Formats report timestamps as eight digits, a dash and six digits, always in UTC. The zone is
     * required because Instants have no calendar fields; without it, format would throw. All files
     * from one run share suite.generatedAt(), so their stamps match. Two runs in the same second
     * produce the same names, and the second run overwrites the first run's files.
     */
    private static final DateTimeFormatter REPORT_TS =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    /**
     * Command-line entry point. Any RuntimeException or IOException from run is printed with its
     * stack trace to standard error, and the process exits with status 1. Other Throwables, such
     * as Errors, are not caught here.
     */
    public static void main(String[] args) {
        try {
            new PaperTestRunner().run(args);
        } catch (RuntimeException | IOException e) {
            System.err.println("Paper-test failed: " + e.getMessage());
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * Drives the whole replay and returns the suite it wrote. The order matters: config is loaded
     * before the candle path is finalised, because that path can come from the config. Candles
     * must be non-empty before any scenario runs. The suite JSON is written before the metadata
     * and live-vs-replay files, because both of those take its path. Any failure is reported to
     * the lab run and then rethrown unchanged.
     */
    public PaperTestReportSuite run(String[] args) throws IOException {
        // A single mapper is shared by config loading, candle loading, the backtest runner and
        // every JSON writer. JavaTimeModule is registered explicitly for Instant fields, and
        // findAndRegisterModules also adds any other Jackson modules found on the classpath.
        ObjectMapper objectMapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules();

        // Each option is a raw string. Numeric and enum options are parsed only where they are
        // used, so a malformed value fails at that point rather than here.
        Map<String, String> options = parseArgs(args);
        StoragePaths storagePaths = StoragePaths.defaults();
        // The `config` and `reportDir` options fall back to the default storage locations. Because
        // the fallback is turned into a string and back into a Path, both branches give the same
        // kind of Path.
        Path configPath = Path.of(options.getOrDefault("config", storagePaths.agentConfigFile().toString()));
        Path reportDir = Path.of(options.getOrDefault("reportDir", storagePaths.reportsDir().toString()));
        // This path exists only so the lab run adapter can be built before the config is read. It
        // reads `candles`, then `history`, and otherwise uses an empty path. The replay itself
        // uses candlePath, which is worked out after the config is loaded.
        Path initialCandlePath = Path.of(options.getOrDefault("candles", options.getOrDefault("history", "")));
        // Defaults to 0 and is passed only to the adapter. The maxTrades used by the replay comes
        // from paperConfig, whose default is PaperTestConfig's own value.
        int initialMaxTrades = intOption(options, "maxTrades", 0);
        // Built outside the try block so that the catch can report to it. Every progress call
        // below uses this one instance, and either complete, fail or interrupt ends it.
        LabRunReplayAdapter labRun = LabRunReplayAdapter.fromOptions(options, initialCandlePath, reportDir, initialMaxTrades);

        try {
            labRun.start("boot", "PaperTestRunner boot started.");
            labRun.progress("load-config", "Loading replay configuration from " + configPath);
            // Reads the config file when it exists and otherwise builds the config from the
            // environment; see loadConfig.
            AgentConfig config = loadConfig(objectMapper, configPath);
            // Must run before paperConfig and before the scenarios, because it can replace
            // executionMode, strategyProfile and the exchange interval that every scenario then
            // shares.
            config = applyReplayOverrides(config, options);
            // An explicit `candles` option takes precedence, then `history`; otherwise the config's
            // execution history file is used. A null history path here would make Path.of throw
            // NullPointerException.
            Path candlePath = Path.of(options.getOrDefault("candles",
                    options.getOrDefault("history", config.getExecutionHistoryFilePath())));
            // Starts from PaperTestConfig defaults seeded with the config's initial balance, then
            // applies any numeric option overrides.
            PaperTestConfig paperConfig = paperConfig(config, candlePath, reportDir, options);
            labRun.progress("resolve-scenario",
                    "Resolving replay scenario " + options.getOrDefault("scenario", "all"));
            // The default value "all" matches no named branch in scenarios, so it falls through to
            // the full default battery.
            List<PaperTestScenario> scenarios = scenarios(options.getOrDefault("scenario", "all"));

            labRun.progress("load-history-start", "Loading replay history from " + candlePath);
            // The raw one-minute-or-finer series is kept unmodified, because per-scenario
            // re-aggregation in candlesForScenario always starts from it, never from an
            // already-aggregated list.
            List<MarketData> rawCandles = new MarketDataReplayLoader(objectMapper).load(candlePath);
            // A run with no candles is rejected here. Without this check, every scenario would
            // produce empty reports and still write files.
            if (rawCandles.isEmpty()) {
                throw new IllegalArgumentException("No replay candles found in " + candlePath);
            }
            labRun.progress("load-history-completed", "Replay history loaded.", rawCandles.size(), 0L);

            // Aggregated once up front using the option-level timeframe. That is the explicit
            // `replayTimeframe`/`timeframe` option, or else one derived from the `scenario`
            // option's name. If neither yields a timeframe, this is the raw list itself.
            List<MarketData> defaultCandles = applyReplayTimeframe(rawCandles, options);
            // One runner serves every scenario. It receives the lab run's control object, so the
            // adapter can influence the backtest while it is running.
            ReplayBacktestRunner runner = new ReplayBacktestRunner(
                    objectMapper,
                    new ExpectancyReportService(),
                    labRun.control());
            List<ExpectancyReport> reports = new ArrayList<>();
            // The metadata describes the candles of the first scenario only. It starts as
            // defaultCandles and is replaced just once, before the first report is added. If the
            // scenario list were empty, defaultCandles would be used.
            List<MarketData> metadataCandles = defaultCandles;
            // A running total across scenarios, used only for the progress messages. Math.max
            // keeps any negative tradesExecuted value from lowering it.
            long processedTrades = 0L;
            for (PaperTestScenario scenario : scenarios) {
                labRun.progress("run-scenario-start", "Running scenario " + scenario.name(), rawCandles.size(), processedTrades);
                // Chooses this scenario's series. An explicit timeframe option forces
                // defaultCandles for every scenario; otherwise the scenario's own name may select
                // a timeframe, and rawCandles are re-aggregated for it.
                List<MarketData> scenarioCandles = candlesForScenario(rawCandles, defaultCandles, options, scenario);
                // reports is still empty only on the first pass through the loop, so only the
                // first scenario's candles are kept for the metadata.
                if (reports.isEmpty()) {
                    metadataCandles = scenarioCandles;
                }
                // Scenarios run one after another, in list order, with the same config and
                // paperConfig. Any exception stops the loop, and no report files are written.
                ExpectancyReport report = runner.run(config, paperConfig, scenario, scenarioCandles);
                reports.add(report);
                processedTrades += Math.max(0, report.tradesExecuted());
                labRun.progress("run-scenario-completed", "Scenario completed: " + scenario.name(), scenarioCandles.size(), processedTrades);
            }

            // generatedAt is taken once here. Every file name in this run is derived from it,
            // except the live-vs-replay report, which uses its own generatedAt.
            PaperTestReportSuite suite = new PaperTestReportSuite(
                    Instant.now(),
                    candlePath.toString(),
                    paperConfig.maxTrades(),
                    reports);

            labRun.progress("write-report-start", "Writing replay reports.", rawCandles.size(), processedTrades);
            // Creates the report directory and any missing parents. Every writer below assumes the
            // directory exists.
            Files.createDirectories(reportDir);
            // Example name: paper-test- followed by the UTC stamp and .json. The JSON file has no
            // "latest" copy, unlike the Markdown and audit outputs.
            Path jsonReport = reportDir.resolve("paper-test-" + REPORT_TS.format(suite.generatedAt()) + ".json");
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(jsonReport.toFile(), suite);
            ReplayValidationService replayValidationService = new ReplayValidationService(objectMapper);
            // Built from the first scenario's candles (metadataCandles) and from the path of the
            // JSON just written, so this call must follow writeValue above.
            ReplayReportMetadata metadata = replayValidationService.buildMetadata(config, paperConfig, suite, metadataCandles, jsonReport);
            replayValidationService.writeMetadata(metadata, reportDir, suite.generatedAt());
            // Returns without writing anything when no trade history file is configured or the
            // file is missing; see writeLiveVsReplayReport.
            writeLiveVsReplayReport(objectMapper, config, reportDir, suite, jsonReport);
            // Each writer below scans every scenario report and writes only for those whose study
            // section is present and has a positive count. For a suite without such studies, these
            // calls write nothing.
            writeMarketRegimeShadowAuditMarkdown(reportDir, suite);
            writeCostStructureComparisonMarkdown(reportDir, suite);
            labRun.progress("oos-report-write-start",
                    "Writing SELL VWAP Guard OOS/shadow report artifacts.",
                    rawCandles.size(),
                    processedTrades);
            // The progress calls around this writer track only the out-of-sample Markdown step.
            // The later audit JSON writer has no separate progress event.
            writeSellVwapDistanceGuardOutOfSampleMarkdown(reportDir, suite);
            labRun.progress("oos-report-write-completed",
                    "SELL VWAP Guard OOS/shadow report artifacts written.",
                    rawCandles.size(),
                    processedTrades);
            writeSellVwapGuardTemporalCostWalkForwardAuditJson(objectMapper, reportDir, suite);
            labRun.progress("write-report-completed", "Replay reports written to " + reportDir, rawCandles.size(), processedTrades);

            // Prints only after every file is written, so the path shown on the console already
            // exists.
            printConsole(suite, jsonReport);
            labRun.complete("PaperTestRunner completed successfully.");
            return suite;
        } catch (RuntimeException | IOException e) {
            // isInterrupted does not clear the flag. An interrupted thread therefore stays
            // interrupted for the caller after the adapter has recorded the interruption.
            if (Thread.currentThread().isInterrupted()) {
                labRun.interrupt("PaperTestRunner interrupted.");
            } else {
                labRun.fail("PaperTestRunner failed", e);
            }
            // Rethrows the original exception unchanged. Because e is effectively final, the
            // compiler allows it under run's throws IOException clause.
            throw e;
        }
    }

    /**
     * Writes each qualifying scenario's temporal/cost walk-forward audit as pretty-printed JSON,
     * as a timestamped file and as a -latest file. A scenario is skipped when the audit or its
     * temporalRobustness is null, or when totalTrades is zero or less. All scenarios share the
     * suite timestamp, so if several qualify, the last one in suite order ends up in both files.
     */
    private void writeSellVwapGuardTemporalCostWalkForwardAuditJson(
            ObjectMapper objectMapper,
            Path reportDir,
            PaperTestReportSuite suite) throws IOException {
        for (ExpectancyReport report : suite.scenarios()) {
            SellVwapGuardTemporalCostWalkForwardAuditReport audit = report.sellVwapGuardTemporalCostWalkForwardAuditReport();
            if (audit == null
                    || audit.temporalRobustness() == null
                    || audit.temporalRobustness().totalTrades() <= 0) {
                continue;
            }
            String timestamp = REPORT_TS.format(suite.generatedAt());
            Path output = reportDir.resolve("sell-5m-vwap-guard-temporal-cost-walkforward-audit-" + timestamp + ".json");
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(output.toFile(), audit);
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(
                    reportDir.resolve("sell-5m-vwap-guard-temporal-cost-walkforward-audit-latest.json").toFile(),
                    audit);
        }
    }

    /**
     * Same pattern as the audit JSON writer, in Markdown. It skips scenarios without an
     * out-of-sample report or with zero or fewer total SELL economic candidates. When several
     * qualify, the last one overwrites both the stamped and the -latest file.
     */
    private void writeSellVwapDistanceGuardOutOfSampleMarkdown(Path reportDir, PaperTestReportSuite suite) throws IOException {
        for (ExpectancyReport report : suite.scenarios()) {
            SellVwapDistanceGuardOutOfSampleReport oos = report.sellVwapDistanceGuardOutOfSampleReport();
            if (oos == null || oos.totalSellEconomicCandidates() <= 0L) {
                continue;
            }
            String timestamp = REPORT_TS.format(suite.generatedAt());
            // The Markdown is built once and written to both paths, so the two files are always
            // identical for a given scenario.
            String markdown = sellVwapDistanceGuardOutOfSampleMarkdown(oos);
            Files.writeString(reportDir.resolve("sell-5m-vwap-distance-guard-oos-" + timestamp + ".md"), markdown);
            Files.writeString(reportDir.resolve("sell-5m-vwap-distance-guard-oos-latest.md"), markdown);
        }
    }

    /**
     * Renders the out-of-sample study as Markdown in three sections: an aggregate metrics table,
     * an optional outlier-robustness table, and monthly and formal-window breakdowns. The
     * aggregate validation report is dereferenced without a null check, so callers must supply a
     * report that has one. Numbers are printed with their own toString, with no rounding here.
     */
    private String sellVwapDistanceGuardOutOfSampleMarkdown(SellVwapDistanceGuardOutOfSampleReport report) {
        StringBuilder markdown = new StringBuilder();
        markdown.append("# SELL_5M VWAP Distance Guard Out-Of-Sample Shadow\n\n");
        markdown.append("Study: `").append(report.studyName()).append("`\n\n");
        markdown.append("## Aggregate\n\n");
        SellVwapDistanceGuardAggregateValidationReport aggregate = report.aggregateValidationReport();
        // The `---:` markers right-align the value column in Markdown tables; the decision fields
        // are wrapped in backticks so they render as code.
        markdown.append("| Metric | Value |\n| --- | ---: |\n");
        markdown.append("| totalCandidateCount | ").append(aggregate.totalCandidateCount()).append(" |\n");
        markdown.append("| totalAccepted | ").append(aggregate.totalAccepted()).append(" |\n");
        markdown.append("| totalRejected | ").append(aggregate.totalRejected()).append(" |\n");
        markdown.append("| totalTradeCount | ").append(aggregate.totalTradeCount()).append(" |\n");
        markdown.append("| totalNetPnl | ").append(aggregate.totalNetPnl()).append(" |\n");
        markdown.append("| aggregateExpectancy | ").append(aggregate.aggregateExpectancy()).append(" |\n");
        markdown.append("| aggregateProfitFactor | ").append(aggregate.aggregateProfitFactor()).append(" |\n");
        markdown.append("| aggregateWinRate | ").append(aggregate.aggregateWinRate()).append(" |\n");
        markdown.append("| aggregateFeeRatio | ").append(aggregate.aggregateFeeRatio()).append(" |\n");
        markdown.append("| aggregateMaxDrawdown | ").append(aggregate.aggregateMaxDrawdown()).append(" |\n");
        markdown.append("| monthlyPositiveRate | ").append(aggregate.monthlyPositiveRate()).append(" |\n");
        markdown.append("| outlierDependencyGlobal | ").append(aggregate.outlierDependencyGlobal()).append(" |\n");
        markdown.append("| stabilityScoreGlobal | ").append(aggregate.stabilityScoreGlobal()).append(" |\n");
        markdown.append("| decision | `").append(aggregate.decision()).append("` |\n");
        markdown.append("| decisionReason | `").append(aggregate.decisionReason()).append("` |\n\n");
        SellVwapGuardOutlierRobustnessAuditReport outlier = report.outlierRobustnessAuditReport();
        // The outlier section appears only when the audit has an original result with at least one
        // trade. Inside the section, the top-1/3/5 exclusion results and pnlDistribution are
        // dereferenced directly, so they must be non-null whenever this guard passes.
        if (outlier != null && outlier.originalResult() != null && outlier.originalResult().trades() > 0) {
            markdown.append("## Outlier Robustness\n\n");
            markdown.append("| Metric | Value |\n| --- | ---: |\n");
            markdown.append("| study | `").append(outlier.studyName()).append("` |\n");
            markdown.append("| originalNetPnl | ").append(outlier.originalResult().netPnl()).append(" |\n");
            markdown.append("| withoutTop1NetPnl | ").append(outlier.withoutTop1Trade().netPnl()).append(" |\n");
            markdown.append("| withoutTop3NetPnl | ").append(outlier.withoutTop3Trades().netPnl()).append(" |\n");
            markdown.append("| withoutTop5NetPnl | ").append(outlier.withoutTop5Trades().netPnl()).append(" |\n");
            markdown.append("| medianTrade | ").append(outlier.pnlDistribution().median()).append(" |\n");
            // The five percentiles share one table cell, separated by slashes. For example, the
            // cell might read -1.2 / -0.4 / 0.1 / 0.6 / 1.5.
            markdown.append("| p10/p25/p50/p75/p90 | ").append(outlier.pnlDistribution().p10()).append(" / ")
                    .append(outlier.pnlDistribution().p25()).append(" / ")
                    .append(outlier.pnlDistribution().p50()).append(" / ")
                    .append(outlier.pnlDistribution().p75()).append(" / ")
                    .append(outlier.pnlDistribution().p90()).append(" |\n");
            markdown.append("| largestLoss | ").append(outlier.pnlDistribution().largestLoss()).append(" |\n");
            markdown.append("| largestWin | ").append(outlier.pnlDistribution().largestWin()).append(" |\n");
            markdown.append("| maxConsecutiveLosses | ").append(outlier.pnlDistribution().maxConsecutiveLosses()).append(" |\n");
            markdown.append("| top1Contribution | ").append(outlier.top1Contribution()).append(" |\n");
            markdown.append("| top3Contribution | ").append(outlier.top3Contribution()).append(" |\n");
            markdown.append("| top5Contribution | ").append(outlier.top5Contribution()).append(" |\n");
            markdown.append("| decision | `").append(outlier.decision()).append("` |\n");
            markdown.append("| decisionReason | `").append(outlier.decisionReason()).append("` |\n\n");
        }
        markdown.append("## Monthly Blocks\n\n");
        markdown.append("| Month | Candidates | Accepted | Rejected | Trades | NetPnL | GrossPnL | Expectancy | PF | WinRate | FeeRatio | MaxDD | MedianTrade | TopTrade | Top3 | Outlier | Stability |\n");
        markdown.append("| --- | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | --- | ---: |\n");
        // Rows follow monthlyReports' own iteration order, which this method does not sort. The
        // outlierDependency column is backtick-quoted because it is a label, while every other
        // column is numeric.
        report.monthlyReports().forEach((month, monthly) -> markdown
                .append("| `").append(month).append("` | ")
                .append(monthly.candidates()).append(" | ")
                .append(monthly.accepted()).append(" | ")
                .append(monthly.rejected()).append(" | ")
                .append(monthly.trades()).append(" | ")
                .append(monthly.netPnl()).append(" | ")
                .append(monthly.grossPnl()).append(" | ")
                .append(monthly.expectancy()).append(" | ")
                .append(monthly.profitFactor()).append(" | ")
                .append(monthly.winRate()).append(" | ")
                .append(monthly.feeRatio()).append(" | ")
                .append(monthly.maxDrawdown()).append(" | ")
                .append(monthly.medianTrade()).append(" | ")
                .append(monthly.topTradeContribution()).append(" | ")
                .append(monthly.top3TradeContribution()).append(" | `")
                .append(monthly.outlierDependency()).append("` | ")
                .append(monthly.stabilityScore()).append(" |\n"));
        markdown.append("\n## Formal Windows\n\n");
        // Windows are listed in this fixed order, not in the map's order. A window is missing from
        // the output when it is absent from windowReports or has no entry for the guard variant.
        for (String window : List.of("TRAIN", "VALIDATION_A", "VALIDATION_B")) {
            // getOrDefault with an empty map turns a missing window into a null item instead of a
            // NullPointerException. Entries are keyed by the variant's enum name, so only the
            // SELL_5M_VWAP_DISTANCE_GUARD entry of each window is rendered.
            SellVwapDistanceGuardOutOfSampleVariantReport item =
                    report.windowReports().getOrDefault(window, Map.of()).get(SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD.name());
            if (item == null) {
                continue;
            }
            markdown.append("- `").append(window).append("`: trades=")
                    .append(item.trades()).append(" netPnl=")
                    .append(item.netPnl()).append(" PF=")
                    .append(item.profitFactor()).append(" feeRatio=")
                    .append(item.feeRatio()).append(" outlier=")
                    .append(item.outlierDependency()).append("\n");
        }
        return markdown.toString();
    }

    /**
     * Writes each qualifying scenario's cost structure comparison as a timestamped Markdown file
     * and as a -latest file. It needs a structural scalp report, a comparison inside it, and a
     * positive candidate count. When several scenarios qualify, the last one overwrites both
     * files.
     */
    private void writeCostStructureComparisonMarkdown(Path reportDir, PaperTestReportSuite suite) throws IOException {
        for (ExpectancyReport report : suite.scenarios()) {
            if (report.structuralScalpReport() == null
                    || report.structuralScalpReport().costStructureComparisonReport() == null
                    || report.structuralScalpReport().costStructureComparisonReport().candidateCount() <= 0) {
                continue;
            }
            CostStructureComparisonReport comparison = report.structuralScalpReport().costStructureComparisonReport();
            String timestamp = REPORT_TS.format(suite.generatedAt());
            Path output = reportDir.resolve("cost-structure-comparison-" + timestamp + ".md");
            Files.writeString(output, costStructureComparisonMarkdown(comparison));
            // The Markdown is rendered a second time for the -latest file. The input has not
            // changed, so the text matches the stamped file.
            Files.writeString(reportDir.resolve("cost-structure-comparison-latest.md"), costStructureComparisonMarkdown(comparison));
        }
    }

    /**
     * Renders a header block (scenario, decision, causality note and two counts), then one table
     * row per aggregate in the order comparison.aggregates() returns them. Each row pairs a setup
     * type with a cost model, so one setup shows up once for every cost model present.
     */
    private String costStructureComparisonMarkdown(CostStructureComparisonReport comparison) {
        StringBuilder markdown = new StringBuilder();
        markdown.append("# Cost Structure Comparison Shadow\n\n");
        markdown.append("Scenario: `").append(comparison.scenario()).append("`\n\n");
        markdown.append("Decision: `").append(comparison.decision()).append("`\n\n");
        markdown.append("Causality: ").append(comparison.causalityNote()).append("\n\n");
        markdown.append("| Metric | Value |\n| --- | ---: |\n");
        markdown.append("| candidates | ").append(comparison.candidateCount()).append(" |\n");
        markdown.append("| tradesCreated | ").append(comparison.tradesCreated()).append(" |\n\n");
        markdown.append("## By Setup And Cost Model\n\n");
        markdown.append("| Setup | Cost model | Candidates | Operational | Economic | Shadow qualified | Cost dominated | Cost dominated rate | Avg gross move | Avg net after cost | Avg capture efficiency | Median capture efficiency | Fee ratio | Interest ratio | Spread/slippage ratio | Delta vs current | Decision |\n");
        markdown.append("| --- | --- | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | --- |\n");
        // Every aggregate is printed, including cost models the console summary filters out. This
        // file is the full view, and the console line shows only the current and zero-cost models.
        for (CostStructureComparisonAggregate aggregate : comparison.aggregates()) {
            markdown.append("| `").append(aggregate.setupType()).append("` | `")
                    .append(aggregate.costModel()).append("` | ")
                    .append(aggregate.candidateCount()).append(" | ")
                    .append(aggregate.operationalPass()).append(" | ")
                    .append(aggregate.economicPass()).append(" | ")
                    .append(aggregate.shadowQualified()).append(" | ")
                    .append(aggregate.costDominated()).append(" | ")
                    .append(aggregate.costDominatedRate()).append(" | ")
                    .append(aggregate.avgGrossMoveBeforeMeanReversion()).append(" | ")
                    .append(aggregate.avgNetMoveAfterCost()).append(" | ")
                    .append(aggregate.avgCaptureEfficiency()).append(" | ")
                    .append(aggregate.medianCaptureEfficiency()).append(" | ")
                    .append(aggregate.feeRatio()).append(" | ")
                    .append(aggregate.interestRatio()).append(" | ")
                    .append(aggregate.spreadSlippageRatio()).append(" | ")
                    .append(aggregate.modelDeltaVsCurrent()).append(" | `")
                    .append(aggregate.decision()).append("` |\n");
        }
        return markdown.toString();
    }

    /**
     * Writes each qualifying scenario's market regime shadow audit as Markdown, stamped and
     * -latest, under the same null and positive-count guards as the cost comparison writer; when
     * several scenarios qualify, the last one overwrites both files.
     */
    private void writeMarketRegimeShadowAuditMarkdown(Path reportDir, PaperTestReportSuite suite) throws IOException {
        for (ExpectancyReport report : suite.scenarios()) {
            if (report.structuralScalpReport() == null
                    || report.structuralScalpReport().marketRegimeShadowAuditReport() == null
                    || report.structuralScalpReport().marketRegimeShadowAuditReport().candidateCount() <= 0) {
                continue;
            }
            MarketRegimeShadowAuditReport audit = report.structuralScalpReport().marketRegimeShadowAuditReport();
            String timestamp = REPORT_TS.format(suite.generatedAt());
            Path output = reportDir.resolve("market-regime-shadow-audit-" + timestamp + ".md");
            Files.writeString(output, marketRegimeShadowAuditMarkdown(audit));
            Files.writeString(reportDir.resolve("market-regime-shadow-audit-latest.md"), marketRegimeShadowAuditMarkdown(audit));
        }
    }

    /**
     * Renders the regime audit in three parts. The summary table compares every candidate with
     * those in eligible regimes, the Answers list quotes the audit's verdict fields, and the By
     * Regime table takes one row per regime. Row order follows byRegime's iteration order.
     */
    private String marketRegimeShadowAuditMarkdown(MarketRegimeShadowAuditReport audit) {
        StringBuilder markdown = new StringBuilder();
        markdown.append("# Market Regime Classifier Shadow Audit\n\n");
        markdown.append("Scenario: `").append(audit.scenario()).append("`\n\n");
        markdown.append("Decision: `").append(audit.decision()).append("`\n\n");
        markdown.append("Causality: ").append(audit.causalityNote()).append("\n\n");
        markdown.append("| Metric | Value |\n| --- | ---: |\n");
        markdown.append("| candidates | ").append(audit.candidateCount()).append(" |\n");
        markdown.append("| eligibleRegimeCandidates | ").append(audit.eligibleRegimeCandidateCount()).append(" |\n");
        markdown.append("| eligibleRegimeCandidateRate | ").append(audit.eligibleRegimeCandidateRate()).append(" |\n");
        markdown.append("| overallEconomicPassRate | ").append(audit.overallEconomicPassRate()).append(" |\n");
        markdown.append("| eligibleRegimeEconomicPassRate | ").append(audit.eligibleRegimeEconomicPassRate()).append(" |\n");
        markdown.append("| overallCostDominatedRate | ").append(audit.overallCostDominatedRate()).append(" |\n");
        markdown.append("| eligibleRegimeCostDominatedRate | ").append(audit.eligibleRegimeCostDominatedRate()).append(" |\n");
        markdown.append("| overallAverageCaptureEfficiency | ").append(audit.overallAverageCaptureEfficiency()).append(" |\n");
        markdown.append("| eligibleRegimeAverageCaptureEfficiency | ").append(audit.eligibleRegimeAverageCaptureEfficiency()).append(" |\n\n");
        markdown.append("## Answers\n\n");
        markdown.append("- useful cases concentration: `").append(audit.usefulCasesRegimeConcentrationAnswer()).append("`\n");
        markdown.append("- cost blocks concentration: `").append(audit.costBlocksRegimeConcentrationAnswer()).append("`\n");
        markdown.append("- cost dominated improvement: `").append(audit.eligibleRegimeCostDominatedAnswer()).append("`\n");
        markdown.append("- economic pass improvement: `").append(audit.eligibleRegimeEconomicPassAnswer()).append("`\n");
        markdown.append("- capture efficiency improvement: `").append(audit.eligibleRegimeCaptureEfficiencyAnswer()).append("`\n");
        markdown.append("- statistical separation: `").append(audit.statisticalSeparationAnswer()).append("`\n\n");
        markdown.append("## By Regime\n\n");
        markdown.append("| Regime | Candidates | Operational | Economic | Qualified | Cost dominated | Cost dominated rate | Avg cost/expansion | Median cost/expansion | Avg move before mean reversion | Median move before mean reversion | Avg capture efficiency | Median capture efficiency | Near miss | Near miss rate |\n");
        markdown.append("| --- | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: |\n");
        // Row formatting is delegated to appendAggregateRow, which writes into the same builder,
        // so the header columns above must stay in step with that method's column order.
        audit.byRegime().forEach((regime, aggregate) -> appendAggregateRow(markdown, regime, aggregate));
        return markdown.toString();
    }

    /**
     * Appends one fifteen-column row for a single regime. The first cell is the backtick-quoted
     * key and the rest are the aggregate's counts, rates, averages and medians. Any column added
     * here also needs a header and an alignment marker in marketRegimeShadowAuditMarkdown.
     */
    private void appendAggregateRow(StringBuilder markdown, String key, MarketRegimeAggregate aggregate) {
        markdown.append("| `").append(key).append("` | ")
                .append(aggregate.candidateCount()).append(" | ")
                .append(aggregate.operationalPassCount()).append(" | ")
                .append(aggregate.economicPassCount()).append(" | ")
                .append(aggregate.shadowQualifiedCount()).append(" | ")
                .append(aggregate.costDominatedCount()).append(" | ")
                .append(aggregate.costDominatedRate()).append(" | ")
                .append(aggregate.averageCostToExpansionRatio()).append(" | ")
                .append(aggregate.medianCostToExpansionRatio()).append(" | ")
                .append(aggregate.averageMoveBeforeMeanReversion()).append(" | ")
                .append(aggregate.medianMoveBeforeMeanReversion()).append(" | ")
                .append(aggregate.averageCaptureEfficiency()).append(" | ")
                .append(aggregate.medianCaptureEfficiency()).append(" | ")
                .append(aggregate.nearMissCount()).append(" | ")
                .append(aggregate.nearMissRate()).append(" |\n");
    }

    /**
     * Compares live trades with the replay suite. It reads the configured trade history as one
     * JSON TradeRecord per line, hands the records, the suite and the suite JSON path to the
     * generator, and writes the result as stamped and -latest JSON. A null config, a blank path or
     * a missing file makes it return silently.
     */
    private void writeLiveVsReplayReport(ObjectMapper objectMapper,
                                         AgentConfig config,
                                         Path reportDir,
                                         PaperTestReportSuite suite,
                                         Path jsonReport) throws IOException {
        if (config == null
                || config.getTradeHistoryFilePath() == null
                || config.getTradeHistoryFilePath().isBlank()) {
            return;
        }
        Path tradeHistory = Path.of(config.getTradeHistoryFilePath());
        if (!Files.exists(tradeHistory)) {
            return;
        }
        List<TradeRecord> liveRecords = new ArrayList<>();
        // The whole file is read into memory. Blank lines are skipped, but any non-blank line that
        // fails to parse throws a Jackson exception, which is an IOException. That aborts the run
        // after the suite JSON has already been written.
        for (String line : Files.readAllLines(tradeHistory)) {
            if (!line.isBlank()) {
                liveRecords.add(objectMapper.readValue(line, TradeRecord.class));
            }
        }
        // The generator gets the suite JSON's path as a string, so the live-vs-replay report can
        // refer back to the exact suite file.
        LiveVsReplayReport report = new LiveVsReplayReportGenerator().generate(liveRecords, suite, jsonReport.toString());
        // The stamp comes from the generator's generatedAt, not from the suite's, so this file
        // name can differ from the other files of the same run.
        Path output = reportDir.resolve("live-vs-replay-" + REPORT_TS.format(report.generatedAt()) + ".json");
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(output.toFile(), report);
        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(reportDir.resolve("live-vs-replay-latest.json").toFile(), report);
    }

    /**
     * Uses the file when the path exists. Otherwise it falls back to the environment, so a
     * mistyped `--config` path silently switches to environment-based settings rather than
     * failing.
     */
    private AgentConfig loadConfig(ObjectMapper objectMapper, Path configPath) {
        ConfigLoader loader = new ConfigLoader(objectMapper);
        if (Files.exists(configPath)) {
            return loader.loadFromFile(configPath);
        }
        return loader.loadFromEnvironment();
    }

    /**
     * Returns the config untouched, the same instance, when no override applies. Otherwise it
     * copies the config through its builder and replaces only the fields the options set. The
     * timeframe check uses replayTimeframeOption, so a `scenario` whose name implies a timeframe
     * also counts as an override, even without `executionMode` or `strategyProfile`.
     */
    private AgentConfig applyReplayOverrides(AgentConfig config, Map<String, String> options) {
        if (!options.containsKey("executionMode")
                && replayTimeframeOption(options) == null
                && !options.containsKey("strategyProfile")) {
            return config;
        }
        AgentConfig.AgentConfigBuilder builder = config.toBuilder();
        if (options.containsKey("executionMode")) {
            // Trimmed and upper-cased before the enum lookup, so `--executionMode= safe` selects
            // SAFE. A value matching no constant throws IllegalArgumentException.
            ExecutionMode mode = ExecutionMode.valueOf(options.get("executionMode").trim().toUpperCase());
            builder.executionMode(mode);
        }
        if (options.containsKey("strategyProfile")) {
            StrategyProfile profile = StrategyProfile.valueOf(options.get("strategyProfile").trim().toUpperCase());
            builder.strategyProfile(profile);
        }
        String replayTimeframe = replayTimeframeOption(options);
        if (replayTimeframe != null) {
            // The exchange interval is written as whole minutes. For example, "5m" becomes "5",
            // "1h" becomes "60" and "4h" becomes "240". It is set once for the whole run, even
            // when individual scenarios later aggregate candles to other timeframes.
            builder.bybitInterval(bybitInterval(replayTimeframe));
        }
        return builder.build();
    }

    /**
     * Resolves the option-level timeframe, which is the explicit option or the one derived from
     * the scenario name, and delegates to the aggregating overload.
     */
    private List<MarketData> applyReplayTimeframe(List<MarketData> candles, Map<String, String> options) {
        String timeframe = replayTimeframeOption(options);
        return applyReplayTimeframe(candles, timeframe);
    }

    /**
     * Rolls fine candles up into buckets of the given timeframe. A null timeframe or one of one
     * minute or less returns the input list itself. Candles are grouped by the minute at which
     * their bucket starts, in first-seen order. Each bucket becomes one candle: first open, last
     * close, highest high, lowest low and summed volume. An unparsable timeframe throws
     * NumberFormatException from timeframeMinutes.
     */
    private List<MarketData> applyReplayTimeframe(List<MarketData> candles, String timeframe) {
        if (timeframe == null) {
            return candles;
        }
        long minutes = timeframeMinutes(timeframe);
        if (minutes <= 1L) {
            return candles;
        }
        // Group candles into buckets of the target timeframe, keyed by the bucket's start minute.
        Map<Long, List<MarketData>> buckets = new LinkedHashMap<>();
        for (MarketData candle : candles) {
            // Seconds are cut down to whole minutes, so any seconds within a minute do not affect
            // which bucket a candle lands in.
            long minute = candle.getTimestamp().getEpochSecond() / 60L;
            // Floors the minute to a multiple of the bucket size. With 5-minute buckets, minutes
            // 10 to 14 all map to 10 and minute 15 starts bucket 15.
            long bucket = (minute / minutes) * minutes;
            buckets.computeIfAbsent(bucket, ignored -> new ArrayList<>()).add(candle);
        }
        List<MarketData> aggregated = new ArrayList<>();
        for (Map.Entry<Long, List<MarketData>> entry : buckets.entrySet()) {
            List<MarketData> bucketCandles = entry.getValue();
            // computeIfAbsent always adds the candle that created the bucket, so an empty bucket
            // cannot occur; this check never skips anything.
            if (bucketCandles.isEmpty()) {
                continue;
            }
            // Open and close come from the first and last candles in insertion order. The result
            // is only correct when the input is sorted by time, which LinkedHashMap preserves but
            // does not enforce.
            MarketData first = bucketCandles.get(0);
            MarketData last = bucketCandles.get(bucketCandles.size() - 1);
            // The orElse fallbacks apply only to an empty stream, which a non-empty bucket never
            // produces. A null high, low or volume in any candle would throw inside the comparator
            // or the add.
            BigDecimal high = bucketCandles.stream().map(MarketData::getHigh).max(BigDecimal::compareTo).orElse(first.getHigh());
            BigDecimal low = bucketCandles.stream().map(MarketData::getLow).min(BigDecimal::compareTo).orElse(first.getLow());
            BigDecimal volume = bucketCandles.stream().map(MarketData::getVolume).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The bucket key is in minutes, so it is converted back to epoch seconds: bucket 10
            // becomes Instant.ofEpochSecond(600). Only timestamp, OHLC and volume are copied into
            // the new candle, and no other field of the source candles is carried over.
            aggregated.add(MarketData.builder()
                    .timestamp(Instant.ofEpochSecond(Duration.ofMinutes(entry.getKey()).toSeconds()))
                    .open(first.getOpen())
                    .high(high)
                    .low(low)
                    .close(last.getClose())
                    .volume(volume)
                    .build());
        }
        return aggregated;
    }

    /**
     * Picks the candle series for one scenario. Explicit `replayTimeframe`/`timeframe` options
     * override everything, and every scenario uses defaultCandles. Otherwise the scenario's own
     * name decides: a recognised name re-aggregates rawCandles to its profile timeframe, and any
     * other name falls back to defaultCandles. In a battery, different scenarios can therefore run
     * on different timeframes.
     */
    private List<MarketData> candlesForScenario(List<MarketData> rawCandles,
                                                List<MarketData> defaultCandles,
                                                Map<String, String> options,
                                                PaperTestScenario scenario) {
        // This checks only whether the keys are present, not their values. A blank `--timeframe=`
        // still forces defaultCandles, even though replayTimeframeOption treats the blank value as
        // absent.
        if (options.containsKey("replayTimeframe") || options.containsKey("timeframe")) {
            return defaultCandles;
        }
        // A null scenario is tolerated and treated like an unrecognised name.
        String scenarioTimeframe = replayTimeframeForScenario(scenario == null ? null : scenario.name());
        return scenarioTimeframe == null ? defaultCandles : applyReplayTimeframe(rawCandles, scenarioTimeframe);
    }

    /**
     * Returns the trimmed timeframe string, or null. `replayTimeframe` takes precedence over
     * `timeframe`; if both are missing or blank, the `scenario` option's name is mapped through
     * replayTimeframeForScenario. For example, `--scenario=daytrade-1h` with no timeframe option
     * yields the DAYTRADE_1H profile's replay timeframe.
     */
    private String replayTimeframeOption(Map<String, String> options) {
        // getOrDefault returns a blank value when `replayTimeframe` is present but blank; the next
        // check then treats it as absent. A bare `--timeframe` flag reaches here as "true" and
        // later fails to parse.
        String value = options.getOrDefault("replayTimeframe", options.get("timeframe"));
        if ((value == null || value.isBlank()) && options.containsKey("scenario")) {
            value = replayTimeframeForScenario(options.get("scenario"));
        }
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Maps scenario names and scenario option strings to a strategy profile's replay timeframe, or
     * null when no pattern matches. Branches are checked in order: 5-minute scalp patterns first,
     * then 1-hour day-trade names, then 4-hour swing names. A name matching several patterns gets
     * the first branch's profile. The timeframe strings themselves come from
     * StrategyProfileResolver.
     */
    private String replayTimeframeForScenario(String scenario) {
        if (scenario == null || scenario.isBlank()) {
            return null;
        }
        // Exact names are compared case-insensitively, but contains and startsWith are
        // case-sensitive. For example, "sell-5m-vwap-guard-forward-paper-shadow" matches through
        // "-5m-", while an upper-case name such as "SELL_5M_VWAP_GUARD_FORWARD_PAPER_SHADOW"
        // matches none of these checks.
        if ("scalp-5m".equalsIgnoreCase(scenario)
                || "profile-scalp-5m".equalsIgnoreCase(scenario)
                || "profile_scalp_5m".equalsIgnoreCase(scenario)
                || scenario.contains("_5m_")
                || scenario.contains("-5m-")
                || scenario.startsWith("scalp_5m_expansion")
                || scenario.startsWith("scalp-5m-expansion")
                || "hybrid_breakout_sizing_replay".equalsIgnoreCase(scenario)
                || "hybrid-breakout-sizing-replay".equalsIgnoreCase(scenario)
                || "structural_scalp_5m_replay".equalsIgnoreCase(scenario)
                || "structural_scalp_pre_confirmation_retest_probe_replay".equalsIgnoreCase(scenario)
                || "structural_scalp_market_model_investigation_replay".equalsIgnoreCase(scenario)
                || "structural_scalp_fast_expansion_retest_investigation_replay".equalsIgnoreCase(scenario)
                || "structural_scalp_market_regime_shadow_audit_replay".equalsIgnoreCase(scenario)
                || "structural_scalp_delayed_expansion_retest_shadow_replay".equalsIgnoreCase(scenario)
                || scenario.startsWith("pre-confirmation-probe-shadow-")
                || scenario.startsWith("market-model-investigation-")
                || scenario.startsWith("fast-expansion-retest-shadow-")
                || scenario.startsWith("market-regime-shadow-audit-")
                || scenario.startsWith("delayed-expansion-retest-shadow-")
                || scenario.startsWith("structural-scalp-")) {
            return StrategyProfileResolver.replayTimeframe(StrategyProfile.SCALP_5M);
        }
        // Only the startsWith forms allow suffixes here: "daytrade_1h_stop_0_4_take_1_0" matches,
        // whereas the swing branch below accepts only its three exact names.
        if ("daytrade-1h".equalsIgnoreCase(scenario)
                || "profile-daytrade-1h".equalsIgnoreCase(scenario)
                || "profile_daytrade_1h".equalsIgnoreCase(scenario)
                || scenario.startsWith("daytrade_1h")
                || scenario.startsWith("daytrade-1h")) {
            return StrategyProfileResolver.replayTimeframe(StrategyProfile.DAYTRADE_1H);
        }
        if ("swing-4h".equalsIgnoreCase(scenario)
                || "profile-swing-4h".equalsIgnoreCase(scenario)
                || "profile_swing_4h_lab".equalsIgnoreCase(scenario)) {
            return StrategyProfileResolver.replayTimeframe(StrategyProfile.SWING_4H);
        }
        // Null means "no timeframe implied", and callers then keep the candles they already had.
        return null;
    }

    /**
     * Parses a timeframe into minutes. A trailing "h" multiplies by 60, a trailing "m" is
     * stripped, and a bare number is taken as minutes: "1H" gives 60, "15m" gives 15 and "15"
     * gives 15. Any other suffix, such as "1d", or a non-numeric body throws
     * NumberFormatException.
     */
    private long timeframeMinutes(String timeframe) {
        String normalized = timeframe.trim().toLowerCase();
        if (normalized.endsWith("h")) {
            return Long.parseLong(normalized.substring(0, normalized.length() - 1)) * 60L;
        }
        if (normalized.endsWith("m")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return Long.parseLong(normalized);
    }

    /**
     * Uses the minute count as the interval string, e.g. "4h" becomes "240". It fails on the same
     * inputs as timeframeMinutes.
     */
    private String bybitInterval(String timeframe) {
        return String.valueOf(timeframeMinutes(timeframe));
    }

    /**
     * Builds the replay's cost and sizing settings from defaults derived from the candle path, the
     * report directory and the config's initial balance. Each numeric option replaces one default.
     * The option key for the minimum order quantity is `minQty`. Arguments are positional, so
     * their order must match PaperTestConfig's constructor. Non-numeric values throw
     * NumberFormatException.
     */
    private PaperTestConfig paperConfig(AgentConfig config, Path candlePath, Path reportDir, Map<String, String> options) {
        PaperTestConfig defaults = PaperTestConfig.defaults(candlePath, reportDir, BigDecimal.valueOf(config.getInitialBalance()));
        return new PaperTestConfig(
                candlePath,
                reportDir,
                intOption(options, "maxTrades", defaults.maxTrades()),
                decimalOption(options, "feeRate", defaults.feeRate()),
                decimalOption(options, "slippageRate", defaults.slippageRate()),
                decimalOption(options, "initialBalance", defaults.initialBalance()),
                decimalOption(options, "minQty", defaults.minOrderQty()),
                decimalOption(options, "qtyStep", defaults.qtyStep()),
                decimalOption(options, "tickSize", defaults.tickSize()),
                decimalOption(options, "minNotional", defaults.minNotional()),
                intOption(options, "maxHoldCandles", defaults.maxHoldCandles()));
    }

    /**
     * Maps the `scenario` option to the list of scenarios to run. Comparisons ignore case and the
     * first matching branch wins. Both dash and underscore spellings are listed where both are
     * accepted. Any unrecognised value, including the default "all", falls through to the fixed
     * default battery at the end. Adding a name here does not give it a timeframe;
     * replayTimeframeForScenario has to recognise the name too.
     */
    private List<PaperTestScenario> scenarios(String option) {
        if ("baseline".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.baseline());
        }
        if ("safe-baseline".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.safeBaselineCurrent());
        }
        if ("relaxed".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.relaxedFiltersScenario());
        }
        if ("sizing".equalsIgnoreCase(option) || "dust".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.sizingDustFix());
        }
        if ("both".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.relaxedAndSizingDustFix());
        }
        if ("structural-observe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateObservation());
        }
        if ("structural".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateActive());
        }
        if ("structural-cost".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateWithCostEnforce());
        }
        if ("structural-cost-adaptive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateCostEnforceAndAdaptiveProtection());
        }
        if ("structural-cost-observe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateWithCostObserve());
        }
        if ("structural-cost-observe-adaptive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateCostObserveAndAdaptiveProtection());
        }
        if ("expansion-edge".equalsIgnoreCase(option) || "expansion-edge-long".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.expansionEdgeLongOnly());
        }
        if ("expansion-edge-buy".equalsIgnoreCase(option) || "expansion-edge-buy-only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.expansionEdgeBuyOnly());
        }
        if ("expansion-edge-sell".equalsIgnoreCase(option) || "expansion-edge-sell-only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.expansionEdgeSellOnly());
        }
        if ("ema-rsi-buy".equalsIgnoreCase(option) || "ema-rsi-buy-only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.emaRsiBuyOnly());
        }
        if ("ema-rsi-sell".equalsIgnoreCase(option) || "ema-rsi-sell-only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.emaRsiSellOnly());
        }
        if ("candidate-selection".equalsIgnoreCase(option) || "candidate-selection-shadow".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionShadow());
        }
        if ("candidate-selection-top1".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionTop1());
        }
        if ("candidate-selection-top1-safe-cost-enforce".equalsIgnoreCase(option)
                || "candidate_selection_top1_safe_cost_enforce".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionTop1SafeCostEnforce());
        }
        if ("candidate-selection-top1-simulated".equalsIgnoreCase(option)
                || "candidate_selection_top1_simulated".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionTop1Simulated());
        }
        if ("candidate-selection-top1-buy-only".equalsIgnoreCase(option)
                || "candidate_selection_top1_buy_only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionTop1BuyOnly());
        }
        if ("candidate-selection-top1-5m-buy-only".equalsIgnoreCase(option)
                || "candidate_selection_top1_5m_buy_only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionTop1FiveMinuteBuyOnly());
        }
        if ("candidate-selection-top1-5m-sell-only".equalsIgnoreCase(option)
                || "candidate_selection_top1_5m_sell_only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionTop1FiveMinuteSellOnly());
        }
        // All ten spellings here select the same out-of-sample shadow scenario, including the
        // outlier-robustness and temporal walk-forward audit names. The dedicated Markdown and
        // audit-JSON writers in run depend on the report sections this scenario produces.
        if ("sell-5m-vwap-distance-guard-oos-shadow".equalsIgnoreCase(option)
                || "sell-5m-vwap-distance-guard-out-of-sample-shadow".equalsIgnoreCase(option)
                || "sell-5m-vwap-guard-outlier-robustness-audit".equalsIgnoreCase(option)
                || "sell_5m_vwap_guard_outlier_robustness_audit".equalsIgnoreCase(option)
                || "SELL_5M_VWAP_GUARD_OUTLIER_ROBUSTNESS_AUDIT".equalsIgnoreCase(option)
                || "sell-5m-vwap-guard-temporal-cost-walkforward-audit".equalsIgnoreCase(option)
                || "sell_5m_vwap_guard_temporal_cost_walkforward_audit".equalsIgnoreCase(option)
                || "SELL_5M_VWAP_GUARD_TEMPORAL_COST_WALKFORWARD_AUDIT".equalsIgnoreCase(option)
                || "sell_5m_vwap_distance_guard_out_of_sample_shadow".equalsIgnoreCase(option)
                || "SELL_5M_VWAP_DISTANCE_GUARD_OUT_OF_SAMPLE_SHADOW".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.sell5mVwapDistanceGuardOutOfSampleShadow());
        }
        if ("sell-5m-vwap-guard-forward-paper-shadow".equalsIgnoreCase(option)
                || "sell_5m_vwap_guard_forward_paper_shadow".equalsIgnoreCase(option)
                || "SELL_5M_VWAP_GUARD_FORWARD_PAPER_SHADOW".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.sell5mVwapGuardForwardPaperShadow());
        }
        if ("sell-5m-vwap-guard-exit-cost-reduction-shadow".equalsIgnoreCase(option)
                || "sell_5m_vwap_guard_exit_cost_reduction_shadow".equalsIgnoreCase(option)
                || "SELL_5M_VWAP_GUARD_EXIT_COST_REDUCTION_SHADOW".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.sell5mVwapGuardExitCostReductionShadow());
        }
        if ("sell-5m-vwap-guard-hold-winners-robustness-shadow".equalsIgnoreCase(option)
                || "sell_5m_vwap_guard_hold_winners_robustness_shadow".equalsIgnoreCase(option)
                || "SELL_5M_VWAP_GUARD_HOLD_WINNERS_ROBUSTNESS_SHADOW".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.sell5mVwapGuardHoldWinnersRobustnessShadow());
        }
        if ("sell-5m-vwap-guard-promotion-readiness-report".equalsIgnoreCase(option)
                || "sell_5m_vwap_guard_promotion_readiness_report".equalsIgnoreCase(option)
                || "SELL_5M_VWAP_GUARD_PROMOTION_READINESS_REPORT".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.sell5mVwapGuardPromotionReadinessReport());
        }
        if ("sell-5m-vwap-guard-paper-runtime-shadow".equalsIgnoreCase(option)
                || "sell_5m_vwap_guard_paper_runtime_shadow".equalsIgnoreCase(option)
                || "SELL_5M_VWAP_GUARD_PAPER_RUNTIME_SHADOW".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.sell5mVwapGuardPaperRuntimeShadow());
        }
        if ("candidate-selection-buy-only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionBuyOnly());
        }
        if ("candidate-selection-sell-only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionSellOnly());
        }
        if ("candidate-selection-5m-buy-only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionFiveMinuteBuyOnly());
        }
        if ("expansion-edge-adaptive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.expansionEdgeLongAdaptiveProtection());
        }
        if ("expansion-edge-long-short".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.expansionEdgeLongShortReplay());
        }
        if ("ai-observer".equalsIgnoreCase(option) || "technical-gate-ai-observer".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.technicalGateCurrentAiObserverPassive());
        }
        if ("structural-ai-observer".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateAiObserverPassive());
        }
        if ("expansion-ai-observer".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.expansionCandidatesAiObserverPassive());
        }
        if ("ai-shadow-mfe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.aiObserverShadowApprovalVsMfeMae());
        }
        if ("ai-shadow-trades".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.aiObserverShadowToSimulatedTrades());
        }
        if ("ai-shadow-trades-cost".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.aiObserverShadowToSimulatedTradesCostEnforce());
        }
        // A fixed set of four scenarios for comparing runs with and without the AI observer. The
        // runs happen in this order, and the first one (baseline) supplies the metadata candles.
        if ("ai-observer-comparison".equalsIgnoreCase(option)) {
            return List.of(
                    PaperTestScenario.baseline(),
                    PaperTestScenario.safeBaselineCurrent(),
                    PaperTestScenario.technicalGateCurrentAiObserverPassive(),
                    PaperTestScenario.aiObserverShadowToSimulatedTrades());
        }
        if ("scalp-5m".equalsIgnoreCase(option) || "profile-scalp-5m".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.profileScalp5m());
        }
        if ("daytrade-1h".equalsIgnoreCase(option) || "profile-daytrade-1h".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.profileDaytrade1h());
        }
        if ("swing-4h".equalsIgnoreCase(option) || "profile-swing-4h".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.profileSwing4hLab());
        }
        if ("profile-replay".equalsIgnoreCase(option) || "multi-regime".equalsIgnoreCase(option)) {
            // Batteries come from PaperTestScenario factory methods, so their size and order are
            // defined there rather than here.
            return PaperTestScenario.profileReplayBattery();
        }
        if ("scalp-executable-lab".equalsIgnoreCase(option)
                || "scalp-5m-executable-expansion".equalsIgnoreCase(option)) {
            return PaperTestScenario.scalp5mExecutableExpansionBattery();
        }
        if ("scalp-executable-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionExecutableBuyOnly(ExecutionMode.SAFE));
        }
        if ("scalp-executable-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionExecutableBuyOnly(ExecutionMode.NORMAL));
        }
        if ("scalp-executable-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionExecutableBuyOnly(ExecutionMode.AGGRESSIVE));
        }
        if ("scalp-take-040-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake040(ExecutionMode.SAFE));
        }
        if ("scalp-take-040-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake040(ExecutionMode.NORMAL));
        }
        if ("scalp-take-040-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake040(ExecutionMode.AGGRESSIVE));
        }
        if ("scalp-asymmetric-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake080Stop010(ExecutionMode.SAFE));
        }
        if ("scalp-asymmetric-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake080Stop010(ExecutionMode.NORMAL));
        }
        if ("scalp-asymmetric-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake080Stop010(ExecutionMode.AGGRESSIVE));
        }
        if ("scalp-refined-080-015-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake080Stop015Refined(ExecutionMode.SAFE));
        }
        if ("scalp-refined-080-015-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake080Stop015Refined(ExecutionMode.NORMAL));
        }
        if ("scalp-refined-080-015-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake080Stop015Refined(ExecutionMode.AGGRESSIVE));
        }
        if ("scalp-refined-070-012-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake070Stop012Refined(ExecutionMode.SAFE));
        }
        if ("scalp-refined-070-012-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake070Stop012Refined(ExecutionMode.NORMAL));
        }
        if ("scalp-refined-070-012-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake070Stop012Refined(ExecutionMode.AGGRESSIVE));
        }
        if ("scalp-refined-atr-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionAtrMicroRangeRefined(ExecutionMode.SAFE));
        }
        if ("scalp-refined-atr-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionAtrMicroRangeRefined(ExecutionMode.NORMAL));
        }
        if ("scalp-refined-atr-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionAtrMicroRangeRefined(ExecutionMode.AGGRESSIVE));
        }
        if ("scalp-continuation-short-safe".equalsIgnoreCase(option) || "scalp-continuation-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mContinuationConfirmedShort(ExecutionMode.SAFE));
        }
        if ("scalp-continuation-short-normal".equalsIgnoreCase(option) || "scalp-continuation-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mContinuationConfirmedShort(ExecutionMode.NORMAL));
        }
        if ("scalp-continuation-short-aggressive".equalsIgnoreCase(option) || "scalp-continuation-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mContinuationConfirmedShort(ExecutionMode.AGGRESSIVE));
        }
        if ("scalp-continuation-short-070-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mContinuationConfirmedShortTake070(ExecutionMode.SAFE));
        }
        if ("scalp-pullback-short-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mFirstPullbackReclaimShort(ExecutionMode.SAFE));
        }
        if ("scalp-pullback-short-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mFirstPullbackReclaimShort(ExecutionMode.NORMAL));
        }
        if ("scalp-pullback-short-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mFirstPullbackReclaimShort(ExecutionMode.AGGRESSIVE));
        }
        if ("scalp-pullback-buy-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mFirstPullbackReclaimBuy(ExecutionMode.SAFE));
        }
        if ("scalp-sell-continuation-context-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mSellContinuationConfirmedContext(ExecutionMode.SAFE));
        }
        if ("scalp-buy-follow-through-retest-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mBuyFollowThroughOrShallowRetest(ExecutionMode.SAFE));
        }
        if ("scalp-sell-retest-rejection-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mSellRetestRejection(ExecutionMode.SAFE));
        }
        if ("scalp-buy-soft-follow-through-3-safe".equalsIgnoreCase(option)) {
            // The trailing integer is passed straight to the factory, so the 3 and 4 variants
            // differ only in that argument.
            return List.of(PaperTestScenario.scalp5mBuySoftFollowThrough(ExecutionMode.SAFE, 3));
        }
        if ("scalp-buy-soft-follow-through-4-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mBuySoftFollowThrough(ExecutionMode.SAFE, 4));
        }
        if ("scalp-sell-soft-retest-3-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mSellSoftRetestConfirmation(ExecutionMode.SAFE, 3));
        }
        if ("scalp-sell-soft-retest-4-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mSellSoftRetestConfirmation(ExecutionMode.SAFE, 4));
        }
        if ("scalp-soft-confirmation-lab".equalsIgnoreCase(option)) {
            return List.of(
                    PaperTestScenario.scalp5mBuySoftFollowThrough(ExecutionMode.SAFE, 3),
                    PaperTestScenario.scalp5mBuySoftFollowThrough(ExecutionMode.SAFE, 4),
                    PaperTestScenario.scalp5mSellSoftRetestConfirmation(ExecutionMode.SAFE, 3),
                    PaperTestScenario.scalp5mSellSoftRetestConfirmation(ExecutionMode.SAFE, 4));
        }
        if ("hybrid_breakout_sizing_replay".equalsIgnoreCase(option)
                || "hybrid-breakout-sizing-replay".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.hybridBreakoutSizingReplay());
        }
        if ("structural_scalp_5m_replay".equalsIgnoreCase(option)
                || "structural-scalp-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralScalp5mReplay(ExecutionMode.SAFE));
        }
        if ("structural-scalp-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralScalp5mReplay(ExecutionMode.NORMAL));
        }
        if ("structural-scalp-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralScalp5mReplay(ExecutionMode.AGGRESSIVE));
        }
        if ("structural_scalp_pre_confirmation_retest_probe_replay".equalsIgnoreCase(option)
                || "pre-confirmation-probe-shadow-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.preConfirmationRetestProbeShadowReplay(ExecutionMode.SAFE));
        }
        if ("pre-confirmation-probe-shadow-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.preConfirmationRetestProbeShadowReplay(ExecutionMode.NORMAL));
        }
        if ("pre-confirmation-probe-shadow-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.preConfirmationRetestProbeShadowReplay(ExecutionMode.AGGRESSIVE));
        }
        if ("structural_scalp_market_model_investigation_replay".equalsIgnoreCase(option)
                || "market-model-investigation-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralScalpMarketModelInvestigationReplay(ExecutionMode.SAFE));
        }
        if ("market-model-investigation-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralScalpMarketModelInvestigationReplay(ExecutionMode.NORMAL));
        }
        if ("market-model-investigation-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralScalpMarketModelInvestigationReplay(ExecutionMode.AGGRESSIVE));
        }
        if ("structural_scalp_fast_expansion_retest_investigation_replay".equalsIgnoreCase(option)
                || "fast-expansion-retest-shadow-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.fastExpansionRetestShadowReplay(ExecutionMode.SAFE));
        }
        if ("fast-expansion-retest-shadow-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.fastExpansionRetestShadowReplay(ExecutionMode.NORMAL));
        }
        if ("fast-expansion-retest-shadow-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.fastExpansionRetestShadowReplay(ExecutionMode.AGGRESSIVE));
        }
        if ("structural_scalp_market_regime_shadow_audit_replay".equalsIgnoreCase(option)
                || "market-regime-shadow-audit-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.marketRegimeClassifierShadowAuditReplay(ExecutionMode.SAFE));
        }
        if ("market-regime-shadow-audit-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.marketRegimeClassifierShadowAuditReplay(ExecutionMode.NORMAL));
        }
        if ("market-regime-shadow-audit-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.marketRegimeClassifierShadowAuditReplay(ExecutionMode.AGGRESSIVE));
        }
        if ("structural_scalp_delayed_expansion_retest_shadow_replay".equalsIgnoreCase(option)
                || "delayed-expansion-retest-shadow-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.delayedExpansionRetestShadowReplay(ExecutionMode.SAFE));
        }
        if ("delayed-expansion-retest-shadow-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.delayedExpansionRetestShadowReplay(ExecutionMode.NORMAL));
        }
        if ("delayed-expansion-retest-shadow-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.delayedExpansionRetestShadowReplay(ExecutionMode.AGGRESSIVE));
        }
        if ("cost_structure_comparison_shadow_replay".equalsIgnoreCase(option)
                || "cost-structure-comparison-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.costStructureComparisonShadowReplay(ExecutionMode.SAFE));
        }
        if ("cost-structure-comparison-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.costStructureComparisonShadowReplay(ExecutionMode.NORMAL));
        }
        if ("cost-structure-comparison-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.costStructureComparisonShadowReplay(ExecutionMode.AGGRESSIVE));
        }
        if ("daytrade-risk-lab".equalsIgnoreCase(option)
                || "daytrade-1h-risk-calibration".equalsIgnoreCase(option)) {
            return PaperTestScenario.daytrade1hRiskCalibrationBattery();
        }
        if ("daytrade-risk-safe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.daytrade1hProfileRiskCalibration(ExecutionMode.SAFE));
        }
        if ("daytrade-risk-normal".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.daytrade1hProfileRiskCalibration(ExecutionMode.NORMAL));
        }
        if ("daytrade-risk-aggressive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.daytrade1hProfileRiskCalibration(ExecutionMode.AGGRESSIVE));
        }
        if ("scalp_5m_expansion_executable_buy_only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionExecutableBuyOnly());
        }
        if ("scalp_5m_expansion_rr_3".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionRr3());
        }
        if ("scalp_5m_expansion_cost_1_8".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionCost18());
        }
        if ("scalp_5m_expansion_cost_2_0".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionCost20());
        }
        if ("scalp_5m_expansion_stop_0_10".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionStop010());
        }
        if ("scalp_5m_expansion_stop_0_15".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionStop015());
        }
        if ("scalp_5m_expansion_take_0_60".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake060());
        }
        if ("scalp_5m_expansion_take_0_80".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.scalp5mExpansionTake080());
        }
        if ("daytrade_1h_profile_risk_calibration".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.daytrade1hProfileRiskCalibration());
        }
        if ("daytrade_1h_stop_0_4_take_1_0".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.daytrade1hStop04Take10());
        }
        if ("daytrade_1h_stop_0_5_take_1_5".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.daytrade1hStop05Take15());
        }
        if ("daytrade_1h_stop_0_7_take_2_0".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.daytrade1hStop07Take20());
        }
        if ("entry-timing-modes".equalsIgnoreCase(option)) {
            return List.of(
                    PaperTestScenario.safeEntryBreakoutImmediate(),
                    PaperTestScenario.safeEntryCloseConfirmation(),
                    PaperTestScenario.safeEntryFirstPullback(),
                    PaperTestScenario.safeEntryContinuationAfterPullback());
        }
        if ("strategy-lab".equalsIgnoreCase(option) || "entry-lifecycle-lab".equalsIgnoreCase(option)) {
            return PaperTestScenario.strategyLabBattery();
        }
        // The default battery of 23 scenarios, run in this order. Baseline comes first, so its
        // candles feed the metadata. The fallback string "all" has no timeframe pattern, so unless
        // a timeframe option is given each scenario gets candles chosen by its own name in
        // candlesForScenario.
        return List.of(
                PaperTestScenario.baseline(),
                PaperTestScenario.safeBaselineCurrent(),
                PaperTestScenario.structuralGateObservation(),
                PaperTestScenario.structuralGateActive(),
                PaperTestScenario.structuralGateWithCostObserve(),
                PaperTestScenario.structuralGateWithCostEnforce(),
                PaperTestScenario.structuralGateCostObserveAndAdaptiveProtection(),
                PaperTestScenario.structuralGateCostEnforceAndAdaptiveProtection(),
                PaperTestScenario.expansionEdgeLongOnly(),
                PaperTestScenario.expansionEdgeLongAdaptiveProtection(),
                PaperTestScenario.expansionEdgeLongShortReplay(),
                PaperTestScenario.candidateSelectionTop1SafeCostEnforce(),
                PaperTestScenario.candidateSelectionTop1FiveMinuteBuyOnly(),
                PaperTestScenario.candidateSelectionTop1BuyOnly(),
                PaperTestScenario.technicalGateCurrentAiObserverPassive(),
                PaperTestScenario.structuralGateAiObserverPassive(),
                PaperTestScenario.expansionCandidatesAiObserverPassive(),
                PaperTestScenario.aiObserverShadowApprovalVsMfeMae(),
                PaperTestScenario.aiObserverShadowToSimulatedTrades(),
                PaperTestScenario.safeEntryBreakoutImmediate(),
                PaperTestScenario.safeEntryCloseConfirmation(),
                PaperTestScenario.safeEntryFirstPullback(),
                PaperTestScenario.safeEntryContinuationAfterPullback());
    }

    /**
     * Prints one block per scenario to standard output. Two summary lines are always printed; the
     * diagnostic lines after them appear only for sections that are non-null and have a positive
     * count. A scenario with shadow-runtime activity prints only the shadow summary after the two
     * lines and skips every other diagnostic.
     */
    private void printConsole(PaperTestReportSuite suite, Path jsonReport) {
        System.out.println("Paper-test report: " + jsonReport);
        System.out.println("Source: " + suite.source() + " | maxTrades=" + suite.requestedMaxTrades());
        for (ExpectancyReport report : suite.scenarios()) {
            System.out.println();
            System.out.println("Scenario: " + report.scenario());
            System.out.println("Candles=" + report.totalCandles()
                    + " Signals=" + report.totalSignals()
                    + " Trades=" + report.tradesExecuted()
                    + " Rejects(signal/ai/risk/executor)=" + report.signalRejectCount()
                            + "/" + report.aiRejectCount()
                            + "/" + report.riskRejectCount()
                            + "/" + report.executorRejectCount());
            System.out.println("NetPnL=" + report.netPnL()
                    + " GrossPnL=" + report.grossPnL()
                    + " ExpectancyNet=" + report.expectancyNet()
                    + " WinRate=" + report.winRate()
                    + " ProfitFactor=" + report.profitFactor()
                    + " MaxDD=" + report.maxDrawdown()
                    + " FeeRatio=" + report.feeRatio()
                    + " LateEntryRatio=" + report.lateEntryRatio()
                    + " CompressionEntryRatio=" + report.compressionEntryRatio()
                    + " StructuralRejects=" + report.rejectedByStructuralGate()
                    + " CostRejects=" + report.rejectedByCostFilter()
                    + " ScenarioValid=" + report.scenarioValid()
                    + " ValidityReason=" + report.scenarioValidityReason());
            // The continue skips all diagnostics below for this scenario, so cost, candidate,
            // structural and AI lines are never printed alongside a shadow-runtime summary.
            if (hasShadowRuntimeReport(report)) {
                printShadowRuntimeSummary(report.shadowRuntimeReport());
                continue;
            }
            // The cost line needs both the diagnostics object and its coverage-ratio stats. The
            // structural and entry-window breakdowns are printed only in the same case, even
            // though they do not depend on coverage.
            if (report.costDiagnostics() != null
                    && report.costDiagnostics().costCoverageRatio() != null) {
                CostDistributionStats coverage = report.costDiagnostics().costCoverageRatio();
                System.out.println("CostCoverage count=" + coverage.count()
                        + " min=" + coverage.min()
                        + " avg=" + coverage.avg()
                        + " median=" + coverage.median()
                        + " p75=" + coverage.p75()
                        + " p90=" + coverage.p90()
                        + " max=" + coverage.max()
                        + " costReasons=" + report.costDiagnostics().costRejectionBreakdown());
                System.out.println("StructuralReasons=" + report.costDiagnostics().structuralRejectionBreakdown()
                        + " ExpansionEdgeReasons=" + report.costDiagnostics().expansionEdgeRejectionBreakdown()
                        + " EntryWindowReasons=" + report.costDiagnostics().entryWindowRejectionBreakdown());
            }
            if (report.preCostExpansionCandidates() != null) {
                ExpansionCandidateDiagnostics candidates = report.preCostExpansionCandidates();
                System.out.println("PreCostExpansionCandidates count=" + candidates.candidates()
                        + " long=" + candidates.longCandidates()
                        + " short=" + candidates.shortCandidates()
                        + " avgMFE=" + candidates.avgMfePoints()
                        + " avgMAE=" + candidates.avgMaePoints()
                        + " avgCostCoverage=" + candidates.avgCostCoverageRatio()
                        + " avgRewardRisk=" + candidates.avgRewardRisk());
            }
            if (report.candidateOutcomeDiagnostics() != null) {
                CandidateOutcomeSummary outcomes = report.candidateOutcomeDiagnostics();
                System.out.println("CandidateOutcomes count=" + outcomes.candidates()
                        + " avgMFE=" + outcomes.avgMfePoints()
                        + " avgMAE=" + outcomes.avgMaePoints()
                        + " avgPotentialRR=" + outcomes.avgPotentialRR()
                        + " reachedRR1/RR1.5/RR2=" + outcomes.reachedRR1()
                        + "/" + outcomes.reachedRR15()
                        + "/" + outcomes.reachedRR2()
                        + " bySource=" + outcomes.bySource()
                        + " byTiming=" + outcomes.byTimingPhase());
            }
            if (report.candidateFunnelDeltaReport() != null
                    && report.candidateFunnelDeltaReport().blockedCandidates() > 0) {
                CandidateFunnelDeltaReport delta = report.candidateFunnelDeltaReport();
                System.out.println("CandidateFunnelDelta blocked=" + delta.blockedCandidates()
                        + " blockedButRR1/RR1.5/RR2=" + delta.blockedButReachedRR1()
                        + "/" + delta.blockedButReachedRR15()
                        + "/" + delta.blockedButReachedRR2()
                        + " blockedPositiveAfterCost=" + delta.blockedButPositiveAfterCost()
                        + " blockedByRRButProfitable=" + delta.blockedByRewardRiskButProfitable()
                        + " diagnosis=" + delta.diagnosis());
            }
            if (report.rewardRiskCalibrationReport() != null
                    && report.rewardRiskCalibrationReport().candidateCount() > 0) {
                RewardRiskCalibrationReport calibration = report.rewardRiskCalibrationReport();
                System.out.println("RewardRiskCalibration candidates=" + calibration.candidateCount()
                        + " avgEstimatedRR=" + calibration.avgEstimatedRewardRisk()
                        + " avgRealizedRR=" + calibration.avgRealizedRewardRisk()
                        + " avgError=" + calibration.avgCalibrationError()
                        + " bias=" + calibration.calibrationBias());
            }
            if (report.breakoutShadowReport() != null
                    && report.breakoutShadowReport().assessedCandidates() > 0L) {
                BreakoutShadowReport shadow = report.breakoutShadowReport();
                System.out.println("BreakoutShadow assessed=" + shadow.assessedCandidates()
                        + " legacyApproved=" + shadow.legacyApprovedCandidates()
                        + " detectorProbeApproved=" + shadow.detectorProbeApprovedCandidates()
                        + " detectorAdd1Approved=" + shadow.detectorAdd1ApprovedCandidates()
                        + " detectorAdd2Approved=" + shadow.detectorAdd2ApprovedCandidates()
                        + " legacyApprovedBlocked=" + shadow.legacyApprovedDetectorBlocked()
                        + " stopped=" + shadow.legacyApprovedStoppedCandidates()
                        + " exhaustionBeforeLoss=" + shadow.legacyApprovedExhaustionBeforeLoss()
                        + " followThroughFailedBeforeStop=" + shadow.legacyApprovedFollowThroughFailedBeforeStop()
                        + " hybridStarter=" + shadow.hybridStarterAllowedCandidates()
                        + " hybridMicroProbe=" + shadow.hybridMicroProbeCandidates()
                        + " hybridAdd1=" + shadow.hybridAdd1ApprovedCandidates()
                        + " hybridAdd2=" + shadow.hybridAdd2ApprovedCandidates()
                        + " stoppedHybridBlocked/Add1/Add2="
                        + shadow.legacyApprovedStoppedHybridStarterBlocked()
                        + "/" + shadow.legacyApprovedStoppedHybridAdd1Allowed()
                        + "/" + shadow.legacyApprovedStoppedHybridAdd2Allowed()
                        + " hybridAdd1Positive/Stop="
                        + shadow.hybridAdd1PositiveAfterCostCandidates()
                        + "/" + shadow.hybridAdd1StopFirstCandidates()
                        + " scoreBands=" + shadow.qualityBandBreakdown()
                        + " vsSoft=" + shadow.detectorVsSoftConfirmationBreakdown()
                        + " hybridStarterDecisions=" + shadow.hybridStarterDecisionBreakdown()
                        + " hybridScaleDecisions=" + shadow.hybridScaleInDecisionBreakdown());
            }
            if (report.hybridSizingReport() != null
                    && report.hybridSizingReport().evaluatedCandidates() > 0L) {
                HybridSizingReport hybrid = report.hybridSizingReport();
                System.out.println("HybridSizing mode=" + hybrid.executionMode()
                        + " evaluated=" + hybrid.evaluatedCandidates()
                        + " probes/starters/add1/add2=" + hybrid.microProbesOpened()
                        + "/" + hybrid.startersOpened()
                        + "/" + hybrid.add1Opened()
                        + "/" + hybrid.add2Opened()
                        + " hybridNet/legacyNet=" + hybrid.hybridNetPnl() + "/" + hybrid.legacyNetPnl()
                        + " hybridExp/legacyExp=" + hybrid.hybridExpectancy() + "/" + hybrid.legacyExpectancy()
                        + " hybridPF/legacyPF=" + hybrid.hybridProfitFactor() + "/" + hybrid.legacyProfitFactor()
                        + " hybridDD/legacyDD=" + hybrid.hybridMaxDrawdown() + "/" + hybrid.legacyMaxDrawdown()
                        + " structuralExits=" + hybrid.structuralInvalidationExits()
                        + " costDominated=" + hybrid.costDominatedTrades()
                        + " starterToProbe=" + hybrid.startersConvertedToProbe()
                        + " starterNoNetBlocked=" + hybrid.startersBlockedByNetDisplacement()
                        + " calibrated/prevented/factor="
                        + hybrid.displacementCalibratedCandidates()
                        + "/" + hybrid.startersPreventedByCalibration()
                        + "/" + hybrid.averageDisplacementCalibrationFactor()
                        + " add1Win/Loss=" + hybrid.add1InWinners() + "/" + hybrid.add1InLosses()
                        + " add2Win/Loss=" + hybrid.add2InWinners() + "/" + hybrid.add2InLosses()
                        + " recommendation=" + hybrid.recommendation());
            }
            if (report.structuralScalpReport() != null
                    && report.structuralScalpReport().assessedSignals() > 0L) {
                StructuralScalpReport structural = report.structuralScalpReport();
                // The comparison's recommendation is dereferenced without a null check, so a
                // report with assessed structural signals must also carry a comparison object.
                StructuralScalpComparison comparison = report.structuralScalpComparison();
                System.out.println("StructuralScalp mode=" + structural.executionMode()
                        + " assessed/executed/blocked=" + structural.assessedSignals()
                        + "/" + structural.executedTrades()
                        + "/" + structural.blockedSignals()
                        + " starter/add1/add2=" + structural.startersOpened()
                        + "/" + structural.add1Opened()
                        + "/" + structural.add2Opened()
                        + " costDominated=" + structural.costDominatedTrades()
                        + " capture=" + structural.capturedVsAvailableMoveRatio()
                        + " avgAvailableMove=" + structural.avgAvailableMove()
                        + " avgProtectedProfit=" + structural.avgProtectedProfit()
                        + " recommendation=" + comparison.recommendation());
                // The pre-confirmation probe, fast expansion, market regime, delayed expansion and
                // cost comparison sub-reports are each printed independently, whenever they are
                // present with positive candidate counts. The market model line is nested under
                // the probe and appears only when the probe line does.
                PreConfirmationRetestProbeReport probe = structural.preConfirmationRetestProbeReport();
                if (probe != null && probe.candidateCount() > 0L) {
                    System.out.println("PreConfirmationProbe mode=" + probe.executionMode()
                            + " candidates/operational/economic/authorized="
                            + probe.candidateCount()
                            + "/" + probe.operationalConfirmationPassCount()
                            + "/" + probe.economicConfirmationPassCount()
                            + "/" + probe.shadowProbeAuthorizedCount()
                            + " netCapturable/costDominated="
                            + probe.netCapturableCount()
                            + "/" + probe.costDominatedProbeCount()
                            + " expected/realizedCaptureEfficiency="
                            + probe.avgExpectedCaptureEfficiencyScore()
                            + "/" + probe.avgRealizedCaptureEfficiencyScore()
                            + " recommendation=" + probe.recommendation());
                    MarketModelInvestigationReport model = probe.marketModelInvestigationReport();
                    if (model != null && model.breakoutRetestCandidates() > 0L) {
                        System.out.println("MarketModelInvestigation candidates/economic/netCapturable="
                                + model.breakoutRetestCandidates()
                                + "/" + model.economicConfirmationPassCount()
                                + "/" + model.netCapturableCount()
                                + " minExpansionAtr/projectedAtr="
                                + model.avgMinimumProjectedExpansionAfterRetestAtr()
                                + "/" + model.avgProjectedAvailableExpansionAtr()
                                + " eligibleRealizedNet/efficiency="
                                + model.avgRealisticallyCapturableNetMoveForEconomicallyEligible()
                                + "/" + model.avgRealizedCaptureEfficiencyForEconomicallyEligible()
                                + " bursts=" + model.expansionBurstRegimes()
                                + " velocities=" + model.retestVelocityClasses()
                                + " recommendation=" + model.recommendation());
                    }
                }
                FastExpansionRetestReport fast = structural.fastExpansionRetestReport();
                if (fast != null && fast.candidateCount() > 0L) {
                    System.out.println("FastExpansionRetest candidates/operational/economic/qualified="
                            + fast.candidateCount()
                            + "/" + fast.operationalConfirmationPassCount()
                            + "/" + fast.economicObservationPassCount()
                            + "/" + fast.shadowQualifiedCount()
                            + " velocity/timeToFollowThrough/moveBeforeMeanReversion="
                            + fast.avgExpansionVelocity()
                            + "/" + fast.avgTimeToFollowThrough()
                            + "/" + fast.avgMoveBeforeMeanReversion()
                            + " costToExpansion/persistence/reaction/impulse="
                            + fast.avgCostToExpansionRatio()
                            + "/" + fast.avgExpansionPersistence()
                            + "/" + fast.avgRetestReactionSpeed()
                            + "/" + fast.avgImpulseDisplacement()
                            + " recommendation=" + fast.recommendation());
                }
                MarketRegimeShadowAuditReport regime = structural.marketRegimeShadowAuditReport();
                if (regime != null && regime.candidateCount() > 0L) {
                    System.out.println("MarketRegimeShadowAudit candidates/eligible/economic/costDominatedRate="
                            + regime.candidateCount()
                            + "/" + regime.eligibleRegimeCandidateCount()
                            + "/" + regime.eligibleRegimeEconomicPassRate()
                            + "/" + regime.overallCostDominatedRate()
                            + " captureEfficiency overall/eligible="
                            + regime.overallAverageCaptureEfficiency()
                            + "/" + regime.eligibleRegimeAverageCaptureEfficiency()
                            + " decision=" + regime.decision());
                }
                DelayedExpansionRetestReport delayed = structural.delayedExpansionRetestReport();
                if (delayed != null && delayed.candidateCount() > 0L) {
                    System.out.println("DelayedExpansionRetest candidates/operational/economic/delayedPass="
                            + delayed.candidateCount()
                            + "/" + delayed.operationalPassCount()
                            + "/" + delayed.economicPassCount()
                            + "/" + delayed.delayedExpansionPassCount()
                            + " costDominated=" + delayed.costDominatedCount()
                            + " moveBeforeMeanReversion/captureEfficiency="
                            + delayed.avgMoveBeforeMeanReversion()
                            + "/" + delayed.avgCaptureEfficiency()
                            + " timeToExpansion/compression/vwap="
                            + delayed.avgTimeToExpansion()
                            + "/" + delayed.avgCompressionQuality()
                            + "/" + delayed.avgVwapIntegrity()
                            + " decision=" + delayed.decision());
                }
                CostStructureComparisonReport cost = structural.costStructureComparisonReport();
                if (cost != null && cost.candidateCount() > 0L) {
                    System.out.println("CostStructureComparison candidates/trades/decision="
                            + cost.candidateCount()
                            + "/" + cost.tradesCreated()
                            + "/" + cost.decision());
                    // Only the current spot-margin model and the zero-cost oracle are printed
                    // here, one indented line per setup, so the gap between real costs and no
                    // costs is visible. The full set of models is in the cost-structure Markdown
                    // file.
                    cost.aggregates().stream()
                            .filter(item -> item.costModel() == CostStructureModel.SPOT_MARGIN_CURRENT
                                    || item.costModel() == CostStructureModel.ZERO_COST_ORACLE)
                            .forEach(item -> System.out.println("  " + item.setupType()
                                    + " " + item.costModel()
                                    + " economic/costDominated/avgNet/capture="
                                    + item.economicPass()
                                    + "/" + item.costDominated()
                                    + "/" + item.avgNetMoveAfterCost()
                                    + "/" + item.avgCaptureEfficiency()
                                    + " decision=" + item.decision()));
                }
            }
            if (report.profileExecutablePlanReport() != null
                    && report.profileExecutablePlanReport().candidatesGenerated() > 0) {
                ProfileExecutablePlanReport profilePlans = report.profileExecutablePlanReport();
                System.out.println("ExecutablePlans candidates=" + profilePlans.candidatesGenerated()
                        + " plans=" + profilePlans.executablePlansCreated()
                        + " trades=" + profilePlans.tradesExecuted()
                        + " avgRR=" + profilePlans.avgExecutableRR()
                        + " avgNetRewardPct=" + profilePlans.avgNetRewardPct()
                        + " avgNetRiskPct=" + profilePlans.avgNetRiskPct()
                        + " requiredWinRate=" + profilePlans.requiredWinRateToBreakEven()
                        + " PF=" + profilePlans.profitFactor()
                        + " promotable=" + profilePlans.promotable()
                        + " promotionReason=" + profilePlans.promotionReason()
                        + " rejections=" + profilePlans.rejectionReasons());
            }
            if (report.aiObserverDiagnostics() != null
                    && report.aiObserverDiagnostics().aiObserverCalls() > 0L) {
                AIObserverDiagnostics ai = report.aiObserverDiagnostics();
                System.out.println("AIObserver calls=" + ai.aiObserverCalls()
                        + " openBuy/openSell/wait/noTrade="
                        + ai.aiObserverOpenBuyOpinions()
                        + "/" + ai.aiObserverOpenSellOpinions()
                        + "/" + ai.aiObserverWaitOpinions()
                        + "/" + ai.aiObserverNoTradeOpinions()
                        + " shadowApprovals=" + ai.aiObserverShadowApprovals()
                        + " shadowAvgMFE=" + ai.aiObserverShadowApprovalMfeAvg()
                        + " shadowAvgMAE=" + ai.aiObserverShadowApprovalMaeAvg());
            }
            if (report.aiShadowApprovalGroups() != null && !report.aiShadowApprovalGroups().isEmpty()) {
                System.out.println("AIShadowApprovalGroups=" + report.aiShadowApprovalGroups());
            }
            if (report.aiShadowPromotionReport() != null
                    && report.aiShadowPromotionReport().shadowDecisionCount() > 0L) {
                AiShadowPromotionReport promotion = report.aiShadowPromotionReport();
                System.out.println("AIShadowPromotion status=" + promotion.overallStatus()
                        + " role=" + promotion.effectiveRole()
                        + " shadowDecisions=" + promotion.shadowDecisionCount()
                        + " approvedGroups=" + promotion.approvedGroupCount()
                        + " rejectedGroups=" + promotion.rejectedGroupCount()
                        + " insufficientDataGroups=" + promotion.insufficientDataGroupCount()
                        + " summary=" + promotion.summary());
            }
        }
    }

    /**
     * A scenario counts as having shadow-runtime activity when its shadow report exists and at
     * least one of processed candles, shadow signals or opened shadow trades is positive. A null
     * report is treated as having none.
     */
    private boolean hasShadowRuntimeReport(ExpectancyReport report) {
        return report != null
                && report.shadowRuntimeReport() != null
                && (report.shadowRuntimeReport().candlesProcessed() > 0L
                || report.shadowRuntimeReport().shadowSignals() > 0L
                || report.shadowRuntimeReport().shadowTradesOpened() > 0L);
    }

    /**
     * Prints the shadow runtime's results and its safety flags. A missing safety state is replaced
     * by ShadowRuntimeSafetyState.blocked(), so the safety line always has values to show. The
     * last two lines restate that operational trades and shadow trades are counted separately.
     */
    private void printShadowRuntimeSummary(ShadowRuntimeReport shadow) {
        ShadowRuntimeSafetyState safety = shadow.safetyState() == null
                ? ShadowRuntimeSafetyState.blocked()
                : shadow.safetyState();
        System.out.println("ShadowRuntimeSummary shadowSignals=" + shadow.shadowSignals()
                + " shadowTradesOpened=" + shadow.shadowTradesOpened()
                + " shadowTradesClosed=" + shadow.shadowTradesClosed()
                + " netPnl=" + shadow.netPnl()
                + " profitFactor=" + shadow.profitFactor()
                + " feeRatio=" + shadow.feeRatio()
                + " tradesWithFeeRatioAbove1=" + shadow.tradesWithFeeRatioAbove1());
        System.out.println("ShadowRuntimeSafety liveExecutionAllowed=" + safety.liveExecutionAllowed()
                + " bybitOrderSent=" + safety.bybitOrderSent()
                + " executorTouched=" + safety.executorTouched()
                + " promotionGateStatus=" + safety.promotionGateStatus());
        System.out.println("Operational Trades=0 means no real/operational trade was created.");
        System.out.println("Shadow Trades=" + shadow.shadowTradesOpened()
                + " means audit-only simulated trades from the shadow strategy.");
    }

    /**
     * Turns command-line arguments into an ordered map. A leading "--" is optional, the text is
     * split at the first '=' only, and an argument without '=' becomes a flag with the value
     * "true". For example, `--feeRate=0.001` gives feeRate=0.001, `a=b=c` gives a=b=c, and `--dry`
     * gives dry=true. Null or blank arguments are skipped, and a repeated key keeps its last
     * value.
     */
    private Map<String, String> parseArgs(String[] args) {
        Map<String, String> result = new LinkedHashMap<>();
        // A null array yields an empty map, so every option then falls back to its default.
        if (args == null) {
            return result;
        }
        for (String arg : args) {
            if (arg == null || arg.isBlank()) {
                continue;
            }
            String normalized = arg.startsWith("--") ? arg.substring(2) : arg;
            int equals = normalized.indexOf('=');
            if (equals < 0) {
                // Bare flags are stored as "true". A numeric option written without a value, such
                // as `--maxTrades`, therefore fails later in intOption with NumberFormatException.
                result.put(normalized, "true");
            } else {
                result.put(normalized.substring(0, equals), normalized.substring(equals + 1));
            }
        }
        return result;
    }

    /**
     * Returns the fallback only when the key is absent. A present but blank or non-integer value
     * throws NumberFormatException instead of falling back.
     */
    private int intOption(Map<String, String> options, String key, int fallback) {
        return options.containsKey(key) ? Integer.parseInt(options.get(key)) : fallback;
    }

    /**
     * Same rule as intOption, but parsed with the BigDecimal string constructor. Its exact decimal
     * is kept, so `0.0010` keeps its scale of 4. A value that is not a decimal number throws
     * NumberFormatException.
     */
    private BigDecimal decimalOption(Map<String, String> options, String key, BigDecimal fallback) {
        return options.containsKey(key) ? new BigDecimal(options.get(key)) : fallback;
    }
}
