/*
 * Runs a replay backtest over the candle file named in the agent config and writes a timestamped
 * JSON report and its validation metadata into a reports directory. The refresh method checks its
 * inputs and builds one paper-test config. It loads the candles once and runs every selected
 * scenario over that same list, then bundles the per-scenario reports into a suite. It writes the
 * suite as JSON and then hands the suite and the report path to the validation service, which
 * builds and writes the metadata. Every expected failure comes back as a skipped or failed result,
 * not as an exception.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayAutoRefreshService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReplayAutoRefreshService.class);
    private static final DateTimeFormatter REPORT_TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneOffset.UTC);

    private final ObjectMapper objectMapper;
    private final MarketDataReplayLoader replayLoader;
    private final ReplayBacktestRunner backtestRunner;
    private final ReplayValidationService replayValidationService;

    public ReplayAutoRefreshService(ObjectMapper objectMapper) {
        // Copying first means registering modules, which Jackson needs to handle types such as
        // Instant, never changes the caller's mapper. The public constructor then gives this same
        // copy to the loader, the runner and the validation service.
        this.objectMapper = objectMapper.copy().findAndRegisterModules();
        this.replayLoader = new MarketDataReplayLoader(this.objectMapper);
        this.backtestRunner = new ReplayBacktestRunner(this.objectMapper, new ExpectancyReportService());
        this.replayValidationService = new ReplayValidationService(this.objectMapper);
    }

    /**
     * Lets callers supply the collaborators. Only the JSON report write uses the copied mapper
     * here; the supplied loader, runner and validation service keep whatever mapper they were
     * built with.
     */
    ReplayAutoRefreshService(ObjectMapper objectMapper,
                             MarketDataReplayLoader replayLoader,
                             ReplayBacktestRunner backtestRunner,
                             ReplayValidationService replayValidationService) {
        this.objectMapper = objectMapper.copy().findAndRegisterModules();
        this.replayLoader = replayLoader;
        this.backtestRunner = backtestRunner;
        this.replayValidationService = replayValidationService;
    }

    /**
     * Returns skipped only when the config is null, and completed only after both the JSON report
     * and the metadata are written. Every other outcome is failed: a missing or empty candle file,
     * or any IOException or RuntimeException raised by the loader, the runner, the writers or the
     * validation service.
     */
    public ReplayAutoRefreshResult refresh(AgentConfig config, Path reportsDir) {
        if (config == null) {
            return ReplayAutoRefreshResult.skipped("config is missing");
        }
        Path candlePath = Path.of(config.getExecutionHistoryFilePath());
        // This check sits outside the try, so a missing candle file fails before the reports
        // directory is created.
        if (!Files.exists(candlePath)) {
            return ReplayAutoRefreshResult.failed("replay candle source does not exist: " + candlePath);
        }

        try {
            // Creates the target before any writing happens; an existing directory is left as it
            // is.
            Files.createDirectories(reportsDir);
            PaperTestConfig paperConfig = paperConfig(config, candlePath, reportsDir);
            List<MarketData> candles = replayLoader.load(candlePath);
            // An empty candle file stops the refresh before any scenario runs, so no empty suite
            // is ever written.
            if (candles.isEmpty()) {
                return ReplayAutoRefreshResult.failed("replay candle source is empty: " + candlePath);
            }

            List<ExpectancyReport> reports = new ArrayList<>();
            // Each scenario runs against the same candle list and paper config, and the reports
            // keep the order that scenarios returns.
            for (PaperTestScenario scenario : scenarios(config.getAutoReplayScenario())) {
                reports.add(backtestRunner.run(config, paperConfig, scenario, candles));
            }

            PaperTestReportSuite suite = new PaperTestReportSuite(
                    Instant.now(),
                    candlePath.toString(),
                    paperConfig.maxTrades(),
                    reports
            );
            // The file name and the metadata both use suite.generatedAt(), so the JSON report and
            // the metadata written for it carry the same instant.
            Path jsonReport = reportsDir.resolve("paper-test-" + REPORT_TS.format(suite.generatedAt()) + ".json");
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(jsonReport.toFile(), suite);
            // The metadata is built only after the JSON file exists, and it records that file's
            // path.
            ReplayReportMetadata metadata = replayValidationService.buildMetadata(config, paperConfig, suite, candles, jsonReport);
            replayValidationService.writeMetadata(metadata, reportsDir, suite.generatedAt());
            LOGGER.info(
                    "module=replay action=auto_refresh_completed data={{report={},approved={},selectedScenario={},trades={},expectancy={},profitFactor={}}}",
                    jsonReport,
                    metadata.approved(),
                    metadata.selectedScenario(),
                    metadata.trades(),
                    metadata.expectancy(),
                    metadata.profitFactor()
            );
            return ReplayAutoRefreshResult.completed(jsonReport, metadata);
        } catch (RuntimeException | IOException exception) {
            // Only the exception message is logged and returned, and that message can be null;
            // Error subclasses are not caught.
            LOGGER.warn("module=replay action=auto_refresh_failed data={{reason={}}}", exception.getMessage());
            return ReplayAutoRefreshResult.failed(exception.getMessage());
        }
    }

    /**
     * Starts from the defaults seeded with the configured initial balance and replaces only the
     * trade limit with the config's auto-replay value. Fees, slippage, order-size rules, tick
     * size, minimum notional and hold limit all stay at their defaults.
     */
    private PaperTestConfig paperConfig(AgentConfig config, Path candlePath, Path reportDir) {
        PaperTestConfig defaults = PaperTestConfig.defaults(
                candlePath,
                reportDir,
                BigDecimal.valueOf(config.getInitialBalance())
        );
        return new PaperTestConfig(
                candlePath,
                reportDir,
                config.getAutoReplayMaxTrades(),
                defaults.feeRate(),
                defaults.slippageRate(),
                defaults.initialBalance(),
                defaults.minOrderQty(),
                defaults.qtyStep(),
                defaults.tickSize(),
                defaults.minNotional(),
                defaults.maxHoldCandles()
        );
    }

    /**
     * Matching ignores case, and the candidate-selection options accept both hyphen and underscore
     * spellings. A null option matches no branch, because equalsIgnoreCase on a literal returns
     * false for null.
     */
    private List<PaperTestScenario> scenarios(String option) {
        if ("baseline".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.baseline());
        }
        if ("structural-observe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateObservation());
        }
        if ("structural".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateActive());
        }
        if ("structural-cost-observe".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateWithCostObserve());
        }
        if ("structural-cost".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateWithCostEnforce());
        }
        if ("structural-cost-observe-adaptive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateCostObserveAndAdaptiveProtection());
        }
        if ("structural-cost-adaptive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.structuralGateCostEnforceAndAdaptiveProtection());
        }
        // Two spellings select the same long-only scenario.
        if ("expansion-edge".equalsIgnoreCase(option) || "expansion-edge-long".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.expansionEdgeLongOnly());
        }
        if ("expansion-edge-adaptive".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.expansionEdgeLongAdaptiveProtection());
        }
        if ("expansion-edge-long-short".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.expansionEdgeLongShortReplay());
        }
        if ("candidate-selection-top1-safe-cost-enforce".equalsIgnoreCase(option)
                || "candidate_selection_top1_safe_cost_enforce".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionTop1SafeCostEnforce());
        }
        if ("candidate-selection-top1-5m-buy-only".equalsIgnoreCase(option)
                || "candidate_selection_top1_5m_buy_only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionTop1FiveMinuteBuyOnly());
        }
        if ("candidate-selection-top1-buy-only".equalsIgnoreCase(option)
                || "candidate_selection_top1_buy_only".equalsIgnoreCase(option)) {
            return List.of(PaperTestScenario.candidateSelectionTop1BuyOnly());
        }
        // Missing or unrecognised option: run every scenario.
        return List.of(
                PaperTestScenario.baseline(),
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
                PaperTestScenario.candidateSelectionTop1BuyOnly()
        );
    }
}
