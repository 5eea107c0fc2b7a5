/*
 * Decides whether the agent may start live trading by checking replay-report metadata against the
 * current config, and also builds and saves that metadata from a paper-test suite. On startup,
 * validateStartup reads replay-gate-latest.json from the reports directory and passes it to
 * validateMetadata, which runs ordered checks and returns the first block or a final allow. After
 * a replay run, buildMetadata picks a scenario with selectReport and judges it with isApproved. It
 * stamps the result with a hash of the replay-relevant config fields and the git revision, and
 * writeMetadata saves it for a later startup to read. Hashes only match when both sides run the
 * same replayRelevantConfig key list.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds no state beyond its own mapper, so its methods depend only on their arguments, the files
 * they touch, the clock and the git process.
 */
public class ReplayValidationService {
    /**
     * This one name ties the stages together: writeMetadata always overwrites it, validateStartup
     * reads it, and correction tells the operator to regenerate it.
     */
    public static final String LATEST_METADATA_FILE = "replay-gate-latest.json";

    /**
     * Target type for convertValue in sanitizedConfig, so a config object becomes a plain
     * String-to-Object map keyed by its JSON property names.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
    };
    private final ObjectMapper objectMapper;

    public ReplayValidationService(ObjectMapper objectMapper) {
        // Works on a copy so that registering modules leaves the caller's mapper unchanged;
        // findAndRegisterModules adds any Jackson modules found on the classpath, which lets
        // Instant fields such as generatedAt be handled when a time module is present.
        this.objectMapper = objectMapper.copy().findAndRegisterModules();
    }

    public ReplayGateResult validateStartup(AgentConfig config, Path reportsDir) {
        return validateStartup(config, reportsDir, Instant.now());
    }

    /**
     * The order matters: a null config blocks, but simulation mode or liveRequiresReplay=false
     * allow before any file is touched. Only when the gate applies is reportsDir used, so it must
     * be non-null from that point on.
     */
    public ReplayGateResult validateStartup(AgentConfig config, Path reportsDir, Instant now) {
        if (config == null) {
            return ReplayGateResult.block("Replay gate blocked live startup: config is missing", null);
        }
        if (config.isSimulationMode()) {
            return ReplayGateResult.allow("Replay gate skipped because simulationMode=true", null);
        }
        if (!config.isLiveRequiresReplay()) {
            return ReplayGateResult.allow("Replay gate skipped because liveRequiresReplay=false", null);
        }

        Path metadataPath = reportsDir.resolve(LATEST_METADATA_FILE);
        if (!Files.exists(metadataPath)) {
            return ReplayGateResult.block(correction("missing replay metadata at " + metadataPath), null);
        }

        ReplayReportMetadata metadata;
        try {
            // Jackson reports both I/O failures and malformed or mismatched JSON as IOException
            // subtypes, so a corrupt or truncated file blocks startup here instead of throwing.
            metadata = objectMapper.readValue(metadataPath.toFile(), ReplayReportMetadata.class);
        } catch (IOException exception) {
            return ReplayGateResult.block(correction("failed to read replay metadata: " + exception.getMessage()), null);
        }
        return validateMetadata(config, metadata, now);
    }

    public ReplayGateResult validateMetadata(AgentConfig config, ReplayReportMetadata metadata) {
        return validateMetadata(config, metadata, Instant.now());
    }

    /**
     * Unlike validateStartup, a null config here allows instead of blocking. The checks run in a
     * fixed order and each one returns straight away, so the block message names only the first
     * failed rule. Every block except the null-metadata case carries the metadata, so callers can
     * log it.
     */
    public ReplayGateResult validateMetadata(AgentConfig config, ReplayReportMetadata metadata, Instant now) {
        if (config == null || config.isSimulationMode() || !config.isLiveRequiresReplay()) {
            return ReplayGateResult.allow("Replay gate not required", metadata);
        }
        if (metadata == null) {
            return ReplayGateResult.block(correction("replay metadata is missing"), null);
        }
        if (metadata.generatedAt() == null) {
            return ReplayGateResult.block(correction("replay metadata has no generatedAt"), metadata);
        }
        // bestScenarioValid is false whenever selectReport found no scenario passing every filter
        // when the report was built, so no metric checks are worth running.
        if (!metadata.bestScenarioValid()) {
            return ReplayGateResult.block(correction("replay metadata did not select a valid scenario: bestScenarioValid=false selectionReason=" + safe(metadata.bestScenarioSelectionReason())
                    + " selectedScenario=" + safe(metadata.selectedScenario())
                    + " selectedScenarioPromotable=" + safe(metadata.selectedScenarioPromotable())
                    + " leastBadScenario=" + safe(metadata.leastBadScenario())), metadata);
        }
        // A differing hash only blocks when the replay-relevant fields themselves differ as well.
        String expectedConfigHash = replayRelevantConfigHash(config);
        // The mismatch check is skipped when either hash is missing, blank or the UNAVAILABLE
        // sentinel. When it does block, changedReplayFields lists the keys whose current and
        // recorded values differ, for example emaFastPeriod alone.
        if (metadata.configHash() != null
                && !metadata.configHash().isBlank()
                && !"UNAVAILABLE".equalsIgnoreCase(metadata.configHash())
                && !"UNAVAILABLE".equalsIgnoreCase(expectedConfigHash)
                && !metadata.configHash().equals(expectedConfigHash)
                && !replayRelevantConfigMatches(config, metadata)) {
            return ReplayGateResult.block(correction("replay config hash does not match current config: reportConfigHash=" + metadata.configHash()
                    + " currentConfigHash=" + expectedConfigHash
                    + " selectedScenario=" + safe(metadata.selectedScenario())
                    + " changedReplayFields=" + changedReplayFields(config, metadata)), metadata);
        }

        // toHours truncates toward zero, so 24h59m counts as 24 and passes a limit of 24, while
        // 25h01m counts as 25 and blocks. A generatedAt in the future gives a negative age, which
        // always passes.
        long ageHours = Duration.between(metadata.generatedAt(), now == null ? Instant.now() : now).toHours();
        if (ageHours > config.getMaxReplayAgeHours()) {
            return ReplayGateResult.block(correction("replay report is too old: ageHours=" + ageHours
                    + " maxReplayAgeHours=" + config.getMaxReplayAgeHours()), metadata);
        }
        // A trade count equal to the minimum passes; only fewer trades block.
        if (metadata.trades() < config.getMinReplayTrades()) {
            return ReplayGateResult.block(correction("replay report has too few trades: trades=" + metadata.trades()
                    + " minTrades=" + config.getMinReplayTrades()), metadata);
        }
        // BigDecimal.valueOf(double) goes through Double.toString, so a configured 0.1 compares as
        // exactly 0.1. compareTo ignores scale, so 0.10 and 0.1 are equal, and a missing
        // expectancy is read as zero.
        if (value(metadata.expectancy()).compareTo(BigDecimal.valueOf(config.getMinReplayExpectancy())) < 0) {
            return ReplayGateResult.block(correction("replay expectancy below minimum: expectancy="
                    + value(metadata.expectancy()) + " minExpectancy=" + config.getMinReplayExpectancy()), metadata);
        }
        // A drawdown exactly at the limit passes; only a larger value blocks.
        if (value(metadata.maxDrawdown()).compareTo(BigDecimal.valueOf(config.getMaxReplayDrawdownAllowed())) > 0) {
            return ReplayGateResult.block(correction("replay max drawdown exceeds limit: maxDrawdown="
                    + value(metadata.maxDrawdown()) + " maxDrawdownAllowed=" + config.getMaxReplayDrawdownAllowed()), metadata);
        }
        // approved was decided at build time against the thresholds in force then. The checks
        // above use the current config, so a report must pass both the recorded decision and
        // today's limits.
        if (!metadata.approved()) {
            return ReplayGateResult.block(correction("replay metadata is not approved: " + metadata.approvalReason()), metadata);
        }
        // Runs the same live thresholds that isApproved applies, but against the stored metadata
        // numbers, with "replay" prefixed to each message.
        ReplayGateResult strictLiveGate = validateStrictLivePerformance(config, metadata, "replay");
        if (!strictLiveGate.allowed()) {
            return strictLiveGate;
        }
        // The two entry-ratio limits apply only when at least one of the structural gate,
        // fee-aware filter or adaptive protection is switched on. Missing ratios count as zero and
        // so never block.
        if (newStrategyLiveGateEnabled(config)) {
            if (value(metadata.lateEntryRatio()).compareTo(BigDecimal.valueOf(config.getMaxReplayLateEntryRatioForLive())) > 0) {
                return ReplayGateResult.block(correction("new strategy late entry ratio above live threshold: lateEntryRatio="
                        + value(metadata.lateEntryRatio()) + " max=" + config.getMaxReplayLateEntryRatioForLive()), metadata);
            }
            if (value(metadata.compressionEntryRatio()).compareTo(BigDecimal.valueOf(config.getMaxReplayCompressionEntryRatioForLive())) > 0) {
                return ReplayGateResult.block(correction("new strategy compression entry ratio above live threshold: compressionEntryRatio="
                        + value(metadata.compressionEntryRatio()) + " max=" + config.getMaxReplayCompressionEntryRatioForLive()), metadata);
            }
        }
        return ReplayGateResult.allow("Replay gate approved live startup: " + metadata.approvalReason(), metadata);
    }

    /**
     * The period bounds come from the first and last candle exactly as given, with no sorting, so
     * the list is expected in time order. A null or empty list leaves both bounds null. Every
     * metric defaults to zero when no scenario was selected.
     */
    public ReplayReportMetadata buildMetadata(AgentConfig config,
                                              PaperTestConfig paperConfig,
                                              PaperTestReportSuite suite,
                                              List<MarketData> candles,
                                              Path reportPath) {
        ScenarioSelection selection = selectReport(config, suite);
        ExpectancyReport selected = selection.selected();
        Instant periodStart = candles == null || candles.isEmpty() ? null : candles.get(0).getTimestamp();
        Instant periodEnd = candles == null || candles.isEmpty() ? null : candles.get(candles.size() - 1).getTimestamp();
        Map<String, Long> rejections = rejectionSummary(selected);
        // Fees are taken as gross minus net PnL, clamped at zero. For example, gross 12.5 and net
        // 10.2 give 2.3, while a net above gross gives 0 instead of a negative fee.
        BigDecimal fees = selected == null
                ? BigDecimal.ZERO
                : value(selected.grossPnL()).subtract(value(selected.netPnL())).max(BigDecimal.ZERO);
        // selectReport returns a non-null selection only when that scenario already passed
        // isApproved with valid=true, so with a non-null config this equals selection.valid().
        boolean approved = selection.valid() && isApproved(config, selected);
        // With no selected scenario, the reason lists only the selection outcome and the least-bad
        // candidate. Otherwise it records the metrics and every threshold used, with zeros when
        // config is null.
        String approvalReason = selected == null
                ? "blocked: selectedScenarioPromotable=none,bestScenarioValid=" + selection.valid()
                + ",selectionReason=" + selection.reason()
                + ",leastBadScenario=" + (selection.leastBad() == null ? "none" : selection.leastBad().scenario())
                : (approved ? "approved: " : "blocked: ")
                + "scenario=" + selected.scenario()
                + ",bestScenarioValid=" + selection.valid()
                + ",selectionReason=" + selection.reason()
                + ",selectedScenarioPromotable=" + (selection.selected() == null ? "none" : selection.selected().scenario())
                + ",leastBadScenario=" + (selection.leastBad() == null ? "none" : selection.leastBad().scenario())
                + ",trades=" + selected.tradesExecuted()
                + ",expectancy=" + selected.expectancyNet()
                + ",winRate=" + selected.winRate()
                + ",profitFactor=" + selected.profitFactor()
                + ",maxDrawdown=" + selected.maxDrawdown()
                + ",thresholds={minTrades=" + (config == null ? 0 : config.getMinReplayTrades())
                + ",minExpectancy=" + (config == null ? 0.0 : config.getMinReplayExpectancy())
                + ",maxDrawdownAllowed=" + (config == null ? 0.0 : config.getMaxReplayDrawdownAllowed())
                + ",minProfitFactorForLive=" + (config == null ? 0.0 : config.getMinReplayProfitFactorForLive())
                + ",minExpectancyForLive=" + (config == null ? 0.0 : config.getMinReplayExpectancyForLive())
                + ",maxFeeRatioForLive=" + (config == null ? 0.0 : config.getMaxReplayFeeRatioForLive())
                + ",requiresAvgWinGtAvgLoss=true}";

        // The arguments are positional and must follow the ReplayReportMetadata record's component
        // order; swapping two BigDecimal arguments would compile but store values under the wrong
        // fields. generatedAt falls back to the current time when there is no suite.
        return new ReplayReportMetadata(
                suite == null ? Instant.now() : suite.generatedAt(),
                sanitizedConfig(config),
                replayRelevantConfigHash(config),
                commitHash(),
                periodStart,
                periodEnd,
                selected == null ? 0 : selected.tradesExecuted(),
                selected == null ? BigDecimal.ZERO : selected.expectancyNet(),
                selected == null ? BigDecimal.ZERO : selected.winRate(),
                selected == null ? BigDecimal.ZERO : selected.profitFactor(),
                selected == null ? BigDecimal.ZERO : selected.maxDrawdown(),
                selected == null ? BigDecimal.ZERO : selected.avgWin(),
                selected == null ? BigDecimal.ZERO : selected.avgLoss(),
                selected == null ? BigDecimal.ZERO : selected.feeRatio(),
                selected == null ? BigDecimal.ZERO : selected.lateEntryRatio(),
                selected == null ? BigDecimal.ZERO : selected.compressionEntryRatio(),
                selected == null ? 0L : selected.rejectedByCostFilter(),
                selected == null ? 0L : selected.rejectedByStructuralGate(),
                selection.valid(),
                selection.reason(),
                selected == null ? null : selected.scenario(),
                selected == null ? null : selected.scenario(),
                selection.leastBad() == null ? null : selection.leastBad().scenario(),
                fees.setScale(8, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP),
                rejections,
                approved,
                approvalReason,
                reportPath == null ? null : reportPath.toString(),
                scenarioSummaries(suite));
    }

    /**
     * Builds one summary per scenario in the suite's own order. Each uses a LinkedHashMap so the
     * keys appear in the written JSON in the order inserted here.
     */
    private List<Map<String, Object>> scenarioSummaries(PaperTestReportSuite suite) {
        if (suite == null || suite.scenarios() == null) {
            return List.of();
        }
        return suite.scenarios().stream()
                .map(report -> {
                    Map<String, Object> summary = new LinkedHashMap<>();
                    summary.put("scenario", report.scenario());
                    summary.put("tradesExecuted", report.tradesExecuted());
                    summary.put("profitFactor", report.profitFactor());
                    summary.put("expectancy", report.expectancyNet());
                    summary.put("feeRatio", report.feeRatio());
                    summary.put("scenarioValid", report.scenarioValid());
                    summary.put("scenarioValidityReason", report.scenarioValidityReason());
                    summary.put("scenarioEffectiveConfig", report.scenarioEffectiveConfig());
                    return summary;
                })
                .toList();
    }

    /**
     * Every condition must hold. Trades, expectancy and profit factor may equal their minimums,
     * and drawdown and fee ratio may equal their maximums, but avgWin must be strictly above
     * avgLoss: avgWin 5 against avgLoss 5 fails. Null metrics compare as zero.
     */
    private boolean isApproved(AgentConfig config, ExpectancyReport report) {
        if (config == null || report == null) {
            return false;
        }
        return report.tradesExecuted() >= config.getMinReplayTrades()
                && value(report.expectancyNet()).compareTo(BigDecimal.valueOf(config.getMinReplayExpectancy())) >= 0
                && value(report.maxDrawdown()).compareTo(BigDecimal.valueOf(config.getMaxReplayDrawdownAllowed())) <= 0
                && value(report.profitFactor()).compareTo(BigDecimal.valueOf(config.getMinReplayProfitFactorForLive())) >= 0
                && value(report.expectancyNet()).compareTo(BigDecimal.valueOf(config.getMinReplayExpectancyForLive())) >= 0
                && value(report.avgWin()).compareTo(value(report.avgLoss())) > 0
                && value(report.feeRatio()).compareTo(BigDecimal.valueOf(config.getMaxReplayFeeRatioForLive())) <= 0;
    }

    /**
     * Returns an allow result only when all four live checks pass, so the caller tests allowed()
     * and passes any block straight through. avgWin equal to avgLoss blocks, matching isApproved.
     */
    private ReplayGateResult validateStrictLivePerformance(AgentConfig config,
                                                           ReplayReportMetadata metadata,
                                                           String label) {
        if (config == null || metadata == null) {
            return ReplayGateResult.block(correction(label + " live performance gate has missing config or metadata"), metadata);
        }
        if (value(metadata.profitFactor()).compareTo(BigDecimal.valueOf(config.getMinReplayProfitFactorForLive())) < 0) {
            return ReplayGateResult.block(correction(label + " profit factor below live threshold: profitFactor="
                    + value(metadata.profitFactor()) + " min=" + config.getMinReplayProfitFactorForLive()), metadata);
        }
        if (value(metadata.expectancy()).compareTo(BigDecimal.valueOf(config.getMinReplayExpectancyForLive())) < 0) {
            return ReplayGateResult.block(correction(label + " expectancy below live threshold: expectancy="
                    + value(metadata.expectancy()) + " min=" + config.getMinReplayExpectancyForLive()), metadata);
        }
        if (value(metadata.avgWin()).compareTo(value(metadata.avgLoss())) <= 0) {
            return ReplayGateResult.block(correction(label + " payoff below live threshold: avgWin="
                    + value(metadata.avgWin()) + " avgLoss=" + value(metadata.avgLoss())), metadata);
        }
        if (value(metadata.feeRatio()).compareTo(BigDecimal.valueOf(config.getMaxReplayFeeRatioForLive())) > 0) {
            return ReplayGateResult.block(correction(label + " fee ratio above live threshold: feeRatio="
                    + value(metadata.feeRatio()) + " max=" + config.getMaxReplayFeeRatioForLive()), metadata);
        }
        return ReplayGateResult.allow(label + " strict live performance gate passed", metadata);
    }

    /**
     * Returns true when the config is live and any of the three strategy features is enabled; this
     * is what switches on the extra entry-ratio limits in validateMetadata.
     */
    private boolean newStrategyLiveGateEnabled(AgentConfig config) {
        return config != null && !config.isSimulationMode()
                && (config.isStructuralGateLiveEnabled()
                || config.isFeeAwareFilterEnabled()
                || config.isAdaptiveProtectionEnabled());
    }

    /**
     * The suffix is generatedAt's ISO text with colons and dots removed, so a time part
     * 10:15:30.5Z becomes 1015305Z; with no generatedAt it falls back to epoch milliseconds. The
     * timestamped copy is written first. If the second write fails, the history file exists but
     * the latest file still holds the previous report.
     */
    public void writeMetadata(ReplayReportMetadata metadata, Path reportsDir, Instant generatedAt) throws IOException {
        Files.createDirectories(reportsDir);
        String suffix = generatedAt == null ? String.valueOf(System.currentTimeMillis()) : generatedAt.toString().replace(":", "").replace(".", "");
        Path timestamped = reportsDir.resolve("replay-gate-" + suffix + ".json");
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(timestamped.toFile(), metadata);
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(reportsDir.resolve(LATEST_METADATA_FILE).toFile(), metadata);
    }

    /**
     * Narrows the scenarios step by step: enough trades, then positive net expectancy, then a high
     * enough profit factor, then full isApproved. The best survivor by compareScenarios wins, and
     * the first empty step names the reason code. With no config, the defaults are 10 trades and a
     * profit factor of 1.2, and a configured minimum below 1 is raised to 1.
     */
    private ScenarioSelection selectReport(AgentConfig config, PaperTestReportSuite suite) {
        if (suite == null || suite.scenarios() == null || suite.scenarios().isEmpty()) {
            return new ScenarioSelection(null, null, false, "NO_SCENARIOS");
        }
        int minTrades = config == null ? 10 : Math.max(1, config.getMinTradesForScenarioSelection());
        // leastBad is ranked over every scenario, including those with too few trades, so the
        // report can name the closest candidate even when nothing qualifies.
        ExpectancyReport leastBad = suite.scenarios().stream()
                .max(this::compareScenarios)
                .orElse(null);
        List<ExpectancyReport> withMinimumTrades = suite.scenarios().stream()
                .filter(report -> report != null && report.tradesExecuted() >= minTrades)
                .toList();
        if (withMinimumTrades.isEmpty()) {
            return new ScenarioSelection(null, leastBad, false, "NO_SCENARIO_WITH_MIN_TRADES");
        }
        List<ExpectancyReport> positiveExpectancy = withMinimumTrades.stream()
                .filter(report -> value(report.expectancyNet()).compareTo(BigDecimal.ZERO) > 0)
                .toList();
        if (positiveExpectancy.isEmpty()) {
            return new ScenarioSelection(null, leastBad, false, "NO_SCENARIO_WITH_POSITIVE_EXPECTANCY");
        }
        double minProfitFactor = config == null ? 1.2 : config.getMinReplayProfitFactorForLive();
        // This filter uses strictly greater, whereas isApproved accepts equality. A profit factor
        // of exactly 1.2 against a minimum of 1.2 is therefore dropped here with
        // NO_SCENARIO_WITH_ACCEPTABLE_PF.
        List<ExpectancyReport> acceptableProfitFactor = positiveExpectancy.stream()
                .filter(report -> value(report.profitFactor()).compareTo(BigDecimal.valueOf(minProfitFactor)) > 0)
                .toList();
        if (acceptableProfitFactor.isEmpty()) {
            return new ScenarioSelection(null, leastBad, false, "NO_SCENARIO_WITH_ACCEPTABLE_PF");
        }
        ExpectancyReport valid = acceptableProfitFactor.stream()
                .filter(report -> isApproved(config, report))
                .max(this::compareScenarios)
                .orElse(null);
        if (valid == null) {
            return new ScenarioSelection(null, leastBad, false, "NO_VALID_SCENARIO");
        }
        return new ScenarioSelection(valid, leastBad, true, "VALID_SCENARIO_SELECTED");
    }

    // Orders by expectancy, then profit factor, then trade count; a lower drawdown ranks higher.
    private int compareScenarios(ExpectancyReport left, ExpectancyReport right) {
        // Used with max(), so the larger result wins. For example, two scenarios with expectancy
        // 0.5 and profit factor 1.4 are split by trade count, 30 beating 25.
        int expectancy = value(left.expectancyNet()).compareTo(value(right.expectancyNet()));
        if (expectancy != 0) {
            return expectancy;
        }
        int profitFactor = value(left.profitFactor()).compareTo(value(right.profitFactor()));
        if (profitFactor != 0) {
            return profitFactor;
        }
        int trades = Integer.compare(left.tradesExecuted(), right.tradesExecuted());
        if (trades != 0) {
            return trades;
        }
        // With everything else tied, drawdown 3 beats drawdown 5 because the operands are
        // reversed.
        return value(right.maxDrawdown()).compareTo(value(left.maxDrawdown()));
    }

    /**
     * Always holds the same four stage keys in a fixed order, with zero counts when no scenario
     * was selected, so the written JSON shape never varies.
     */
    private Map<String, Long> rejectionSummary(ExpectancyReport report) {
        Map<String, Long> result = new LinkedHashMap<>();
        result.put(RejectionStage.SIGNAL.name(), report == null ? 0L : report.signalRejectCount());
        result.put(RejectionStage.AI.name(), report == null ? 0L : report.aiRejectCount());
        result.put(RejectionStage.RISK.name(), report == null ? 0L : report.riskRejectCount());
        result.put(RejectionStage.EXECUTOR.name(), report == null ? 0L : report.executorRejectCount());
        return result;
    }

    /**
     * The three credential fields are blanked on a builder copy, so the caller's config is not
     * changed. A null config gives an empty map, which replayRelevantConfig then turns into an
     * empty field set.
     */
    private Map<String, Object> sanitizedConfig(AgentConfig config) {
        if (config == null) {
            return Map.of();
        }
        AgentConfig sanitized = config.toBuilder()
                .openAiApiKey("")
                .bybitApiKey("")
                .bybitApiSecret("")
                .build();
        return objectMapper.convertValue(sanitized, MAP_TYPE);
    }

    /**
     * Hashes the whole sanitized config rather than the replay subset. It returns 64 lowercase hex
     * characters, or the UNAVAILABLE sentinel if serialization or the digest fails.
     */
    private String configHash(AgentConfig config) {
        try {
            String json = objectMapper.writeValueAsString(sanitizedConfig(config));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(json.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : hash) {
                builder.append(String.format("%02x", value));
            }
            return builder.toString();
        } catch (IOException | NoSuchAlgorithmException exception) {
            return "UNAVAILABLE";
        }
    }

    /**
     * The subset is turned into a tree and written with keys in the fixed include order, so equal
     * values always give an equal hash. %02x formats each signed byte as two unsigned hex digits,
     * for example -1 as ff.
     */
    private String replayRelevantConfigHash(AgentConfig config) {
        try {
            String json = objectMapper.writeValueAsString(canonicalNode(replayRelevantConfig(config)));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(json.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : hash) {
                builder.append(String.format("%02x", value));
            }
            return builder.toString();
        } catch (IOException | NoSuchAlgorithmException exception) {
            return "UNAVAILABLE";
        }
    }

    /**
     * Package-private, so tests in the same package can compute the expected hash without
     * reflection.
     */
    String replayRelevantConfigHashForTesting(AgentConfig config) {
        return replayRelevantConfigHash(config);
    }

    /**
     * Compares trees instead of Java objects, so nested values such as timeframeProfiles are
     * matched by their JSON content. Missing metadata yields an empty map, which matches only when
     * the current subset is empty as well.
     */
    private boolean replayRelevantConfigMatches(AgentConfig config, ReplayReportMetadata metadata) {
        Map<String, Object> expected = replayRelevantConfig(config);
        Map<String, Object> report = replayRelevantConfig(metadata == null ? null : metadata.configUsed());
        return canonicalNode(expected).equals(canonicalNode(report));
    }

    /**
     * Walks only the keys present in the current config, in include order; a key recorded in the
     * report but absent now is never listed.
     */
    private List<String> changedReplayFields(AgentConfig config, ReplayReportMetadata metadata) {
        Map<String, Object> expected = replayRelevantConfig(config);
        Map<String, Object> report = replayRelevantConfig(metadata == null ? null : metadata.configUsed());
        return expected.keySet().stream()
                .filter(key -> !canonicalNode(expected.get(key)).equals(canonicalNode(report.get(key))))
                .toList();
    }

    /**
     * Both comparison and hashing go through this one conversion, so they judge values by their
     * JSON form and not by their Java types.
     */
    private JsonNode canonicalNode(Object value) {
        return objectMapper.valueToTree(value);
    }

    private Map<String, Object> replayRelevantConfig(AgentConfig config) {
        return replayRelevantConfig(sanitizedConfig(config));
    }

    /**
     * Copies only the listed keys, in this order. A key absent from the source is skipped rather
     * than set to null. Adding a key changes every hash, and older reports whose saved config
     * lacks that key then also fail the field comparison, so they stay blocked until regenerated.
     */
    private Map<String, Object> replayRelevantConfig(Map<String, Object> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<String, Object> result = new LinkedHashMap<>();
        include(result, source, "symbol");
        include(result, source, "tradingMode");
        include(result, source, "bybitCategory");
        include(result, source, "bybitInterval");
        include(result, source, "bybitKlineLimit");
        include(result, source, "autoReplayMaxTrades");
        include(result, source, "autoReplayScenario");
        include(result, source, "emaFastPeriod");
        include(result, source, "emaSlowPeriod");
        include(result, source, "rsiPeriod");
        include(result, source, "entryCalibration");
        include(result, source, "rsiFastPeriod");
        include(result, source, "rsiSlowPeriod");
        include(result, source, "longRsiMin");
        include(result, source, "longRsiMax");
        include(result, source, "shortRsiMin");
        include(result, source, "shortRsiMax");
        include(result, source, "avgVolumePeriod");
        include(result, source, "weakSignalEnabled");
        include(result, source, "strongVolumeMultiplier");
        include(result, source, "aiMinConfidence");
        include(result, source, "aiMinRiskReward");
        include(result, source, "aiStructureLookback");
        include(result, source, "aiRelaxedPolicyEnabled");
        include(result, source, "aiRelaxedPolicyAllowInLiveSpotMargin");
        include(result, source, "aiRelaxedPolicyAllowBuy");
        include(result, source, "aiRelaxedPolicyAllowSell");
        include(result, source, "aiRelaxedPolicyNormalMinVolumeRatio");
        include(result, source, "aiRelaxedPolicyAggressiveAllowMedium");
        include(result, source, "aiRelaxedPolicyBlockOnWeakTrend");
        include(result, source, "aiRelaxedPolicyBlockOnUnclearStructure");
        include(result, source, "aiRelaxedPolicySellAllowInLiveSpotMargin");
        include(result, source, "antiChopEnabled");
        include(result, source, "antiChopMinEmaSpreadPct");
        include(result, source, "antiChopRsiLow");
        include(result, source, "antiChopRsiHigh");
        include(result, source, "antiChopMinVolumeRatio");
        include(result, source, "antiChopRangeLookback");
        include(result, source, "antiChopMaxRangePct");
        include(result, source, "antiChopBlockScore");
        include(result, source, "antiChopConfidencePenalty");
        include(result, source, "positionScaleInEnabled");
        include(result, source, "positionScaleInInitialPct");
        include(result, source, "positionScaleInAdd1Pct");
        include(result, source, "positionScaleInAdd2Pct");
        include(result, source, "positionScaleInAdd1AfterPoints");
        include(result, source, "positionScaleInAdd2AfterPoints");
        include(result, source, "positionScaleInRequireVolumeConfirmation");
        include(result, source, "positionScaleInRequireEmaSpread");
        include(result, source, "positionScaleInMaxAdds");
        include(result, source, "strategyBuyScaleInEnabled");
        include(result, source, "strategySellScaleInEnabled");
        include(result, source, "strategySellMinVolumeRatio");
        include(result, source, "strategySellMinEmaSpreadPct");
        include(result, source, "strategySellRequireStrongSignal");
        include(result, source, "baseRiskPerTrade");
        include(result, source, "maxRiskPerTrade");
        include(result, source, "minStopDistancePct");
        include(result, source, "maxStopDistancePct");
        include(result, source, "executionMode");
        include(result, source, "strategyProfile");
        include(result, source, "strategyProfileGateEnabled");
        include(result, source, "marginEnabled");
        include(result, source, "marginLevel");
        include(result, source, "maxConfiguredLeverage");
        include(result, source, "maxSpotExposurePct");
        include(result, source, "allowStackingEntries");
        include(result, source, "minQuoteReservePct");
        include(result, source, "spotMarginMarketBuyQuoteSafetyPct");
        include(result, source, "spotMarginMinQuoteReserve");
        include(result, source, "spotMarginShortBaseBorrowSafetyPct");
        include(result, source, "spotMarginShortMinBaseReserve");
        include(result, source, "closeShortCoverBufferPct");
        include(result, source, "minBalanceReservePct");
        include(result, source, "aggressiveMinBalanceReservePct");
        include(result, source, "maxScalingEntries");
        include(result, source, "maxAggregateRiskPct");
        include(result, source, "aggressiveHardStopPoints");
        include(result, source, "aggressiveHardTakeProfitPoints");
        include(result, source, "normalHardStopPoints");
        include(result, source, "normalHardTakeProfitPoints");
        include(result, source, "safeHardStopPoints");
        include(result, source, "safeHardTakeProfitPoints");
        include(result, source, "maxAggressivePartialCloses");
        include(result, source, "maxNormalPartialCloses");
        include(result, source, "maxSafePartialCloses");
        include(result, source, "minRiskRewardAfterStopTakeUpdate");
        include(result, source, "timeframeProfiles");
        include(result, source, "structuralGateEnabled");
        include(result, source, "structuralGateLiveEnabled");
        include(result, source, "feeAwareFilterEnabled");
        include(result, source, "feeAwareFilterMode");
        include(result, source, "adaptiveProtectionEnabled");
        include(result, source, "expansionEdgeEnabled");
        include(result, source, "expansionEdgeLiveEnabled");
        include(result, source, "expansionEdgeShortEnabled");
        include(result, source, "expansionEdgeShortLiveEnabled");
        include(result, source, "expansionEdgeMicroRangeLookback");
        include(result, source, "expansionEdgeRangeMedianLookback");
        include(result, source, "expansionEdgeVwapLookback");
        include(result, source, "expansionEdgeAtrLookback");
        include(result, source, "expansionEdgeLongMinVolumeRatio");
        include(result, source, "expansionEdgeShortMinVolumeRatio");
        include(result, source, "expansionEdgeLongMinCostCoverageRatio");
        include(result, source, "expansionEdgeShortMinCostCoverageRatio");
        include(result, source, "expansionEdgeMinRewardRisk");
        include(result, source, "minExpectedMoveCostMultiplier");
        include(result, source, "minTrendClassification");
        include(result, source, "maxEntryWindowAge");
        include(result, source, "minVolumeRatio");
        include(result, source, "minCostCoverageRatio");
        include(result, source, "fallbackSpreadBps");
        include(result, source, "fallbackSlippageBps");
        include(result, source, "estimatedTakerFeeBps");
        include(result, source, "borrowCostLookaheadMinutes");
        include(result, source, "estimatedBorrowHourlyBps");
        include(result, source, "partialCloseCostPenaltyMultiplier");
        return result;
    }

    private void include(Map<String, Object> target, Map<String, Object> source, String key) {
        // Uses containsKey so a key that is present with a null value is still carried over, which
        // keeps an explicit null distinct from an absent field.
        if (source.containsKey(key)) {
            target.put(key, source.get(key));
        }
    }

    // Short git revision of the working directory, or UNAVAILABLE if git fails or takes too long.
    private String commitHash() {
        try {
            Process process = new ProcessBuilder("git", "rev-parse", "--short", "HEAD")
                    .redirectErrorStream(true)
                    .start();
            // Waits at most two seconds and kills a hung process, so building metadata never
            // stalls on git.
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "UNAVAILABLE";
            }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Error text is merged into stdout by redirectErrorStream, so a non-zero exit code is
            // what rejects git's error output as a revision.
            return output.isBlank() || process.exitValue() != 0 ? "UNAVAILABLE" : output;
        } catch (Exception exception) {
            return "UNAVAILABLE";
        }
    }

    /**
     * Every block raised by the checks gets this same prefix and remediation text, so operators
     * always see the same advice. Only the reason in the middle changes.
     */
    private String correction(String reason) {
        return "Replay gate blocked live startup: " + reason
                + ". Run PaperTestRunner/ReplayBacktestRunner and generate data/reports/"
                + LATEST_METADATA_FILE
                + " with metrics that satisfy live replay thresholds.";
    }

    /**
     * Turns null or blank strings into "none" so block messages never show an empty or null value.
     */
    private String safe(String value) {
        return value == null || value.isBlank() ? "none" : value;
    }

    /**
     * A missing metric counts as zero. A missing maxDrawdown therefore passes any non-negative
     * limit, while a missing profitFactor fails any positive minimum.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * selected is non-null only when valid is true; leastBad can be set even when valid is false,
     * and reason holds one of the fixed codes from selectReport.
     */
    private record ScenarioSelection(ExpectancyReport selected,
                                     ExpectancyReport leastBad,
                                     boolean valid,
                                     String reason) {
    }
}
