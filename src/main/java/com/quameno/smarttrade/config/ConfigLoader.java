/*
 * Builds the agent's AgentConfig from up to four layers, validates it, and writes it to disk. The
 * layers are built-in defaults, SMARTTRADE_* environment variables, a JSON config file and console
 * prompts. Each upper layer starts from the fully built result of the layer below, so a file value
 * or prompt answer beats the environment, which beats the defaults. Every loader ends by passing
 * the built config through RuntimeStorageConfig.applyCanonicalPaths and then validate.
 * loadOrCreate is the startup path: it reads an existing file, backing it up and rethrowing on
 * failure, or else runs the prompts and saves the result with credentials blanked. Two helper
 * families parse values: String-based ones for environment and console input, which throw on
 * malformed numbers, and JsonNode-based ones for the file, which fall back silently.
 */
package com.quameno.smarttrade.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.storage.DataDirectoryManager;
import com.quameno.smarttrade.storage.RuntimeStorageConfig;
import com.quameno.smarttrade.storage.StoragePaths;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only instance state is the copied mapper. Defaults, environment variables, the config file
 * and console input are all read fresh on each call, so every load reflects the current state of
 * those sources rather than anything cached here.
 */
public class ConfigLoader {

    /**
     * Log calls pass config paths and exception messages. Credential values are not passed; only
     * the fact that plaintext ones were found in a file is reported.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigLoader.class);

    /**
     * The same private mapper parses the JSON tree, converts timeframe profiles and writes the
     * pretty-printed file. Any module registered on it therefore applies to reading and saving
     * alike.
     */
    private final ObjectMapper objectMapper;

    public ConfigLoader(ObjectMapper objectMapper) {
        // copy() gives this loader its own mapper, so registering modules here leaves the caller's
        // instance untouched. findAndRegisterModules adds every Jackson module discoverable on the
        // classpath. A null argument fails here with a NullPointerException.
        this.objectMapper = objectMapper.copy().findAndRegisterModules();
    }

    /**
     * Reads no environment, file or console input. It is the bottom layer that
     * loadFromEnvironment, and through it every other loader, starts from.
     */
    public AgentConfig loadDefault() {
        LOGGER.info("Loading agent configuration using default profile");
        return AgentConfig.defaultConfig();
    }

    /**
     * Overlays environment variables onto the defaults one field at a time. An absent or blank
     * variable keeps the default; otherwise its trimmed text is parsed. Fields with no variable,
     * such as riskThreshold, the EMA and RSI base periods, anti-chop, scale-in and the other
     * weighting settings, are copied straight from the defaults. A malformed number throws
     * NumberFormatException and an unknown enum name throws IllegalArgumentException, so a typo
     * stops the load. Booleans never fail: any text other than "true" reads as false.
     */
    public AgentConfig loadFromEnvironment() {
        // The defaults are built once, and every fallback in the chain below reads from this
        // single instance.
        AgentConfig base = loadDefault();
        // The map is a snapshot of the process environment. An unset variable looks up as null,
        // which every String helper treats as "keep the fallback".
        Map<String, String> env = System.getenv();
        // Every field is set explicitly in the chain. A field left out of the chain is not copied
        // from base. The two nested objects come from the environment overloads of
        // entryCalibration and candidateSelection. Canonical paths are applied before validate so
        // validation sees the final storage paths. For example, SMARTTRADE_SYMBOL set to "
        // BTCUSDT " arrives trimmed as "BTCUSDT", and SMARTTRADE_CYCLE_DELAY_MS set to "abc"
        // throws before anything is built.
        return validate(RuntimeStorageConfig.applyCanonicalPaths(AgentConfig.builder()

                .symbol(stringValue(env.get("SMARTTRADE_SYMBOL"), base.getSymbol()))
                .tradingMode(enumValue(env.get("SMARTTRADE_TRADING_MODE"), TradingMode.class, base.getTradingMode()))
                .bybitCategory(stringValue(env.get("SMARTTRADE_BYBIT_CATEGORY"), base.getBybitCategory()))
                .cycleDelayMillis(longValue(env.get("SMARTTRADE_CYCLE_DELAY_MS"), base.getCycleDelayMillis()))
                .simulationMode(booleanValue(env.get("SMARTTRADE_SIMULATION_MODE"), base.isSimulationMode()))
                .liveRequiresReplay(booleanValue(env.get("SMARTTRADE_LIVE_REQUIRES_REPLAY"), base.isLiveRequiresReplay()))
                .autoReplayBeforeLive(booleanValue(env.get("SMARTTRADE_AUTO_REPLAY_BEFORE_LIVE"), base.isAutoReplayBeforeLive()))
                .autoReplayMaxTrades(intValue(env.get("SMARTTRADE_AUTO_REPLAY_MAX_TRADES"), base.getAutoReplayMaxTrades()))
                .autoReplayScenario(stringValue(env.get("SMARTTRADE_AUTO_REPLAY_SCENARIO"), base.getAutoReplayScenario()))
                .maxReplayAgeHours(longValue(env.get("SMARTTRADE_MAX_REPLAY_AGE_HOURS"), base.getMaxReplayAgeHours()))
                .minReplayTrades(intValue(env.get("SMARTTRADE_MIN_REPLAY_TRADES"), base.getMinReplayTrades()))
                .minReplayExpectancy(doubleValue(env.get("SMARTTRADE_MIN_REPLAY_EXPECTANCY"), base.getMinReplayExpectancy()))
                .maxReplayDrawdownAllowed(doubleValue(env.get("SMARTTRADE_MAX_REPLAY_DRAWDOWN_ALLOWED"), base.getMaxReplayDrawdownAllowed()))
                .maxPositionSize(doubleValue(env.get("SMARTTRADE_MAX_POSITION_SIZE"), base.getMaxPositionSize()))
                .riskThreshold(base.getRiskThreshold())
                .bybitBaseUrl(stringValue(env.get("SMARTTRADE_BYBIT_BASE_URL"), base.getBybitBaseUrl()))
                .bybitInterval(stringValue(env.get("SMARTTRADE_BYBIT_INTERVAL"), base.getBybitInterval()))
                .bybitKlineLimit(intValue(env.get("SMARTTRADE_BYBIT_KLINE_LIMIT"), base.getBybitKlineLimit()))
                .sensorPollingIntervalMillis(base.getSensorPollingIntervalMillis())
                .bybitRetryCount(base.getBybitRetryCount())
                .openAiBaseUrl(base.getOpenAiBaseUrl())
                .openAiApiKey(stringValue(env.get("SMARTTRADE_OPENAI_API_KEY"), base.getOpenAiApiKey()))
                .openAiModel(stringValue(env.get("SMARTTRADE_OPENAI_MODEL"), base.getOpenAiModel()))
                .openAiEnabled(booleanValue(env.get("SMARTTRADE_OPENAI_ENABLED"), base.isOpenAiEnabled()))
                .openAiTimeoutMillis(longValue(env.get("SMARTTRADE_OPENAI_TIMEOUT_MS"), base.getOpenAiTimeoutMillis()))
                .emaFastPeriod(base.getEmaFastPeriod())
                .emaSlowPeriod(base.getEmaSlowPeriod())
                .rsiPeriod(base.getRsiPeriod())
                .entryCalibration(entryCalibration(env, base))
                .avgVolumePeriod(base.getAvgVolumePeriod())
                .weakSignalEnabled(base.isWeakSignalEnabled())
                .strongVolumeMultiplier(base.getStrongVolumeMultiplier())
                .aiMinConfidence(base.getAiMinConfidence())
                .aiMinRiskReward(base.getAiMinRiskReward())
                .aiStructureLookback(base.getAiStructureLookback())
                .aiRelaxedPolicyEnabled(booleanValue(env.get("SMARTTRADE_AI_RELAXED_POLICY_ENABLED"), base.isAiRelaxedPolicyEnabled()))
                .aiRelaxedPolicyAllowInLiveSpotMargin(booleanValue(
                        env.get("SMARTTRADE_AI_RELAXED_POLICY_ALLOW_LIVE_SPOT_MARGIN"),
                        base.isAiRelaxedPolicyAllowInLiveSpotMargin()))
                .aiRelaxedPolicyAllowBuy(booleanValue(env.get("SMARTTRADE_AI_RELAXED_POLICY_ALLOW_BUY"), base.isAiRelaxedPolicyAllowBuy()))
                .aiRelaxedPolicyAllowSell(booleanValue(env.get("SMARTTRADE_AI_RELAXED_POLICY_ALLOW_SELL"), base.isAiRelaxedPolicyAllowSell()))
                .aiRelaxedPolicyNormalMinVolumeRatio(base.getAiRelaxedPolicyNormalMinVolumeRatio())
                .aiRelaxedPolicyAggressiveAllowMedium(base.isAiRelaxedPolicyAggressiveAllowMedium())
                .aiRelaxedPolicyBlockOnWeakTrend(base.isAiRelaxedPolicyBlockOnWeakTrend())
                .aiRelaxedPolicyBlockOnUnclearStructure(base.isAiRelaxedPolicyBlockOnUnclearStructure())
                .aiRelaxedPolicySellAllowInLiveSpotMargin(base.isAiRelaxedPolicySellAllowInLiveSpotMargin())
                .antiChopEnabled(base.isAntiChopEnabled())
                .antiChopMinEmaSpreadPct(base.getAntiChopMinEmaSpreadPct())
                .antiChopRsiLow(base.getAntiChopRsiLow())
                .antiChopRsiHigh(base.getAntiChopRsiHigh())
                .antiChopMinVolumeRatio(base.getAntiChopMinVolumeRatio())
                .antiChopRangeLookback(base.getAntiChopRangeLookback())
                .antiChopMaxRangePct(base.getAntiChopMaxRangePct())
                .antiChopBlockScore(base.getAntiChopBlockScore())
                .antiChopConfidencePenalty(base.getAntiChopConfidencePenalty())
                .positionScaleInEnabled(base.isPositionScaleInEnabled())
                .positionScaleInInitialPct(base.getPositionScaleInInitialPct())
                .positionScaleInAdd1Pct(base.getPositionScaleInAdd1Pct())
                .positionScaleInAdd2Pct(base.getPositionScaleInAdd2Pct())
                .positionScaleInAdd1AfterPoints(base.getPositionScaleInAdd1AfterPoints())
                .positionScaleInAdd2AfterPoints(base.getPositionScaleInAdd2AfterPoints())
                .positionScaleInRequireVolumeConfirmation(base.isPositionScaleInRequireVolumeConfirmation())
                .positionScaleInRequireEmaSpread(base.isPositionScaleInRequireEmaSpread())
                .positionScaleInMaxAdds(base.getPositionScaleInMaxAdds())
                .strategyBuyScaleInEnabled(base.isStrategyBuyScaleInEnabled())
                .strategySellScaleInEnabled(base.isStrategySellScaleInEnabled())
                .strategySellMinVolumeRatio(base.getStrategySellMinVolumeRatio())
                .strategySellMinEmaSpreadPct(base.getStrategySellMinEmaSpreadPct())
                .strategySellRequireStrongSignal(base.isStrategySellRequireStrongSignal())
                .initialBalance(base.getInitialBalance())
                .baseRiskPerTrade(doubleValue(env.get("SMARTTRADE_BASE_RISK_PER_TRADE"), base.getBaseRiskPerTrade()))
                .maxRiskPerTrade(doubleValue(env.get("SMARTTRADE_MAX_RISK_PER_TRADE"), base.getMaxRiskPerTrade()))
                .weeklyProfitTargetPct(base.getWeeklyProfitTargetPct())
                .weeklyLossLimitPct(base.getWeeklyLossLimitPct())
                .minStopDistancePct(base.getMinStopDistancePct())
                .maxStopDistancePct(base.getMaxStopDistancePct())
                .bybitApiKey(stringValue(env.get("SMARTTRADE_BYBIT_API_KEY"), base.getBybitApiKey()))
                .bybitApiSecret(stringValue(env.get("SMARTTRADE_BYBIT_API_SECRET"), base.getBybitApiSecret()))
                .bybitRecvWindow(base.getBybitRecvWindow())
                .enforceExchangeConstraints(booleanValue(env.get("SMARTTRADE_ENFORCE_EXCHANGE_CONSTRAINTS"), base.isEnforceExchangeConstraints()))
                .exchangeMetadataRefreshMillis(longValue(env.get("SMARTTRADE_EXCHANGE_METADATA_REFRESH_MS"), base.getExchangeMetadataRefreshMillis()))
                .refreshExchangeRulesOnStartup(booleanValue(env.get("SMARTTRADE_REFRESH_EXCHANGE_RULES_ON_STARTUP"), base.isRefreshExchangeRulesOnStartup()))
                .exchangeRulesRefreshIntervalMillis(longValue(env.get("SMARTTRADE_EXCHANGE_RULES_REFRESH_INTERVAL_MS"), base.getExchangeRulesRefreshIntervalMillis()))
                .executionSimulationMode(booleanValue(env.get("SMARTTRADE_EXECUTION_SIMULATION_MODE"), base.isExecutionSimulationMode()))
                .executionRetryCount(base.getExecutionRetryCount())
                .minAvailableBalancePct(doubleValue(env.get("SMARTTRADE_MIN_AVAILABLE_BALANCE_PCT"), base.getMinAvailableBalancePct()))
                .executionMode(enumValue(env.get("SMARTTRADE_EXECUTION_MODE"), ExecutionMode.class, base.getExecutionMode()))
                .leverageEnabled(booleanValue(env.get("SMARTTRADE_LEVERAGE_ENABLED"), base.isLeverageEnabled()))
                .defaultLeverage(intValue(env.get("SMARTTRADE_DEFAULT_LEVERAGE"), base.getDefaultLeverage()))
                .marginEnabled(booleanValue(env.get("SMARTTRADE_MARGIN_ENABLED"), base.isMarginEnabled()))
                .marginLevel(doubleValue(env.get("SMARTTRADE_MARGIN_LEVEL"), base.getMarginLevel()))
                .maxConfiguredLeverage(intValue(env.get("SMARTTRADE_MAX_CONFIGURED_LEVERAGE"), base.getMaxConfiguredLeverage()))
                .maxSpotExposurePct(doubleValue(env.get("SMARTTRADE_MAX_SPOT_EXPOSURE_PCT"), base.getMaxSpotExposurePct()))
                .maxConcurrentSpotOrders(intValue(env.get("SMARTTRADE_MAX_CONCURRENT_SPOT_ORDERS"), base.getMaxConcurrentSpotOrders()))
                .allowStackingEntries(booleanValue(env.get("SMARTTRADE_ALLOW_STACKING_ENTRIES"), base.isAllowStackingEntries()))
                .minQuoteReservePct(doubleValue(env.get("SMARTTRADE_MIN_QUOTE_RESERVE_PCT"), base.getMinQuoteReservePct()))
                .spotMarginMarketBuyQuoteSafetyPct(doubleValue(
                        env.get("SMARTTRADE_SPOT_MARGIN_MARKET_BUY_QUOTE_SAFETY_PCT"),
                        base.getSpotMarginMarketBuyQuoteSafetyPct()))
                .spotMarginMinQuoteReserve(doubleValue(
                        env.get("SMARTTRADE_SPOT_MARGIN_MIN_QUOTE_RESERVE"),
                        base.getSpotMarginMinQuoteReserve()))
                .spotMarginShortBaseBorrowSafetyPct(doubleValue(
                        env.get("SMARTTRADE_SPOT_MARGIN_SHORT_BASE_BORROW_SAFETY_PCT"),
                        base.getSpotMarginShortBaseBorrowSafetyPct()))
                .spotMarginShortMinBaseReserve(doubleValue(
                        env.get("SMARTTRADE_SPOT_MARGIN_SHORT_MIN_BASE_RESERVE"),
                        base.getSpotMarginShortMinBaseReserve()))
                .closeShortCoverBufferPct(doubleValue(
                        env.get("SMARTTRADE_CLOSE_SHORT_COVER_BUFFER_PCT"),
                        base.getCloseShortCoverBufferPct()))
                .minBalanceReservePct(doubleValue(env.get("SMARTTRADE_MIN_BALANCE_RESERVE_PCT"), base.getMinBalanceReservePct()))
                .aggressiveMinBalanceReservePct(doubleValue(env.get("SMARTTRADE_AGGRESSIVE_MIN_BALANCE_RESERVE_PCT"), base.getAggressiveMinBalanceReservePct()))
                .autoAdjustQuantity(booleanValue(env.get("SMARTTRADE_AUTO_ADJUST_QUANTITY"), base.isAutoAdjustQuantity()))
                .autoAdjustPrice(booleanValue(env.get("SMARTTRADE_AUTO_ADJUST_PRICE"), base.isAutoAdjustPrice()))
                .allowMinQtyBumpInAggressiveMode(booleanValue(env.get("SMARTTRADE_ALLOW_MIN_QTY_BUMP_AGGRESSIVE"), base.isAllowMinQtyBumpInAggressiveMode()))
                .minNotionalEnforced(booleanValue(env.get("SMARTTRADE_MIN_NOTIONAL_ENFORCED"), base.isMinNotionalEnforced()))
                .autoRecoveryEnabled(booleanValue(env.get("SMARTTRADE_AUTO_RECOVERY_ENABLED"), base.isAutoRecoveryEnabled()))
                .recoveryCheckIntervalMillis(longValue(env.get("SMARTTRADE_RECOVERY_CHECK_INTERVAL_MS"), base.getRecoveryCheckIntervalMillis()))
                .strategyProfile(enumValue(env.get("SMARTTRADE_STRATEGY_PROFILE"), StrategyProfile.class, base.getStrategyProfile()))
                .strategyProfileGateEnabled(booleanValue(env.get("SMARTTRADE_STRATEGY_PROFILE_GATE_ENABLED"), base.isStrategyProfileGateEnabled()))
                .timeframeProfiles(base.getTimeframeProfiles())
                .maxScalingEntries(intValue(env.get("SMARTTRADE_MAX_SCALING_ENTRIES"), base.getMaxScalingEntries()))
                .maxAggregateRiskPct(doubleValue(env.get("SMARTTRADE_MAX_AGGREGATE_RISK_PCT"), base.getMaxAggregateRiskPct()))
                .maxConsecutiveExecutionFailures(intValue(env.get("SMARTTRADE_MAX_CONSECUTIVE_EXECUTION_FAILURES"), base.getMaxConsecutiveExecutionFailures()))
                .maxConsecutiveSyncFailures(intValue(env.get("SMARTTRADE_MAX_CONSECUTIVE_SYNC_FAILURES"), base.getMaxConsecutiveSyncFailures()))
                .aggressiveHardStopPoints(doubleValue(env.get("SMARTTRADE_AGGRESSIVE_HARD_STOP_POINTS"), base.getAggressiveHardStopPoints()))
                .aggressiveHardTakeProfitPoints(doubleValue(env.get("SMARTTRADE_AGGRESSIVE_HARD_TAKE_PROFIT_POINTS"), base.getAggressiveHardTakeProfitPoints()))
                .normalHardStopPoints(doubleValue(env.get("SMARTTRADE_NORMAL_HARD_STOP_POINTS"), base.getNormalHardStopPoints()))
                .normalHardTakeProfitPoints(doubleValue(env.get("SMARTTRADE_NORMAL_HARD_TAKE_PROFIT_POINTS"), base.getNormalHardTakeProfitPoints()))
                .safeHardStopPoints(doubleValue(env.get("SMARTTRADE_SAFE_HARD_STOP_POINTS"), base.getSafeHardStopPoints()))
                .safeHardTakeProfitPoints(doubleValue(env.get("SMARTTRADE_SAFE_HARD_TAKE_PROFIT_POINTS"), base.getSafeHardTakeProfitPoints()))
                .emergencyBorrowEnabled(booleanValue(env.get("SMARTTRADE_EMERGENCY_BORROW_ENABLED"), base.isEmergencyBorrowEnabled()))
                .maxAggressivePartialCloses(intValue(env.get("SMARTTRADE_MAX_AGGRESSIVE_PARTIAL_CLOSES"), base.getMaxAggressivePartialCloses()))
                .maxNormalPartialCloses(intValue(env.get("SMARTTRADE_MAX_NORMAL_PARTIAL_CLOSES"), base.getMaxNormalPartialCloses()))
                .maxSafePartialCloses(intValue(env.get("SMARTTRADE_MAX_SAFE_PARTIAL_CLOSES"), base.getMaxSafePartialCloses()))
                .minRiskRewardAfterStopTakeUpdate(doubleValue(env.get("SMARTTRADE_MIN_RR_AFTER_STOP_TAKE_UPDATE"), base.getMinRiskRewardAfterStopTakeUpdate()))
                .structuralGateEnabled(booleanValue(env.get("SMARTTRADE_STRUCTURAL_GATE_ENABLED"), base.isStructuralGateEnabled()))
                .structuralGateLiveEnabled(booleanValue(env.get("SMARTTRADE_STRUCTURAL_GATE_LIVE_ENABLED"), base.isStructuralGateLiveEnabled()))
                .feeAwareFilterEnabled(booleanValue(env.get("SMARTTRADE_FEE_AWARE_FILTER_ENABLED"), base.isFeeAwareFilterEnabled()))
                .feeAwareFilterMode(enumValue(env.get("SMARTTRADE_FEE_AWARE_FILTER_MODE"), FeeAwareFilterMode.class, base.getFeeAwareFilterMode()))
                .adaptiveProtectionEnabled(booleanValue(env.get("SMARTTRADE_ADAPTIVE_PROTECTION_ENABLED"), base.isAdaptiveProtectionEnabled()))
                .expansionEdgeEnabled(booleanValue(env.get("SMARTTRADE_EXPANSION_EDGE_ENABLED"), base.isExpansionEdgeEnabled()))
                .expansionEdgeLiveEnabled(booleanValue(env.get("SMARTTRADE_EXPANSION_EDGE_LIVE_ENABLED"), base.isExpansionEdgeLiveEnabled()))
                .expansionEdgeShortEnabled(booleanValue(env.get("SMARTTRADE_EXPANSION_EDGE_SHORT_ENABLED"), base.isExpansionEdgeShortEnabled()))
                .expansionEdgeShortLiveEnabled(booleanValue(env.get("SMARTTRADE_EXPANSION_EDGE_SHORT_LIVE_ENABLED"), base.isExpansionEdgeShortLiveEnabled()))
                .aiMarketDossierObserverEnabled(booleanValue(env.get("SMARTTRADE_AI_MARKET_DOSSIER_OBSERVER_ENABLED"), base.isAiMarketDossierObserverEnabled()))
                .aiObserverBeforeTechnicalRejectEnabled(booleanValue(env.get("SMARTTRADE_AI_OBSERVER_BEFORE_TECHNICAL_REJECT_ENABLED"), base.isAiObserverBeforeTechnicalRejectEnabled()))
                .aiObserverLiveEnabled(booleanValue(env.get("SMARTTRADE_AI_OBSERVER_LIVE_ENABLED"), base.isAiObserverLiveEnabled()))
                .aiObserverOnlyWhenNearSetup(booleanValue(env.get("SMARTTRADE_AI_OBSERVER_ONLY_WHEN_NEAR_SETUP"), base.isAiObserverOnlyWhenNearSetup()))
                .aiObserverAllowOverrideTechnicalNone(booleanValue(env.get("SMARTTRADE_AI_OBSERVER_ALLOW_OVERRIDE_TECHNICAL_NONE"), base.isAiObserverAllowOverrideTechnicalNone()))
                .aiObserverAllowOverrideTechnicalNoneInSimulation(booleanValue(env.get("SMARTTRADE_AI_OBSERVER_ALLOW_OVERRIDE_TECHNICAL_NONE_IN_SIMULATION"), base.isAiObserverAllowOverrideTechnicalNoneInSimulation()))
                .aiObserverMinCycleGap(intValue(env.get("SMARTTRADE_AI_OBSERVER_MIN_CYCLE_GAP"), base.getAiObserverMinCycleGap()))
                .aiObserverMaxCallsPerHour(intValue(env.get("SMARTTRADE_AI_OBSERVER_MAX_CALLS_PER_HOUR"), base.getAiObserverMaxCallsPerHour()))
                .aiObserverMinConfidence(doubleValue(env.get("SMARTTRADE_AI_OBSERVER_MIN_CONFIDENCE"), base.getAiObserverMinConfidence()))
                .outcomeHorizonCandles(intValue(env.get("SMARTTRADE_OUTCOME_HORIZON_CANDLES"), base.getOutcomeHorizonCandles()))
                .expansionEdgeMicroRangeLookback(intValue(env.get("SMARTTRADE_EXPANSION_EDGE_MICRO_RANGE_LOOKBACK"), base.getExpansionEdgeMicroRangeLookback()))
                .expansionEdgeRangeMedianLookback(intValue(env.get("SMARTTRADE_EXPANSION_EDGE_RANGE_MEDIAN_LOOKBACK"), base.getExpansionEdgeRangeMedianLookback()))
                .expansionEdgeVwapLookback(intValue(env.get("SMARTTRADE_EXPANSION_EDGE_VWAP_LOOKBACK"), base.getExpansionEdgeVwapLookback()))
                .expansionEdgeAtrLookback(intValue(env.get("SMARTTRADE_EXPANSION_EDGE_ATR_LOOKBACK"), base.getExpansionEdgeAtrLookback()))
                .expansionEdgeLongMinVolumeRatio(doubleValue(env.get("SMARTTRADE_EXPANSION_EDGE_LONG_MIN_VOLUME_RATIO"), base.getExpansionEdgeLongMinVolumeRatio()))
                .expansionEdgeShortMinVolumeRatio(doubleValue(env.get("SMARTTRADE_EXPANSION_EDGE_SHORT_MIN_VOLUME_RATIO"), base.getExpansionEdgeShortMinVolumeRatio()))
                .expansionEdgeLongMinCostCoverageRatio(doubleValue(env.get("SMARTTRADE_EXPANSION_EDGE_LONG_MIN_COST_COVERAGE_RATIO"), base.getExpansionEdgeLongMinCostCoverageRatio()))
                .expansionEdgeShortMinCostCoverageRatio(doubleValue(env.get("SMARTTRADE_EXPANSION_EDGE_SHORT_MIN_COST_COVERAGE_RATIO"), base.getExpansionEdgeShortMinCostCoverageRatio()))
                .expansionEdgeMinRewardRisk(doubleValue(env.get("SMARTTRADE_EXPANSION_EDGE_MIN_REWARD_RISK"), base.getExpansionEdgeMinRewardRisk()))
                .minExpectedMoveCostMultiplier(doubleValue(env.get("SMARTTRADE_MIN_EXPECTED_MOVE_COST_MULTIPLIER"), base.getMinExpectedMoveCostMultiplier()))
                .minTrendClassification(stringValue(env.get("SMARTTRADE_MIN_TREND_CLASSIFICATION"), base.getMinTrendClassification()))
                .maxEntryWindowAge(intValue(env.get("SMARTTRADE_MAX_ENTRY_WINDOW_AGE"), base.getMaxEntryWindowAge()))
                .minVolumeRatio(doubleValue(env.get("SMARTTRADE_MIN_VOLUME_RATIO"), base.getMinVolumeRatio()))
                .minCostCoverageRatio(doubleValue(env.get("SMARTTRADE_MIN_COST_COVERAGE_RATIO"), base.getMinCostCoverageRatio()))
                .fallbackSpreadBps(doubleValue(env.get("SMARTTRADE_FALLBACK_SPREAD_BPS"), base.getFallbackSpreadBps()))
                .fallbackSlippageBps(doubleValue(env.get("SMARTTRADE_FALLBACK_SLIPPAGE_BPS"), base.getFallbackSlippageBps()))
                .estimatedTakerFeeBps(doubleValue(env.get("SMARTTRADE_ESTIMATED_TAKER_FEE_BPS"), base.getEstimatedTakerFeeBps()))
                .borrowCostLookaheadMinutes(longValue(env.get("SMARTTRADE_BORROW_COST_LOOKAHEAD_MINUTES"), base.getBorrowCostLookaheadMinutes()))
                .estimatedBorrowHourlyBps(doubleValue(env.get("SMARTTRADE_ESTIMATED_BORROW_HOURLY_BPS"), base.getEstimatedBorrowHourlyBps()))
                .partialCloseCostPenaltyMultiplier(doubleValue(env.get("SMARTTRADE_PARTIAL_CLOSE_COST_PENALTY_MULTIPLIER"), base.getPartialCloseCostPenaltyMultiplier()))
                .minReplayProfitFactorForLive(doubleValue(env.get("SMARTTRADE_MIN_REPLAY_PROFIT_FACTOR_FOR_LIVE"), base.getMinReplayProfitFactorForLive()))
                .minReplayExpectancyForLive(doubleValue(env.get("SMARTTRADE_MIN_REPLAY_EXPECTANCY_FOR_LIVE"), base.getMinReplayExpectancyForLive()))
                .maxReplayFeeRatioForLive(doubleValue(env.get("SMARTTRADE_MAX_REPLAY_FEE_RATIO_FOR_LIVE"), base.getMaxReplayFeeRatioForLive()))
                .maxReplayLateEntryRatioForLive(doubleValue(env.get("SMARTTRADE_MAX_REPLAY_LATE_ENTRY_RATIO_FOR_LIVE"), base.getMaxReplayLateEntryRatioForLive()))
                .maxReplayCompressionEntryRatioForLive(doubleValue(env.get("SMARTTRADE_MAX_REPLAY_COMPRESSION_ENTRY_RATIO_FOR_LIVE"), base.getMaxReplayCompressionEntryRatioForLive()))
                .minTradesForScenarioSelection(intValue(env.get("SMARTTRADE_MIN_TRADES_FOR_SCENARIO_SELECTION"), base.getMinTradesForScenarioSelection()))
                .candidateSelection(candidateSelection(env, base))
                .executionHistoryFilePath(stringValue(env.get("SMARTTRADE_EXECUTION_HISTORY_FILE"), base.getExecutionHistoryFilePath()))
                .tradeHistoryFilePath(stringValue(env.get("SMARTTRADE_TRADE_HISTORY_FILE"), base.getTradeHistoryFilePath()))
                .positionStateFilePath(stringValue(env.get("SMARTTRADE_POSITION_STATE_FILE"), base.getPositionStateFilePath()))
                .build()));
    }

    /**
     * Console setup used when no config file exists. Each prompt's bracketed default comes from
     * the environment layer, so pressing Enter keeps the environment or default value. Only a
     * subset of fields is asked for. Replay gating, anti-chop, scale-in, hard stop and take-profit
     * points, expansion-edge, cost-model and candidate-selection settings are carried over from
     * base unchanged.
     */
    public AgentConfig loadInteractive(Scanner scanner) {
        // The environment layer validates on its own. If the environment alone yields an invalid
        // configuration, this throws before the first prompt is printed.
        AgentConfig base = loadFromEnvironment();
        LOGGER.info("Loading agent configuration interactively");
        // Java evaluates the chained calls left to right, so questions appear in exactly the order
        // of these builder calls, and moving a call moves its question. An unparsable number
        // throws at its own prompt and ends setup. Range and cross-field rules, such as base risk
        // not exceeding max risk, are checked only after the last answer, when validate runs.
        AgentConfig config = validate(RuntimeStorageConfig.applyCanonicalPaths(AgentConfig.builder()

                .symbol(prompt(scanner, "Symbol", base.getSymbol()))
                .tradingMode(parseEnumPrompt(scanner, "Trading mode", TradingMode.class, base.getTradingMode()))
                .bybitCategory(prompt(scanner, "Bybit category", base.getBybitCategory()))
                .cycleDelayMillis(parseLongPrompt(scanner, "Cycle delay ms", base.getCycleDelayMillis()))
                .simulationMode(parseBooleanPrompt(scanner, "Simulation mode", base.isSimulationMode()))
                .liveRequiresReplay(base.isLiveRequiresReplay())
                .autoReplayBeforeLive(base.isAutoReplayBeforeLive())
                .autoReplayMaxTrades(base.getAutoReplayMaxTrades())
                .autoReplayScenario(base.getAutoReplayScenario())
                .maxReplayAgeHours(base.getMaxReplayAgeHours())
                .minReplayTrades(base.getMinReplayTrades())
                .minReplayExpectancy(base.getMinReplayExpectancy())
                .maxReplayDrawdownAllowed(base.getMaxReplayDrawdownAllowed())
                .maxPositionSize(parseDoublePrompt(scanner, "Max position size", base.getMaxPositionSize()))
                .riskThreshold(base.getRiskThreshold())
                .bybitBaseUrl(prompt(scanner, "Bybit base URL", base.getBybitBaseUrl()))
                .bybitInterval(prompt(scanner, "Bybit interval", base.getBybitInterval()))
                .bybitKlineLimit(parseIntPrompt(scanner, "Bybit kline limit", base.getBybitKlineLimit()))
                .sensorPollingIntervalMillis(base.getSensorPollingIntervalMillis())
                .bybitRetryCount(base.getBybitRetryCount())
                .openAiBaseUrl(base.getOpenAiBaseUrl())
                .openAiApiKey(prompt(scanner, "OpenAI API key", base.getOpenAiApiKey()))
                .openAiModel(prompt(scanner, "OpenAI model", base.getOpenAiModel()))
                .openAiEnabled(parseBooleanPrompt(scanner, "OpenAI enabled", base.isOpenAiEnabled()))
                .openAiTimeoutMillis(parseLongPrompt(scanner, "OpenAI timeout ms", base.getOpenAiTimeoutMillis()))
                .emaFastPeriod(base.getEmaFastPeriod())
                .emaSlowPeriod(base.getEmaSlowPeriod())
                .rsiPeriod(base.getRsiPeriod())
                .entryCalibration(base.entryCalibration())
                .avgVolumePeriod(base.getAvgVolumePeriod())
                .weakSignalEnabled(base.isWeakSignalEnabled())
                .strongVolumeMultiplier(base.getStrongVolumeMultiplier())
                .aiMinConfidence(base.getAiMinConfidence())
                .aiMinRiskReward(base.getAiMinRiskReward())
                .aiStructureLookback(base.getAiStructureLookback())
                .aiRelaxedPolicyEnabled(base.isAiRelaxedPolicyEnabled())
                .aiRelaxedPolicyAllowInLiveSpotMargin(base.isAiRelaxedPolicyAllowInLiveSpotMargin())
                .aiRelaxedPolicyAllowBuy(base.isAiRelaxedPolicyAllowBuy())
                .aiRelaxedPolicyAllowSell(base.isAiRelaxedPolicyAllowSell())
                .aiRelaxedPolicyNormalMinVolumeRatio(base.getAiRelaxedPolicyNormalMinVolumeRatio())
                .aiRelaxedPolicyAggressiveAllowMedium(base.isAiRelaxedPolicyAggressiveAllowMedium())
                .aiRelaxedPolicyBlockOnWeakTrend(base.isAiRelaxedPolicyBlockOnWeakTrend())
                .aiRelaxedPolicyBlockOnUnclearStructure(base.isAiRelaxedPolicyBlockOnUnclearStructure())
                .aiRelaxedPolicySellAllowInLiveSpotMargin(base.isAiRelaxedPolicySellAllowInLiveSpotMargin())
                .antiChopEnabled(base.isAntiChopEnabled())
                .antiChopMinEmaSpreadPct(base.getAntiChopMinEmaSpreadPct())
                .antiChopRsiLow(base.getAntiChopRsiLow())
                .antiChopRsiHigh(base.getAntiChopRsiHigh())
                .antiChopMinVolumeRatio(base.getAntiChopMinVolumeRatio())
                .antiChopRangeLookback(base.getAntiChopRangeLookback())
                .antiChopMaxRangePct(base.getAntiChopMaxRangePct())
                .antiChopBlockScore(base.getAntiChopBlockScore())
                .antiChopConfidencePenalty(base.getAntiChopConfidencePenalty())
                .positionScaleInEnabled(base.isPositionScaleInEnabled())
                .positionScaleInInitialPct(base.getPositionScaleInInitialPct())
                .positionScaleInAdd1Pct(base.getPositionScaleInAdd1Pct())
                .positionScaleInAdd2Pct(base.getPositionScaleInAdd2Pct())
                .positionScaleInAdd1AfterPoints(base.getPositionScaleInAdd1AfterPoints())
                .positionScaleInAdd2AfterPoints(base.getPositionScaleInAdd2AfterPoints())
                .positionScaleInRequireVolumeConfirmation(base.isPositionScaleInRequireVolumeConfirmation())
                .positionScaleInRequireEmaSpread(base.isPositionScaleInRequireEmaSpread())
                .positionScaleInMaxAdds(base.getPositionScaleInMaxAdds())
                .strategyBuyScaleInEnabled(base.isStrategyBuyScaleInEnabled())
                .strategySellScaleInEnabled(base.isStrategySellScaleInEnabled())
                .strategySellMinVolumeRatio(base.getStrategySellMinVolumeRatio())
                .strategySellMinEmaSpreadPct(base.getStrategySellMinEmaSpreadPct())
                .strategySellRequireStrongSignal(base.isStrategySellRequireStrongSignal())
                .initialBalance(base.getInitialBalance())
                .baseRiskPerTrade(parseDoublePrompt(scanner, "Base risk per trade", base.getBaseRiskPerTrade()))
                .maxRiskPerTrade(parseDoublePrompt(scanner, "Max risk per trade", base.getMaxRiskPerTrade()))
                .weeklyProfitTargetPct(base.getWeeklyProfitTargetPct())
                .weeklyLossLimitPct(base.getWeeklyLossLimitPct())
                .minStopDistancePct(base.getMinStopDistancePct())
                .maxStopDistancePct(base.getMaxStopDistancePct())
                .bybitApiKey(prompt(scanner, "Bybit API key", base.getBybitApiKey()))
                .bybitApiSecret(prompt(scanner, "Bybit API secret", base.getBybitApiSecret()))
                .bybitRecvWindow(base.getBybitRecvWindow())
                .enforceExchangeConstraints(parseBooleanPrompt(scanner, "Enforce exchange constraints", base.isEnforceExchangeConstraints()))
                .exchangeMetadataRefreshMillis(parseLongPrompt(scanner, "Exchange metadata refresh ms", base.getExchangeMetadataRefreshMillis()))
                .refreshExchangeRulesOnStartup(parseBooleanPrompt(scanner, "Refresh exchange rules on startup", base.isRefreshExchangeRulesOnStartup()))
                .exchangeRulesRefreshIntervalMillis(parseLongPrompt(scanner, "Exchange rules refresh interval ms", base.getExchangeRulesRefreshIntervalMillis()))
                .executionSimulationMode(parseBooleanPrompt(scanner, "Execution simulation mode", base.isExecutionSimulationMode()))
                .executionRetryCount(base.getExecutionRetryCount())
                .minAvailableBalancePct(parseDoublePrompt(scanner, "Min available balance pct", base.getMinAvailableBalancePct()))
                .executionMode(parseEnumPrompt(scanner, "Execution mode", ExecutionMode.class, base.getExecutionMode()))
                .leverageEnabled(parseBooleanPrompt(scanner, "Leverage enabled", base.isLeverageEnabled()))
                .defaultLeverage(parseIntPrompt(scanner, "Default leverage", base.getDefaultLeverage()))
                .marginEnabled(parseBooleanPrompt(scanner, "Margin enabled", base.isMarginEnabled()))
                .marginLevel(parseDoublePrompt(scanner, "Margin level", base.getMarginLevel()))
                .maxConfiguredLeverage(parseIntPrompt(scanner, "Max configured leverage", base.getMaxConfiguredLeverage()))
                .maxSpotExposurePct(parseDoublePrompt(scanner, "Max spot exposure pct", base.getMaxSpotExposurePct()))
                .maxConcurrentSpotOrders(parseIntPrompt(scanner, "Max concurrent spot orders", base.getMaxConcurrentSpotOrders()))
                .allowStackingEntries(parseBooleanPrompt(scanner, "Allow stacking entries", base.isAllowStackingEntries()))
                .minQuoteReservePct(parseDoublePrompt(scanner, "Min quote reserve pct", base.getMinQuoteReservePct()))
                .spotMarginMarketBuyQuoteSafetyPct(parseDoublePrompt(scanner, "Spot margin market buy quote safety pct", base.getSpotMarginMarketBuyQuoteSafetyPct()))
                .spotMarginMinQuoteReserve(parseDoublePrompt(scanner, "Spot margin min quote reserve", base.getSpotMarginMinQuoteReserve()))
                .spotMarginShortBaseBorrowSafetyPct(parseDoublePrompt(scanner, "Spot margin short base borrow safety pct", base.getSpotMarginShortBaseBorrowSafetyPct()))
                .spotMarginShortMinBaseReserve(parseDoublePrompt(scanner, "Spot margin short min base reserve", base.getSpotMarginShortMinBaseReserve()))
                .closeShortCoverBufferPct(parseDoublePrompt(scanner, "Close short cover buffer pct", base.getCloseShortCoverBufferPct()))
                .minBalanceReservePct(parseDoublePrompt(scanner, "Min balance reserve pct", base.getMinBalanceReservePct()))
                .aggressiveMinBalanceReservePct(parseDoublePrompt(scanner, "Aggressive min balance reserve pct", base.getAggressiveMinBalanceReservePct()))
                .autoAdjustQuantity(parseBooleanPrompt(scanner, "Auto adjust quantity", base.isAutoAdjustQuantity()))
                .autoAdjustPrice(parseBooleanPrompt(scanner, "Auto adjust price", base.isAutoAdjustPrice()))
                .allowMinQtyBumpInAggressiveMode(parseBooleanPrompt(scanner, "Allow min qty bump in aggressive mode", base.isAllowMinQtyBumpInAggressiveMode()))
                .minNotionalEnforced(parseBooleanPrompt(scanner, "Enforce min notional", base.isMinNotionalEnforced()))
                .autoRecoveryEnabled(parseBooleanPrompt(scanner, "Auto recovery enabled", base.isAutoRecoveryEnabled()))
                .recoveryCheckIntervalMillis(parseLongPrompt(scanner, "Recovery check interval ms", base.getRecoveryCheckIntervalMillis()))
                .strategyProfile(base.getStrategyProfile())
                .strategyProfileGateEnabled(base.isStrategyProfileGateEnabled())
                .timeframeProfiles(base.getTimeframeProfiles())
                .maxScalingEntries(parseIntPrompt(scanner, "Max scaling entries", base.getMaxScalingEntries()))
                .maxAggregateRiskPct(parseDoublePrompt(scanner, "Max aggregate risk pct", base.getMaxAggregateRiskPct()))
                .maxConsecutiveExecutionFailures(parseIntPrompt(scanner, "Max consecutive execution failures", base.getMaxConsecutiveExecutionFailures()))
                .maxConsecutiveSyncFailures(parseIntPrompt(scanner, "Max consecutive sync failures", base.getMaxConsecutiveSyncFailures()))
                .aggressiveHardStopPoints(base.getAggressiveHardStopPoints())
                .aggressiveHardTakeProfitPoints(base.getAggressiveHardTakeProfitPoints())
                .normalHardStopPoints(base.getNormalHardStopPoints())
                .normalHardTakeProfitPoints(base.getNormalHardTakeProfitPoints())
                .safeHardStopPoints(base.getSafeHardStopPoints())
                .safeHardTakeProfitPoints(base.getSafeHardTakeProfitPoints())
                .emergencyBorrowEnabled(base.isEmergencyBorrowEnabled())
                .maxAggressivePartialCloses(base.getMaxAggressivePartialCloses())
                .maxNormalPartialCloses(base.getMaxNormalPartialCloses())
                .maxSafePartialCloses(base.getMaxSafePartialCloses())
                .minRiskRewardAfterStopTakeUpdate(base.getMinRiskRewardAfterStopTakeUpdate())
                .structuralGateEnabled(base.isStructuralGateEnabled())
                .structuralGateLiveEnabled(base.isStructuralGateLiveEnabled())
                .feeAwareFilterEnabled(base.isFeeAwareFilterEnabled())
                .feeAwareFilterMode(base.getFeeAwareFilterMode())
                .adaptiveProtectionEnabled(base.isAdaptiveProtectionEnabled())
                .expansionEdgeEnabled(base.isExpansionEdgeEnabled())
                .expansionEdgeLiveEnabled(base.isExpansionEdgeLiveEnabled())
                .expansionEdgeShortEnabled(base.isExpansionEdgeShortEnabled())
                .expansionEdgeShortLiveEnabled(base.isExpansionEdgeShortLiveEnabled())
                .aiMarketDossierObserverEnabled(base.isAiMarketDossierObserverEnabled())
                .aiObserverBeforeTechnicalRejectEnabled(base.isAiObserverBeforeTechnicalRejectEnabled())
                .aiObserverLiveEnabled(base.isAiObserverLiveEnabled())
                .aiObserverOnlyWhenNearSetup(base.isAiObserverOnlyWhenNearSetup())
                .aiObserverAllowOverrideTechnicalNone(base.isAiObserverAllowOverrideTechnicalNone())
                .aiObserverAllowOverrideTechnicalNoneInSimulation(base.isAiObserverAllowOverrideTechnicalNoneInSimulation())
                .aiObserverMinCycleGap(base.getAiObserverMinCycleGap())
                .aiObserverMaxCallsPerHour(base.getAiObserverMaxCallsPerHour())
                .aiObserverMinConfidence(base.getAiObserverMinConfidence())
                .outcomeHorizonCandles(base.getOutcomeHorizonCandles())
                .expansionEdgeMicroRangeLookback(base.getExpansionEdgeMicroRangeLookback())
                .expansionEdgeRangeMedianLookback(base.getExpansionEdgeRangeMedianLookback())
                .expansionEdgeVwapLookback(base.getExpansionEdgeVwapLookback())
                .expansionEdgeAtrLookback(base.getExpansionEdgeAtrLookback())
                .expansionEdgeLongMinVolumeRatio(base.getExpansionEdgeLongMinVolumeRatio())
                .expansionEdgeShortMinVolumeRatio(base.getExpansionEdgeShortMinVolumeRatio())
                .expansionEdgeLongMinCostCoverageRatio(base.getExpansionEdgeLongMinCostCoverageRatio())
                .expansionEdgeShortMinCostCoverageRatio(base.getExpansionEdgeShortMinCostCoverageRatio())
                .expansionEdgeMinRewardRisk(base.getExpansionEdgeMinRewardRisk())
                .minExpectedMoveCostMultiplier(base.getMinExpectedMoveCostMultiplier())
                .minTrendClassification(base.getMinTrendClassification())
                .maxEntryWindowAge(base.getMaxEntryWindowAge())
                .minVolumeRatio(base.getMinVolumeRatio())
                .minCostCoverageRatio(base.getMinCostCoverageRatio())
                .fallbackSpreadBps(base.getFallbackSpreadBps())
                .fallbackSlippageBps(base.getFallbackSlippageBps())
                .estimatedTakerFeeBps(base.getEstimatedTakerFeeBps())
                .borrowCostLookaheadMinutes(base.getBorrowCostLookaheadMinutes())
                .estimatedBorrowHourlyBps(base.getEstimatedBorrowHourlyBps())
                .partialCloseCostPenaltyMultiplier(base.getPartialCloseCostPenaltyMultiplier())
                .minReplayProfitFactorForLive(base.getMinReplayProfitFactorForLive())
                .minReplayExpectancyForLive(base.getMinReplayExpectancyForLive())
                .maxReplayFeeRatioForLive(base.getMaxReplayFeeRatioForLive())
                .maxReplayLateEntryRatioForLive(base.getMaxReplayLateEntryRatioForLive())
                .maxReplayCompressionEntryRatioForLive(base.getMaxReplayCompressionEntryRatioForLive())
                .minTradesForScenarioSelection(base.getMinTradesForScenarioSelection())
                .candidateSelection(base.candidateSelection())
                .executionHistoryFilePath(prompt(scanner, "Execution history file", base.getExecutionHistoryFilePath()))
                .tradeHistoryFilePath(prompt(scanner, "Trade history file", base.getTradeHistoryFilePath()))
                .positionStateFilePath(prompt(scanner, "Position state file", base.getPositionStateFilePath()))
                .build()));
        // The file is written only after validate returned, so a rejected answer set never reaches
        // disk. The written copy has credentials blanked, so keys typed here serve this run but
        // are not kept in the file.
        saveToFile(config);
        // The returned object still carries the credentials that were entered or inherited from
        // the environment. Only the saved file is sanitized.
        return config;
    }

    /**
     * Startup entry point. If a file exists at the resolved path it is loaded; otherwise the
     * interactive flow runs, and because that flow also writes the file, the next start takes the
     * file branch.
     */
    public AgentConfig loadOrCreate(Scanner scanner) {
        // Directory initialization comes before any read or write of the config file.
        DataDirectoryManager.defaults().initialize();
        Path configPath = resolveConfigPath();
        // Only existence is tested. An existing file that is empty or malformed is not treated as
        // missing; it goes to the failure branch rather than back to the prompts.
        if (Files.exists(configPath)) {
            LOGGER.info("Loading agent configuration from file path={}", configPath);
            try {
                // loadFromFile also builds the environment layer, so file values win and the
                // environment fills only the fields the file omits.
                return loadFromFile(configPath);
            } catch (RuntimeException exception) {
                // Any RuntimeException lands here. That includes IllegalArgumentException from the
                // empty or non-object checks and from validate, the IllegalStateException that
                // wraps I/O or JSON syntax errors, and conversion errors from the timeframe
                // profile map.
                LOGGER.error("Failed to load config file path={} reason={}. Startup blocked until configuration is corrected.", configPath, exception.getMessage());
                // A timestamped copy of the bad content is taken before rethrowing. The original
                // file stays in place, so the next start fails again until it is edited or
                // removed.
                backupInvalidConfig(configPath);
                // The same exception is rethrown so startup stops. A broken file never falls back
                // to defaults or to the prompts.
                throw exception;
            }
        }
        // This branch needs a usable console. If standard input is already closed, the first
        // prompt's nextLine throws NoSuchElementException.
        LOGGER.info("Configuration file not found, collecting interactively path={}", configPath);
        // The result is both returned and saved to the same path this method just checked.
        return loadInteractive(scanner);
    }

    /**
     * Checks required fields, ranges and cross-field rules. It throws IllegalArgumentException at
     * the first violation, so later rules are not evaluated once one fails, and returns the same
     * instance on success. Fields with no rule here, such as maxPositionSize, the hard stop points
     * or the partial-close counts, accept any value, including negatives.
     */
    public AgentConfig validate(AgentConfig config) {
        // isBlank also rejects whitespace-only symbols. The String helpers already turn blank
        // input into the fallback, so this fires mainly when the fallback itself is blank.
        if (config.getSymbol() == null || config.getSymbol().isBlank()) {
            throw new IllegalArgumentException("Symbol is required");
        }
        if (config.getTradingMode() == null) {
            throw new IllegalArgumentException("Trading mode is required");
        }
        // The category must be present here because the alignment check below trims and
        // lower-cases it without a null guard.
        if (config.getBybitCategory() == null || config.getBybitCategory().isBlank()) {
            throw new IllegalArgumentException("Bybit category is required");
        }
        // Runs after the null and blank checks above, since it dereferences both the category and
        // the trading mode.
        validateTradingModeCategoryAlignment(config);
        // Only a lower bound: 99 is rejected, 100 passes, and arbitrarily large delays are
        // accepted.
        if (config.getCycleDelayMillis() < 100) {
            throw new IllegalArgumentException("Cycle delay must be at least 100 ms");
        }
        // Zero hours is rejected; 1 is the smallest accepted age.
        if (config.getMaxReplayAgeHours() < 1) {
            throw new IllegalArgumentException("Max replay age hours must be at least 1");
        }
        // Zero is accepted and disables the minimum; any negative count is rejected.
        if (config.getMinReplayTrades() < 0) {
            throw new IllegalArgumentException("Min replay trades cannot be negative");
        }
        // At least one trade is required, so 0 fails here even though minReplayTrades may be 0.
        if (config.getAutoReplayMaxTrades() < 1) {
            throw new IllegalArgumentException("Auto replay max trades must be at least 1");
        }
        // The scenario is kept as free text, so only emptiness is checked, not whether the name is
        // known.
        if (config.getAutoReplayScenario() == null || config.getAutoReplayScenario().isBlank()) {
            throw new IllegalArgumentException("Auto replay scenario is required");
        }
        // Zero drawdown is allowed; only negative values are rejected.
        if (config.getMaxReplayDrawdownAllowed() < 0) {
            throw new IllegalArgumentException("Max replay drawdown allowed cannot be negative");
        }
        // Both risk values must be strictly positive. Equal values pass: 0.01 and 0.01 is fine,
        // while base 0.02 with max 0.01 fails the next check.
        if (config.getBaseRiskPerTrade() <= 0 || config.getMaxRiskPerTrade() <= 0) {
            throw new IllegalArgumentException("Risk percentages must be positive");
        }
        if (config.getBaseRiskPerTrade() > config.getMaxRiskPerTrade()) {
            throw new IllegalArgumentException("Base risk per trade cannot exceed max risk per trade");
        }
        // The three storage paths are checked after applyCanonicalPaths has run in every loader,
        // so these tests see the final values rather than raw input.
        if (config.getExecutionHistoryFilePath() == null || config.getExecutionHistoryFilePath().isBlank()) {
            throw new IllegalArgumentException("Execution history file path is required");
        }
        if (config.getTradeHistoryFilePath() == null || config.getTradeHistoryFilePath().isBlank()) {
            throw new IllegalArgumentException("Trade history file path is required");
        }
        if (config.getPositionStateFilePath() == null || config.getPositionStateFilePath().isBlank()) {
            throw new IllegalArgumentException("Position state file path is required");
        }
        // A timeout of 999 ms is rejected and 1000 ms passes. The check applies even when OpenAI
        // use is switched off.
        if (config.getOpenAiTimeoutMillis() < 1000) {
            throw new IllegalArgumentException("OpenAI timeout must be at least 1000 ms");
        }
        // The RSI fast and slow periods from the entry calibration are included, so a zero
        // calibration period fails here with the same message as a zero EMA period.
        if (config.getEmaFastPeriod() < 1
                || config.getEmaSlowPeriod() < 1
                || config.getRsiPeriod() < 1
                || config.getRsiFastPeriod() < 1
                || config.getRsiSlowPeriod() < 1) {
            throw new IllegalArgumentException("EMA and RSI periods must be positive");
        }
        // The fast period must be strictly lower. Equal periods such as 21 and 21 are rejected, as
        // is a swapped pair such as 50 and 20.
        if (config.getEmaFastPeriod() >= config.getEmaSlowPeriod()) {
            throw new IllegalArgumentException("EMA fast period must be lower than EMA slow period");
        }
        // Both RSI bands use the same bounds check, and the side name appears in the error
        // message.
        validateRsiBand("long", config.getLongRsiMin(), config.getLongRsiMax());
        validateRsiBand("short", config.getShortRsiMin(), config.getShortRsiMax());
        // This is a fraction in [0, 1): 0 is allowed and 1.0 is rejected. Five percent must be
        // written 0.05; writing 5 fails.
        if (config.getMinAvailableBalancePct() < 0 || config.getMinAvailableBalancePct() >= 1) {
            throw new IllegalArgumentException("Min available balance pct must be between 0 and 1");
        }
        // The range is (0, 1], the reverse of the reserve checks: 1.0, meaning full exposure,
        // passes, and 0 fails.
        if (config.getMaxSpotExposurePct() <= 0 || config.getMaxSpotExposurePct() > 1) {
            throw new IllegalArgumentException("Max spot exposure pct must be greater than 0 and at most 1");
        }
        // Same half-open [0, 1) range as the available-balance rule, so a quote reserve of 1.0 is
        // rejected.
        if (config.getMinQuoteReservePct() < 0 || config.getMinQuoteReservePct() >= 1) {
            throw new IllegalArgumentException("Min quote reserve pct must be between 0 and 1");
        }
        // At least one concurrent spot order is required; 0 would block every entry and is
        // rejected.
        if (config.getMaxConcurrentSpotOrders() < 1) {
            throw new IllegalArgumentException("Max concurrent spot orders must be at least 1");
        }
        // Normal reserve fraction in [0, 1), checked before the aggressive one so the comparison
        // below only sees in-range values.
        if (config.getMinBalanceReservePct() < 0 || config.getMinBalanceReservePct() >= 1) {
            throw new IllegalArgumentException("Min balance reserve pct must be between 0 and 1");
        }
        if (config.getAggressiveMinBalanceReservePct() < 0 || config.getAggressiveMinBalanceReservePct() >= 1) {
            throw new IllegalArgumentException("Aggressive min balance reserve pct must be between 0 and 1");
        }
        // The aggressive reserve may not exceed the normal one. With normal 0.10, an aggressive
        // value of 0.05 passes and 0.15 fails.
        if (config.getAggressiveMinBalanceReservePct() > config.getMinBalanceReservePct()) {
            throw new IllegalArgumentException("Aggressive reserve pct cannot exceed normal reserve pct");
        }
        // Both leverage values must be at least 1 regardless of leverageEnabled, so 0 fails even
        // when leverage is off.
        if (config.getDefaultLeverage() < 1 || config.getMaxConfiguredLeverage() < 1) {
            throw new IllegalArgumentException("Configured leverage values must be at least 1");
        }
        // Default leverage 3 with max 5 passes, 5 with 5 passes, and 10 with max 5 fails.
        if (config.getDefaultLeverage() > config.getMaxConfiguredLeverage()) {
            throw new IllegalArgumentException("Default leverage cannot exceed max configured leverage");
        }
        // Failure thresholds of 0 are rejected, so each counter allows at least one failure before
        // it trips.
        if (config.getMaxConsecutiveExecutionFailures() < 1 || config.getMaxConsecutiveSyncFailures() < 1) {
            throw new IllegalArgumentException("Circuit breaker thresholds must be at least 1");
        }
        // Strictly positive, so 0 is rejected as well as negatives.
        if (config.getMinRiskRewardAfterStopTakeUpdate() <= 0) {
            throw new IllegalArgumentException("Min risk/reward after stop/take update must be positive");
        }
        // Both multipliers must be strictly positive; a value of 0 for either one fails.
        if (config.getMinExpectedMoveCostMultiplier() <= 0 || config.getMinCostCoverageRatio() <= 0) {
            throw new IllegalArgumentException("Cost coverage multipliers must be positive");
        }
        // Zero is accepted; only negative ages are rejected.
        if (config.getMaxEntryWindowAge() < 0) {
            throw new IllegalArgumentException("Max entry window age cannot be negative");
        }
        if (config.getMinVolumeRatio() < 0) {
            throw new IllegalArgumentException("Min volume ratio cannot be negative");
        }
        // All four cost estimates may be 0 but not negative. The same rule applies to the
        // lookahead minutes and the penalty multiplier just below.
        if (config.getFallbackSpreadBps() < 0
                || config.getFallbackSlippageBps() < 0
                || config.getEstimatedTakerFeeBps() < 0
                || config.getEstimatedBorrowHourlyBps() < 0) {
            throw new IllegalArgumentException("Estimated cost bps values cannot be negative");
        }
        if (config.getBorrowCostLookaheadMinutes() < 0) {
            throw new IllegalArgumentException("Borrow cost lookahead minutes cannot be negative");
        }
        if (config.getPartialCloseCostPenaltyMultiplier() < 0) {
            throw new IllegalArgumentException("Partial close cost penalty multiplier cannot be negative");
        }
        // The loaders fall back to base for enums, so null reaches this check only when the
        // fallback itself is null.
        if (config.getStrategyProfile() == null) {
            throw new IllegalArgumentException("Strategy profile is required");
        }
        if (config.getFeeAwareFilterMode() == null) {
            throw new IllegalArgumentException("Fee aware filter mode is required");
        }
        // Minimums are 2 for the micro range, VWAP and ATR lookbacks, and 3 for the range median.
        // For example, a median lookback of 2 fails while all the others at 2 pass.
        if (config.getExpansionEdgeMicroRangeLookback() < 2
                || config.getExpansionEdgeRangeMedianLookback() < 3
                || config.getExpansionEdgeVwapLookback() < 2
                || config.getExpansionEdgeAtrLookback() < 2) {
            throw new IllegalArgumentException("Expansion edge lookbacks must be large enough for closed-candle validation");
        }
        // The four ratio thresholds may be 0, which switches the respective floor off, but the
        // reward/risk minimum must be strictly above 0.
        if (config.getExpansionEdgeLongMinVolumeRatio() < 0
                || config.getExpansionEdgeShortMinVolumeRatio() < 0
                || config.getExpansionEdgeLongMinCostCoverageRatio() < 0
                || config.getExpansionEdgeShortMinCostCoverageRatio() < 0
                || config.getExpansionEdgeMinRewardRisk() <= 0) {
            throw new IllegalArgumentException("Expansion edge thresholds must be non-negative and reward/risk must be positive");
        }
        // At least one trade is needed before a scenario can be selected; 0 is rejected.
        if (config.getMinTradesForScenarioSelection() < 1) {
            throw new IllegalArgumentException("Min trades for scenario selection must be at least 1");
        }
        // Same 1000 ms floor as the OpenAI timeout, checked even when auto recovery is off.
        if (config.getRecoveryCheckIntervalMillis() < 1000) {
            throw new IllegalArgumentException("Recovery check interval must be at least 1000 ms");
        }
        // A null or empty map is rejected. The file loader replaces the whole map when the file
        // supplies one, so an empty JSON object {} reaches this check and fails.
        if (config.getTimeframeProfiles() == null || config.getTimeframeProfiles().isEmpty()) {
            throw new IllegalArgumentException("At least one timeframe profile is required");
        }
        // Every entry is checked, and the error names the offending key. compareTo is used instead
        // of equals so that a zero with any scale, such as 0.00, still counts as zero and is
        // rejected.
        for (Map.Entry<String, TimeframeProfile> entry : config.getTimeframeProfiles().entrySet()) {
            TimeframeProfile profile = entry.getValue();
            if (profile == null
                    || profile.getTakeProfitPoints() == null
                    || profile.getStopLossPoints() == null
                    || profile.getTakeProfitPoints().compareTo(BigDecimal.ZERO) <= 0
                    || profile.getStopLossPoints().compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Invalid timeframe profile: " + entry.getKey());
            }
        }
        // At least one entry is required, so 0 is rejected even with stacking disabled.
        if (config.getMaxScalingEntries() < 1) {
            throw new IllegalArgumentException("Max scaling entries must be at least 1");
        }
        // Fraction in (0, 1]: 1.0 passes, while 0 and anything above 1, such as 2, fail.
        if (config.getMaxAggregateRiskPct() <= 0 || config.getMaxAggregateRiskPct() > 1) {
            throw new IllegalArgumentException("Max aggregate risk pct must be greater than 0 and at most 1");
        }
        // The same instance is returned, so callers can wrap a build and its validation in one
        // expression.
        return config;
    }

    /**
     * The band must satisfy min ≥ 0, max ≤ 100 and min < max. For example, 45..70 passes, 70..30
     * and 50..50 fail on ordering, and 40..101 fails on the upper bound. The name only labels the
     * message.
     */
    private void validateRsiBand(String name, double min, double max) {
        // Endpoints 0 and 100 themselves are allowed; only values outside them fail.
        if (min < 0 || max > 100 || min >= max) {
            throw new IllegalArgumentException("Invalid " + name + " RSI band: min=" + min + " max=" + max);
        }
    }

    /**
     * Environment variant of the calibration block. Each fallback reads the flattened getter on
     * base, such as base.getRsiFastPeriod(), rather than the nested object, and malformed numbers
     * throw like the other environment values.
     */
    private EntryCalibrationConfig entryCalibration(Map<String, String> env, AgentConfig base) {
        // All six calibration fields are rebuilt here, so any calibration field not listed is not
        // copied from base.
        return EntryCalibrationConfig.builder()
                .rsiFastPeriod(intValue(env.get("SMARTTRADE_RSI_FAST_PERIOD"), base.getRsiFastPeriod()))
                .rsiSlowPeriod(intValue(env.get("SMARTTRADE_RSI_SLOW_PERIOD"), base.getRsiSlowPeriod()))
                .longRsiMin(doubleValue(env.get("SMARTTRADE_LONG_RSI_MIN"), base.getLongRsiMin()))
                .longRsiMax(doubleValue(env.get("SMARTTRADE_LONG_RSI_MAX"), base.getLongRsiMax()))
                .shortRsiMin(doubleValue(env.get("SMARTTRADE_SHORT_RSI_MIN"), base.getShortRsiMin()))
                .shortRsiMax(doubleValue(env.get("SMARTTRADE_SHORT_RSI_MAX"), base.getShortRsiMax()))
                .build();
    }

    /**
     * JSON variant of the calibration block. Each field is looked up in an "entryCalibration"
     * object first, then in a top-level field of the same name, then in base. Given
     * {"rsiFastPeriod":7,"entryCalibration":{"rsiFastPeriod":9}} the result is 9; without the
     * nested key it is 7; with neither it is the base value.
     */
    private EntryCalibrationConfig entryCalibration(JsonNode root, AgentConfig base) {
        // path never returns null. A missing section gives a missing node whose has() is false for
        // every field, so lookups fall through to the flat fields.
        JsonNode calibration = root.path("entryCalibration");
        return EntryCalibrationConfig.builder()
                .rsiFastPeriod(nestedIntValue(root, calibration, "rsiFastPeriod", base.getRsiFastPeriod()))
                .rsiSlowPeriod(nestedIntValue(root, calibration, "rsiSlowPeriod", base.getRsiSlowPeriod()))
                .longRsiMin(nestedDoubleValue(root, calibration, "longRsiMin", base.getLongRsiMin()))
                .longRsiMax(nestedDoubleValue(root, calibration, "longRsiMax", base.getLongRsiMax()))
                .shortRsiMin(nestedDoubleValue(root, calibration, "shortRsiMin", base.getShortRsiMin()))
                .shortRsiMax(nestedDoubleValue(root, calibration, "shortRsiMax", base.getShortRsiMax()))
                .build();
    }

    /**
     * Environment variant for candidate selection. Unlike calibration, the fallbacks come from
     * base's nested selection object rather than flattened getters.
     */
    private CandidateSelectionConfig candidateSelection(Map<String, String> env, AgentConfig base) {
        // Every fallback below dereferences current, so base must carry a non-null selection
        // config.
        CandidateSelectionConfig current = base.candidateSelection();
        // Booleans here use the lenient String parser, so "yes" for
        // SMARTTRADE_CANDIDATE_SELECTION_ENABLED reads as false rather than failing.
        return CandidateSelectionConfig.builder()
                .enabled(booleanValue(env.get("SMARTTRADE_CANDIDATE_SELECTION_ENABLED"), current.isEnabled()))
                .simulationOnly(booleanValue(env.get("SMARTTRADE_CANDIDATE_SELECTION_SIMULATION_ONLY"), current.isSimulationOnly()))
                .lookbackCandles(intValue(env.get("SMARTTRADE_CANDIDATE_LOOKBACK_CANDLES"), current.getLookbackCandles()))
                .minQualityScore(intValue(env.get("SMARTTRADE_MIN_CANDIDATE_QUALITY_SCORE"), current.getMinQualityScore()))
                .preferBuyOverSellInSpotMargin(booleanValue(env.get("SMARTTRADE_PREFER_BUY_OVER_SELL_IN_SPOT_MARGIN"), current.isPreferBuyOverSellInSpotMargin()))
                .requireCostCoverageForPromotion(booleanValue(env.get("SMARTTRADE_REQUIRE_COST_COVERAGE_FOR_PROMOTION"), current.isRequireCostCoverageForPromotion()))
                .blockUnknownRegimeCandidates(booleanValue(env.get("SMARTTRADE_BLOCK_UNKNOWN_REGIME_CANDIDATES"), current.isBlockUnknownRegimeCandidates()))
                .blockExhaustionCandidates(booleanValue(env.get("SMARTTRADE_BLOCK_EXHAUSTION_CANDIDATES"), current.isBlockExhaustionCandidates()))
                .allowOnlyBestCandidatePerCycle(booleanValue(env.get("SMARTTRADE_ALLOW_ONLY_BEST_CANDIDATE_PER_CYCLE"), current.isAllowOnlyBestCandidatePerCycle()))
                .build();
    }

    /**
     * JSON variant for candidate selection. The first two fields use different names at the two
     * levels: flat "candidateSelectionEnabled" versus nested "enabled", and flat
     * "candidateSelectionSimulationOnly" versus nested "simulationOnly". The int fields and the
     * remaining booleans use one name at both levels. Given
     * {"candidateSelectionEnabled":false,"candidateSelection":{"enabled":true}} the result is
     * enabled.
     */
    private CandidateSelectionConfig candidateSelection(JsonNode root, AgentConfig base) {
        // A missing section again yields a missing node, so only the flat names and then current
        // apply.
        JsonNode selection = root.path("candidateSelection");
        CandidateSelectionConfig current = base.candidateSelection();
        return CandidateSelectionConfig.builder()
                .enabled(nestedBooleanValue(root, selection, "candidateSelectionEnabled", "enabled", current.isEnabled()))
                .simulationOnly(nestedBooleanValue(root, selection, "candidateSelectionSimulationOnly", "simulationOnly", current.isSimulationOnly()))
                .lookbackCandles(nestedIntValue(root, selection, "candidateLookbackCandles", current.getLookbackCandles()))
                .minQualityScore(nestedIntValue(root, selection, "minCandidateQualityScore", current.getMinQualityScore()))
                .preferBuyOverSellInSpotMargin(nestedBooleanValue(root, selection, "preferBuyOverSellInSpotMargin", "preferBuyOverSellInSpotMargin", current.isPreferBuyOverSellInSpotMargin()))
                .requireCostCoverageForPromotion(nestedBooleanValue(root, selection, "requireCostCoverageForPromotion", "requireCostCoverageForPromotion", current.isRequireCostCoverageForPromotion()))
                .blockUnknownRegimeCandidates(nestedBooleanValue(root, selection, "blockUnknownRegimeCandidates", "blockUnknownRegimeCandidates", current.isBlockUnknownRegimeCandidates()))
                .blockExhaustionCandidates(nestedBooleanValue(root, selection, "blockExhaustionCandidates", "blockExhaustionCandidates", current.isBlockExhaustionCandidates()))
                .allowOnlyBestCandidatePerCycle(nestedBooleanValue(root, selection, "allowOnlyBestCandidatePerCycle", "allowOnlyBestCandidatePerCycle", current.isAllowOnlyBestCandidatePerCycle()))
                .build();
    }

    // The nested section wins; otherwise the flat top-level field is used.
    private boolean nestedBooleanValue(JsonNode root, JsonNode nested, String rootField, String nestedField, boolean fallback) {
        // has() is true even when the nested value is JSON null. In that case the nested lookup
        // returns the fallback and the flat field is not consulted.
        if (nested != null && nested.has(nestedField)) {
            return booleanValue(nested, nestedField, fallback);
        }
        // Reached when the nested object lacks the field; if the flat field is also absent, the
        // fallback is returned.
        return booleanValue(root, rootField, fallback);
    }

    /**
     * Int variant. Unlike the boolean one, it uses one field name at both levels, so a nested key
     * cannot be spelled differently from the flat key.
     */
    private int nestedIntValue(JsonNode root, JsonNode nested, String field, int fallback) {
        // The nested value wins whenever the key is present. A non-numeric nested value yields the
        // fallback rather than the flat field.
        if (nested != null && nested.has(field)) {
            return intValue(nested, field, fallback);
        }
        return intValue(root, field, fallback);
    }

    /**
     * Double variant with the same precedence rules as the int lookup: nested key first, then the
     * flat field of the same name, then the fallback.
     */
    private double nestedDoubleValue(JsonNode root, JsonNode nested, String field, double fallback) {
        if (nested != null && nested.has(field)) {
            return doubleValue(nested, field, fallback);
        }
        return doubleValue(root, field, fallback);
    }

    /**
     * A derivatives trading mode requires category "linear" and any other mode requires "spot".
     * The category is trimmed and lower-cased first, so " Linear " passes for a derivatives mode,
     * while "inverse" fails for every mode.
     */
    private void validateTradingModeCategoryAlignment(AgentConfig config) {
        // Locale.ROOT keeps lower-casing independent of the machine's default locale.
        String category = config.getBybitCategory().trim().toLowerCase(Locale.ROOT);
        String expected = config.getTradingMode().isDerivatives() ? "linear" : "spot";
        if (!expected.equals(category)) {
            throw new IllegalArgumentException(
                    "Bybit category must align with trading mode: tradingMode=" + config.getTradingMode()
                            + " requires bybitCategory=" + expected + " but was " + config.getBybitCategory()
            );
        }
    }

    /**
     * Returns the loader's own copy, not the mapper given to the constructor. Reconfiguring the
     * returned mapper also changes how this loader later reads and writes files.
     */
    public ObjectMapper objectMapper() {
        return objectMapper;
    }

    /**
     * Loads the file as the top layer over environment and defaults: any field the file omits or
     * sets to null keeps the environment or default value. Scalar values that Jackson cannot
     * coerce also fall back silently, so "cycleDelayMillis":"fast" keeps the lower-layer value,
     * while the same typo in an environment variable throws. I/O and JSON syntax errors become
     * IllegalStateException. Emptiness, a non-object root and validation failures become
     * IllegalArgumentException.
     */
    public AgentConfig loadFromFile(Path path) {
        try {
            // Files.readString decodes as UTF-8. A missing file or undecodable bytes raise an
            // IOException, which is wrapped below.
            String raw = Files.readString(path);

            // A whitespace-only file is rejected here with a clear message instead of surfacing as
            // a parser error.
            if (raw == null || raw.isBlank()) {
                throw new IllegalArgumentException("Config file is empty");
            }

            // Syntax errors raise JsonProcessingException, a subtype of IOException, so they reach
            // the same catch as read failures and carry the path in the wrapping message.
            JsonNode root = objectMapper.readTree(raw);

            // A top-level array or scalar, such as [] or 42, is rejected because every field
            // lookup below expects an object.
            if (root == null || !root.isObject()) {
                throw new IllegalArgumentException("Config file must contain a JSON object");
            }

            // The environment layer is built and validated first. An invalid environment therefore
            // fails the file load even when the file would override the offending value:
            // SMARTTRADE_CYCLE_DELAY_MS=50 throws before a file value of 1000 is read.
            AgentConfig base = loadFromEnvironment();

            // Credentials found in the file are only warned about; they are still used. Blank
            // strings do not count, which matches what saveToFile writes, so a sanitized file
            // stays silent here.
            if (hasPlaintextSecret(root, "openAiApiKey")
                    || hasPlaintextSecret(root, "bybitApiKey")
                    || hasPlaintextSecret(root, "bybitApiSecret")) {
                LOGGER.warn(
                        "Loading plaintext credentials from config file path={} "
                                + "because SMARTTRADE_* environment variables may be absent. "
                                + "Prefer environment variables for installed/live operation.",
                        path
                );
            }

            // The file can set many fields that the environment cannot, such as riskThreshold, the
            // EMA periods and the anti-chop and scale-in settings. Enum fields go through
            // enumValue, where an unknown name throws IllegalArgumentException, making enums the
            // one bad scalar value that fails instead of falling back. Timeframe profiles replace
            // the base map wholesale when present, and the two nested blocks use the
            // nested-then-flat lookup.
            AgentConfig merged = AgentConfig.builder()

                    .symbol(text(root, "symbol", base.getSymbol()))
                    .tradingMode(enumValue(root.path("tradingMode").asText(null), TradingMode.class, base.getTradingMode()))
                    .bybitCategory(text(root, "bybitCategory", base.getBybitCategory()))
                    .cycleDelayMillis(longValue(root, "cycleDelayMillis", base.getCycleDelayMillis()))
                    .simulationMode(booleanValue(root, "simulationMode", base.isSimulationMode()))
                    .liveRequiresReplay(booleanValue(root, "liveRequiresReplay", base.isLiveRequiresReplay()))
                    .autoReplayBeforeLive(booleanValue(root, "autoReplayBeforeLive", base.isAutoReplayBeforeLive()))
                    .autoReplayMaxTrades(intValue(root, "autoReplayMaxTrades", base.getAutoReplayMaxTrades()))
                    .autoReplayScenario(text(root, "autoReplayScenario", base.getAutoReplayScenario()))
                    .maxReplayAgeHours(longValue(root, "maxReplayAgeHours", base.getMaxReplayAgeHours()))
                    .minReplayTrades(intValue(root, "minReplayTrades", base.getMinReplayTrades()))
                    .minReplayExpectancy(doubleValue(root, "minReplayExpectancy", base.getMinReplayExpectancy()))
                    .maxReplayDrawdownAllowed(doubleValue(root, "maxReplayDrawdownAllowed", base.getMaxReplayDrawdownAllowed()))
                    .maxPositionSize(doubleValue(root, "maxPositionSize", base.getMaxPositionSize()))
                    .riskThreshold(doubleValue(root, "riskThreshold", base.getRiskThreshold()))
                    .bybitBaseUrl(text(root, "bybitBaseUrl", base.getBybitBaseUrl()))
                    .bybitInterval(text(root, "bybitInterval", base.getBybitInterval()))
                    .bybitKlineLimit(intValue(root, "bybitKlineLimit", base.getBybitKlineLimit()))
                    .sensorPollingIntervalMillis(longValue(root, "sensorPollingIntervalMillis", base.getSensorPollingIntervalMillis()))
                    .bybitRetryCount(intValue(root, "bybitRetryCount", base.getBybitRetryCount()))
                    .openAiBaseUrl(text(root, "openAiBaseUrl", base.getOpenAiBaseUrl()))
                    .openAiApiKey(text(root, "openAiApiKey", base.getOpenAiApiKey()))
                    .openAiModel(text(root, "openAiModel", base.getOpenAiModel()))
                    .openAiEnabled(booleanValue(root, "openAiEnabled", base.isOpenAiEnabled()))
                    .openAiTimeoutMillis(longValue(root, "openAiTimeoutMillis", base.getOpenAiTimeoutMillis()))
                    .emaFastPeriod(intValue(root, "emaFastPeriod", base.getEmaFastPeriod()))
                    .emaSlowPeriod(intValue(root, "emaSlowPeriod", base.getEmaSlowPeriod()))
                    .rsiPeriod(intValue(root, "rsiPeriod", base.getRsiPeriod()))
                    .entryCalibration(entryCalibration(root, base))
                    .avgVolumePeriod(intValue(root, "avgVolumePeriod", base.getAvgVolumePeriod()))
                    .weakSignalEnabled(booleanValue(root, "weakSignalEnabled", base.isWeakSignalEnabled()))
                    .strongVolumeMultiplier(doubleValue(root, "strongVolumeMultiplier", base.getStrongVolumeMultiplier()))
                    .aiMinConfidence(doubleValue(root, "aiMinConfidence", base.getAiMinConfidence()))
                    .aiMinRiskReward(doubleValue(root, "aiMinRiskReward", base.getAiMinRiskReward()))
                    .aiStructureLookback(intValue(root, "aiStructureLookback", base.getAiStructureLookback()))
                    .aiRelaxedPolicyEnabled(booleanValue(root, "aiRelaxedPolicyEnabled", base.isAiRelaxedPolicyEnabled()))
                    .aiRelaxedPolicyAllowInLiveSpotMargin(booleanValue(root, "aiRelaxedPolicyAllowInLiveSpotMargin", base.isAiRelaxedPolicyAllowInLiveSpotMargin()))
                    .aiRelaxedPolicyAllowBuy(booleanValue(root, "aiRelaxedPolicyAllowBuy", base.isAiRelaxedPolicyAllowBuy()))
                    .aiRelaxedPolicyAllowSell(booleanValue(root, "aiRelaxedPolicyAllowSell", base.isAiRelaxedPolicyAllowSell()))
                    .aiRelaxedPolicyNormalMinVolumeRatio(doubleValue(root, "aiRelaxedPolicyNormalMinVolumeRatio", base.getAiRelaxedPolicyNormalMinVolumeRatio()))
                    .aiRelaxedPolicyAggressiveAllowMedium(booleanValue(root, "aiRelaxedPolicyAggressiveAllowMedium", base.isAiRelaxedPolicyAggressiveAllowMedium()))
                    .aiRelaxedPolicyBlockOnWeakTrend(booleanValue(root, "aiRelaxedPolicyBlockOnWeakTrend", base.isAiRelaxedPolicyBlockOnWeakTrend()))
                    .aiRelaxedPolicyBlockOnUnclearStructure(booleanValue(root, "aiRelaxedPolicyBlockOnUnclearStructure", base.isAiRelaxedPolicyBlockOnUnclearStructure()))
                    .aiRelaxedPolicySellAllowInLiveSpotMargin(booleanValue(root, "aiRelaxedPolicySellAllowInLiveSpotMargin", base.isAiRelaxedPolicySellAllowInLiveSpotMargin()))
                    .antiChopEnabled(booleanValue(root, "antiChopEnabled", base.isAntiChopEnabled()))
                    .antiChopMinEmaSpreadPct(doubleValue(root, "antiChopMinEmaSpreadPct", base.getAntiChopMinEmaSpreadPct()))
                    .antiChopRsiLow(doubleValue(root, "antiChopRsiLow", base.getAntiChopRsiLow()))
                    .antiChopRsiHigh(doubleValue(root, "antiChopRsiHigh", base.getAntiChopRsiHigh()))
                    .antiChopMinVolumeRatio(doubleValue(root, "antiChopMinVolumeRatio", base.getAntiChopMinVolumeRatio()))
                    .antiChopRangeLookback(intValue(root, "antiChopRangeLookback", base.getAntiChopRangeLookback()))
                    .antiChopMaxRangePct(doubleValue(root, "antiChopMaxRangePct", base.getAntiChopMaxRangePct()))
                    .antiChopBlockScore(intValue(root, "antiChopBlockScore", base.getAntiChopBlockScore()))
                    .antiChopConfidencePenalty(doubleValue(root, "antiChopConfidencePenalty", base.getAntiChopConfidencePenalty()))
                    .positionScaleInEnabled(booleanValue(root, "positionScaleInEnabled", base.isPositionScaleInEnabled()))
                    .positionScaleInInitialPct(doubleValue(root, "positionScaleInInitialPct", base.getPositionScaleInInitialPct()))
                    .positionScaleInAdd1Pct(doubleValue(root, "positionScaleInAdd1Pct", base.getPositionScaleInAdd1Pct()))
                    .positionScaleInAdd2Pct(doubleValue(root, "positionScaleInAdd2Pct", base.getPositionScaleInAdd2Pct()))
                    .positionScaleInAdd1AfterPoints(doubleValue(root, "positionScaleInAdd1AfterPoints", base.getPositionScaleInAdd1AfterPoints()))
                    .positionScaleInAdd2AfterPoints(doubleValue(root, "positionScaleInAdd2AfterPoints", base.getPositionScaleInAdd2AfterPoints()))
                    .positionScaleInRequireVolumeConfirmation(booleanValue(root, "positionScaleInRequireVolumeConfirmation", base.isPositionScaleInRequireVolumeConfirmation()))
                    .positionScaleInRequireEmaSpread(booleanValue(root, "positionScaleInRequireEmaSpread", base.isPositionScaleInRequireEmaSpread()))
                    .positionScaleInMaxAdds(intValue(root, "positionScaleInMaxAdds", base.getPositionScaleInMaxAdds()))
                    .strategyBuyScaleInEnabled(booleanValue(root, "strategyBuyScaleInEnabled", base.isStrategyBuyScaleInEnabled()))
                    .strategySellScaleInEnabled(booleanValue(root, "strategySellScaleInEnabled", base.isStrategySellScaleInEnabled()))
                    .strategySellMinVolumeRatio(doubleValue(root, "strategySellMinVolumeRatio", base.getStrategySellMinVolumeRatio()))
                    .strategySellMinEmaSpreadPct(doubleValue(root, "strategySellMinEmaSpreadPct", base.getStrategySellMinEmaSpreadPct()))
                    .strategySellRequireStrongSignal(booleanValue(root, "strategySellRequireStrongSignal", base.isStrategySellRequireStrongSignal()))
                    .initialBalance(doubleValue(root, "initialBalance", base.getInitialBalance()))
                    .baseRiskPerTrade(doubleValue(root, "baseRiskPerTrade", base.getBaseRiskPerTrade()))
                    .maxRiskPerTrade(doubleValue(root, "maxRiskPerTrade", base.getMaxRiskPerTrade()))
                    .weeklyProfitTargetPct(doubleValue(root, "weeklyProfitTargetPct", base.getWeeklyProfitTargetPct()))
                    .weeklyLossLimitPct(doubleValue(root, "weeklyLossLimitPct", base.getWeeklyLossLimitPct()))
                    .minStopDistancePct(doubleValue(root, "minStopDistancePct", base.getMinStopDistancePct()))
                    .maxStopDistancePct(doubleValue(root, "maxStopDistancePct", base.getMaxStopDistancePct()))
                    .bybitApiKey(text(root, "bybitApiKey", base.getBybitApiKey()))
                    .bybitApiSecret(text(root, "bybitApiSecret", base.getBybitApiSecret()))
                    .bybitRecvWindow(longValue(root, "bybitRecvWindow", base.getBybitRecvWindow()))
                    .enforceExchangeConstraints(booleanValue(root, "enforceExchangeConstraints", base.isEnforceExchangeConstraints()))
                    .exchangeMetadataRefreshMillis(longValue(root, "exchangeMetadataRefreshMillis", base.getExchangeMetadataRefreshMillis()))
                    .refreshExchangeRulesOnStartup(booleanValue(root, "refreshExchangeRulesOnStartup", base.isRefreshExchangeRulesOnStartup()))
                    .exchangeRulesRefreshIntervalMillis(longValue(root, "exchangeRulesRefreshIntervalMillis", base.getExchangeRulesRefreshIntervalMillis()))
                    .executionSimulationMode(booleanValue(root, "executionSimulationMode", base.isExecutionSimulationMode()))
                    .executionRetryCount(intValue(root, "executionRetryCount", base.getExecutionRetryCount()))
                    .minAvailableBalancePct(doubleValue(root, "minAvailableBalancePct", base.getMinAvailableBalancePct()))
                    .executionMode(enumValue(root.path("executionMode").asText(null), ExecutionMode.class, base.getExecutionMode()))
                    .leverageEnabled(booleanValue(root, "leverageEnabled", base.isLeverageEnabled()))
                    .defaultLeverage(intValue(root, "defaultLeverage", base.getDefaultLeverage()))
                    .marginEnabled(booleanValue(root, "marginEnabled", base.isMarginEnabled()))
                    .marginLevel(doubleValue(root, "marginLevel", base.getMarginLevel()))
                    .maxConfiguredLeverage(intValue(root, "maxConfiguredLeverage", base.getMaxConfiguredLeverage()))
                    .maxSpotExposurePct(doubleValue(root, "maxSpotExposurePct", base.getMaxSpotExposurePct()))
                    .maxConcurrentSpotOrders(intValue(root, "maxConcurrentSpotOrders", base.getMaxConcurrentSpotOrders()))
                    .allowStackingEntries(booleanValue(root, "allowStackingEntries", base.isAllowStackingEntries()))
                    .minQuoteReservePct(doubleValue(root, "minQuoteReservePct", base.getMinQuoteReservePct()))
                    .spotMarginMarketBuyQuoteSafetyPct(doubleValue(root, "spotMarginMarketBuyQuoteSafetyPct", base.getSpotMarginMarketBuyQuoteSafetyPct()))
                    .spotMarginMinQuoteReserve(doubleValue(root, "spotMarginMinQuoteReserve", base.getSpotMarginMinQuoteReserve()))
                    .spotMarginShortBaseBorrowSafetyPct(doubleValue(root, "spotMarginShortBaseBorrowSafetyPct", base.getSpotMarginShortBaseBorrowSafetyPct()))
                    .spotMarginShortMinBaseReserve(doubleValue(root, "spotMarginShortMinBaseReserve", base.getSpotMarginShortMinBaseReserve()))
                    .closeShortCoverBufferPct(doubleValue(root, "closeShortCoverBufferPct", base.getCloseShortCoverBufferPct()))
                    .minBalanceReservePct(doubleValue(root, "minBalanceReservePct", base.getMinBalanceReservePct()))
                    .aggressiveMinBalanceReservePct(doubleValue(root, "aggressiveMinBalanceReservePct", base.getAggressiveMinBalanceReservePct()))
                    .autoAdjustQuantity(booleanValue(root, "autoAdjustQuantity", base.isAutoAdjustQuantity()))
                    .autoAdjustPrice(booleanValue(root, "autoAdjustPrice", base.isAutoAdjustPrice()))
                    .allowMinQtyBumpInAggressiveMode(booleanValue(root, "allowMinQtyBumpInAggressiveMode", base.isAllowMinQtyBumpInAggressiveMode()))
                    .minNotionalEnforced(booleanValue(root, "minNotionalEnforced", base.isMinNotionalEnforced()))
                    .autoRecoveryEnabled(booleanValue(root, "autoRecoveryEnabled", base.isAutoRecoveryEnabled()))
                    .recoveryCheckIntervalMillis(longValue(root, "recoveryCheckIntervalMillis", base.getRecoveryCheckIntervalMillis()))
                    .strategyProfile(enumValue(root.path("strategyProfile").asText(null), StrategyProfile.class, base.getStrategyProfile()))
                    .strategyProfileGateEnabled(booleanValue(root, "strategyProfileGateEnabled", base.isStrategyProfileGateEnabled()))
                    .timeframeProfiles(timeframeProfiles(root, base.getTimeframeProfiles()))
                    .maxScalingEntries(intValue(root, "maxScalingEntries", base.getMaxScalingEntries()))
                    .maxAggregateRiskPct(doubleValue(root, "maxAggregateRiskPct", base.getMaxAggregateRiskPct()))
                    .maxConsecutiveExecutionFailures(intValue(root, "maxConsecutiveExecutionFailures", base.getMaxConsecutiveExecutionFailures()))
                    .maxConsecutiveSyncFailures(intValue(root, "maxConsecutiveSyncFailures", base.getMaxConsecutiveSyncFailures()))
                    .aggressiveHardStopPoints(doubleValue(root, "aggressiveHardStopPoints", base.getAggressiveHardStopPoints()))
                    .aggressiveHardTakeProfitPoints(doubleValue(root, "aggressiveHardTakeProfitPoints", base.getAggressiveHardTakeProfitPoints()))
                    .normalHardStopPoints(doubleValue(root, "normalHardStopPoints", base.getNormalHardStopPoints()))
                    .normalHardTakeProfitPoints(doubleValue(root, "normalHardTakeProfitPoints", base.getNormalHardTakeProfitPoints()))
                    .safeHardStopPoints(doubleValue(root, "safeHardStopPoints", base.getSafeHardStopPoints()))
                    .safeHardTakeProfitPoints(doubleValue(root, "safeHardTakeProfitPoints", base.getSafeHardTakeProfitPoints()))
                    .emergencyBorrowEnabled(booleanValue(root, "emergencyBorrowEnabled", base.isEmergencyBorrowEnabled()))
                    .maxAggressivePartialCloses(intValue(root, "maxAggressivePartialCloses", base.getMaxAggressivePartialCloses()))
                    .maxNormalPartialCloses(intValue(root, "maxNormalPartialCloses", base.getMaxNormalPartialCloses()))
                    .maxSafePartialCloses(intValue(root, "maxSafePartialCloses", base.getMaxSafePartialCloses()))
                    .minRiskRewardAfterStopTakeUpdate(doubleValue(root, "minRiskRewardAfterStopTakeUpdate", base.getMinRiskRewardAfterStopTakeUpdate()))
                    .structuralGateEnabled(booleanValue(root, "structuralGateEnabled", base.isStructuralGateEnabled()))
                    .structuralGateLiveEnabled(booleanValue(root, "structuralGateLiveEnabled", base.isStructuralGateLiveEnabled()))
                    .feeAwareFilterEnabled(booleanValue(root, "feeAwareFilterEnabled", base.isFeeAwareFilterEnabled()))
                    .feeAwareFilterMode(enumValue(root.path("feeAwareFilterMode").asText(null), FeeAwareFilterMode.class, base.getFeeAwareFilterMode()))
                    .adaptiveProtectionEnabled(booleanValue(root, "adaptiveProtectionEnabled", base.isAdaptiveProtectionEnabled()))
                    .expansionEdgeEnabled(booleanValue(root, "expansionEdgeEnabled", base.isExpansionEdgeEnabled()))
                    .expansionEdgeLiveEnabled(booleanValue(root, "expansionEdgeLiveEnabled", base.isExpansionEdgeLiveEnabled()))
                    .expansionEdgeShortEnabled(booleanValue(root, "expansionEdgeShortEnabled", base.isExpansionEdgeShortEnabled()))
                    .expansionEdgeShortLiveEnabled(booleanValue(root, "expansionEdgeShortLiveEnabled", base.isExpansionEdgeShortLiveEnabled()))
                    .aiMarketDossierObserverEnabled(booleanValue(root, "aiMarketDossierObserverEnabled", base.isAiMarketDossierObserverEnabled()))
                    .aiObserverBeforeTechnicalRejectEnabled(booleanValue(root, "aiObserverBeforeTechnicalRejectEnabled", base.isAiObserverBeforeTechnicalRejectEnabled()))
                    .aiObserverLiveEnabled(booleanValue(root, "aiObserverLiveEnabled", base.isAiObserverLiveEnabled()))
                    .aiObserverOnlyWhenNearSetup(booleanValue(root, "aiObserverOnlyWhenNearSetup", base.isAiObserverOnlyWhenNearSetup()))
                    .aiObserverAllowOverrideTechnicalNone(booleanValue(root, "aiObserverAllowOverrideTechnicalNone", base.isAiObserverAllowOverrideTechnicalNone()))
                    .aiObserverAllowOverrideTechnicalNoneInSimulation(booleanValue(root, "aiObserverAllowOverrideTechnicalNoneInSimulation", base.isAiObserverAllowOverrideTechnicalNoneInSimulation()))
                    .aiObserverMinCycleGap(intValue(root, "aiObserverMinCycleGap", base.getAiObserverMinCycleGap()))
                    .aiObserverMaxCallsPerHour(intValue(root, "aiObserverMaxCallsPerHour", base.getAiObserverMaxCallsPerHour()))
                    .aiObserverMinConfidence(doubleValue(root, "aiObserverMinConfidence", base.getAiObserverMinConfidence()))
                    .outcomeHorizonCandles(intValue(root, "outcomeHorizonCandles", base.getOutcomeHorizonCandles()))
                    .expansionEdgeMicroRangeLookback(intValue(root, "expansionEdgeMicroRangeLookback", base.getExpansionEdgeMicroRangeLookback()))
                    .expansionEdgeRangeMedianLookback(intValue(root, "expansionEdgeRangeMedianLookback", base.getExpansionEdgeRangeMedianLookback()))
                    .expansionEdgeVwapLookback(intValue(root, "expansionEdgeVwapLookback", base.getExpansionEdgeVwapLookback()))
                    .expansionEdgeAtrLookback(intValue(root, "expansionEdgeAtrLookback", base.getExpansionEdgeAtrLookback()))
                    .expansionEdgeLongMinVolumeRatio(doubleValue(root, "expansionEdgeLongMinVolumeRatio", base.getExpansionEdgeLongMinVolumeRatio()))
                    .expansionEdgeShortMinVolumeRatio(doubleValue(root, "expansionEdgeShortMinVolumeRatio", base.getExpansionEdgeShortMinVolumeRatio()))
                    .expansionEdgeLongMinCostCoverageRatio(doubleValue(root, "expansionEdgeLongMinCostCoverageRatio", base.getExpansionEdgeLongMinCostCoverageRatio()))
                    .expansionEdgeShortMinCostCoverageRatio(doubleValue(root, "expansionEdgeShortMinCostCoverageRatio", base.getExpansionEdgeShortMinCostCoverageRatio()))
                    .expansionEdgeMinRewardRisk(doubleValue(root, "expansionEdgeMinRewardRisk", base.getExpansionEdgeMinRewardRisk()))
                    .minExpectedMoveCostMultiplier(doubleValue(root, "minExpectedMoveCostMultiplier", base.getMinExpectedMoveCostMultiplier()))
                    .minTrendClassification(text(root, "minTrendClassification", base.getMinTrendClassification()))
                    .maxEntryWindowAge(intValue(root, "maxEntryWindowAge", base.getMaxEntryWindowAge()))
                    .minVolumeRatio(doubleValue(root, "minVolumeRatio", base.getMinVolumeRatio()))
                    .minCostCoverageRatio(doubleValue(root, "minCostCoverageRatio", base.getMinCostCoverageRatio()))
                    .fallbackSpreadBps(doubleValue(root, "fallbackSpreadBps", base.getFallbackSpreadBps()))
                    .fallbackSlippageBps(doubleValue(root, "fallbackSlippageBps", base.getFallbackSlippageBps()))
                    .estimatedTakerFeeBps(doubleValue(root, "estimatedTakerFeeBps", base.getEstimatedTakerFeeBps()))
                    .borrowCostLookaheadMinutes(longValue(root, "borrowCostLookaheadMinutes", base.getBorrowCostLookaheadMinutes()))
                    .estimatedBorrowHourlyBps(doubleValue(root, "estimatedBorrowHourlyBps", base.getEstimatedBorrowHourlyBps()))
                    .partialCloseCostPenaltyMultiplier(doubleValue(root, "partialCloseCostPenaltyMultiplier", base.getPartialCloseCostPenaltyMultiplier()))
                    .minReplayProfitFactorForLive(doubleValue(root, "minReplayProfitFactorForLive", base.getMinReplayProfitFactorForLive()))
                    .minReplayExpectancyForLive(doubleValue(root, "minReplayExpectancyForLive", base.getMinReplayExpectancyForLive()))
                    .maxReplayFeeRatioForLive(doubleValue(root, "maxReplayFeeRatioForLive", base.getMaxReplayFeeRatioForLive()))
                    .maxReplayLateEntryRatioForLive(doubleValue(root, "maxReplayLateEntryRatioForLive", base.getMaxReplayLateEntryRatioForLive()))
                    .maxReplayCompressionEntryRatioForLive(doubleValue(root, "maxReplayCompressionEntryRatioForLive", base.getMaxReplayCompressionEntryRatioForLive()))
                    .minTradesForScenarioSelection(intValue(root, "minTradesForScenarioSelection", base.getMinTradesForScenarioSelection()))
                    .candidateSelection(candidateSelection(root, base))
                    .executionHistoryFilePath(text(root, "executionHistoryFilePath", base.getExecutionHistoryFilePath()))
                    .tradeHistoryFilePath(text(root, "tradeHistoryFilePath", base.getTradeHistoryFilePath()))
                    .positionStateFilePath(text(root, "positionStateFilePath", base.getPositionStateFilePath()))
                    .build();

            // Canonical paths are applied before validation, in the same order as the other
            // loaders, so all three entry points check identical final values.
            return validate(RuntimeStorageConfig.applyCanonicalPaths(merged));

        } catch (IOException exception) {
            // Wrapped as an unchecked exception with the path, so loadOrCreate's RuntimeException
            // handler backs up the file for read and syntax errors too.
            throw new IllegalStateException("Failed to load config file: " + path, exception);
        }
    }

    /**
     * Writes to the same resolved path that loadOrCreate reads, so a config saved here is the one
     * found at the next start.
     */
    public void saveToFile(AgentConfig config) {
        saveToFile(config, resolveConfigPath());
    }

    /**
     * Missing parent directories are created, then the sanitized config is written as
     * pretty-printed JSON. Files.writeString truncates an existing file by default, so a previous
     * config at this path is replaced, not merged.
     */
    public void saveToFile(AgentConfig config, Path path) {
        try {
            // Needed because writeString does not create directories; a missing parent would
            // otherwise raise NoSuchFileException.
            createParentDirectories(path);
            Files.writeString(
                    path,
                    objectMapper.writerWithDefaultPrettyPrinter()
                            .writeValueAsString(sanitizeSecrets(config))
            );
            LOGGER.info("Saved agent configuration to file path={}", path);
        } catch (IOException exception) {
            // Unchecked wrapping means that, in the interactive flow, a write failure escapes
            // after all prompts and the caller receives no config even though it passed
            // validation.
            throw new IllegalStateException("Failed to save config file: " + path, exception);
        }
    }

    // Credentials are blanked before the configuration is written to disk.
    private AgentConfig sanitizeSecrets(AgentConfig config) {
        // toBuilder copies every field, then overwrites the three credentials with empty strings.
        // On the next load, text() treats those blanks as absent, so the environment's keys, if
        // any, are picked up again.
        return config.toBuilder()
                .openAiApiKey("")
                .bybitApiKey("")
                .bybitApiSecret("")
                .build();
    }

    /**
     * Prints "Label [default]: " and reads one line. An empty or all-space answer keeps the
     * default because the input is trimmed first. At end of input, nextLine throws
     * NoSuchElementException, which ends setup.
     */
    private String prompt(Scanner scanner, String label, String defaultValue) {
        // The default is shown through masking. Non-secret labels print the value as is, and a
        // null default prints as "null".
        System.out.printf("%s [%s]: ", label, maskIfSecret(label, defaultValue));
        String value = scanner.nextLine().trim();
        // The default is returned unchanged, so a null default stays null rather than becoming an
        // empty string.
        return value.isEmpty() ? defaultValue : value;
    }

    /**
     * Masking is decided by label text alone: a label whose lower-cased form contains "secret" or
     * "api key", such as "Bybit API secret" or "OpenAI API key", is masked. A blank or null value
     * is returned as is, so the user can see that no key is set yet.
     */
    private String maskIfSecret(String label, String value) {
        String lower = label.toLowerCase();
        if (!(lower.contains("secret") || lower.contains("api key"))) {
            return value;
        }
        return value == null || value.isBlank() ? value : "********";
    }

    /**
     * The label gains a " (true/false)" suffix. Boolean.parseBoolean accepts only "true", ignoring
     * case, so answering "yes" or "1" stores false without an error.
     */
    private boolean parseBooleanPrompt(Scanner scanner, String label, boolean defaultValue) {
        String value = prompt(scanner, label + " (true/false)", String.valueOf(defaultValue));
        return booleanValue(value, defaultValue);
    }

    /**
     * A non-numeric answer throws NumberFormatException at once. Nothing re-prompts, so one typo
     * aborts the whole interactive setup.
     */
    private int parseIntPrompt(Scanner scanner, String label, int defaultValue) {
        String value = prompt(scanner, label, String.valueOf(defaultValue));
        return intValue(value, defaultValue);
    }

    /**
     * The default is shown by enum constant name, so defaultValue must be non-null. An unknown
     * answer throws from enumValue.
     */
    private <T extends Enum<T>> T parseEnumPrompt(Scanner scanner, String label, Class<T> enumType, T defaultValue) {
        String value = prompt(scanner, label, defaultValue.name());
        return enumValue(value, enumType, defaultValue);
    }

    /**
     * Same flow as the int prompt, but answers up to the long range are accepted.
     */
    private long parseLongPrompt(Scanner scanner, String label, long defaultValue) {
        String value = prompt(scanner, label, String.valueOf(defaultValue));
        return longValue(value, defaultValue);
    }

    /**
     * Accepts any text Double.parseDouble understands, so "0.05" and "5e-2" both store 0.05.
     */
    private double parseDoublePrompt(Scanner scanner, String label, double defaultValue) {
        String value = prompt(scanner, label, String.valueOf(defaultValue));
        return doubleValue(value, defaultValue);
    }

    /**
     * Returns the trimmed value, or the default for null or whitespace-only input. " abc " becomes
     * "abc", and "   " keeps the default.
     */
    private String stringValue(String value, String defaultValue) {
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    /**
     * Only a case-insensitive "true" gives true. "TRUE" is true, while "1" and "yes" are false; a
     * blank value keeps the default.
     */
    private boolean booleanValue(String value, boolean defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }

    /**
     * " 42 " parses to 42. "4.2", "abc" and values beyond the int range throw
     * NumberFormatException.
     */
    private int intValue(String value, int defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return Integer.parseInt(value.trim());
    }

    /**
     * Null or blank keeps the default. Otherwise the text is matched against the enum's constant
     * names, or handed to TradingMode's own parser for that type.
     */
    private <T extends Enum<T>> T enumValue(String value, Class<T> enumType, T defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        // TradingMode has its own parser; other enums are matched by upper-cased name.
        if (enumType == TradingMode.class) {
            // The raw, untrimmed value is passed on; any normalization for trading modes is up to
            // TradingMode.parse.
            return enumType.cast(TradingMode.parse(value));
        }
        // The value is trimmed and upper-cased before matching, so " value " is looked up as
        // "VALUE". A name with no matching constant throws IllegalArgumentException from
        // Enum.valueOf.
        return Enum.valueOf(enumType, value.trim().toUpperCase());
    }

    /**
     * Same rules as the int parser over the long range; " 1500 " parses to 1500.
     */
    private long longValue(String value, long defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return Long.parseLong(value.trim());
    }

    /**
     * Trimmed text goes to Double.parseDouble, so "0.5" and "5e-1" both give 0.5, and a
     * non-numeric value throws NumberFormatException.
     */
    private double doubleValue(String value, double defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return Double.parseDouble(value.trim());
    }

    /**
     * SMARTTRADE_CONFIG_FILE, trimmed, overrides the default location from StoragePaths. A
     * relative value resolves against the process working directory when the file is accessed.
     */
    private Path resolveConfigPath() {
        String configuredPath = System.getenv("SMARTTRADE_CONFIG_FILE");
        String effectivePath = configuredPath == null || configuredPath.isBlank()
                ? StoragePaths.defaults().agentConfigFile().toString()
                : configuredPath.trim();
        return Path.of(effectivePath);
    }

    /**
     * Copies the bad file next to itself with ".broken-" and the current epoch milliseconds
     * appended, so "agent.json" gets a sibling named "agent.json.broken-<millis>". Copying rather
     * than moving keeps the original for the next attempt.
     */
    private void backupInvalidConfig(Path originalPath) {
        try {
            Path backupPath = originalPath.resolveSibling(
                    originalPath.getFileName() + ".broken-" + Instant.now().toEpochMilli()
            );
            createParentDirectories(originalPath);
            // REPLACE_EXISTING only matters if two backups land in the same millisecond; the later
            // copy then overwrites the earlier one.
            Files.copy(originalPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.warn("Backed up invalid config file to path={}", backupPath);
        } catch (IOException exception) {
            // A backup failure is only logged, so the load error that led here remains the
            // exception loadOrCreate rethrows.
            LOGGER.warn("Failed to back up invalid config file path={} reason={}", originalPath, exception.getMessage());
        }
    }

    /**
     * A missing field or JSON null gives the default. Otherwise asText is trimmed and a blank
     * result also gives the default. A number such as 123 becomes "123", and an object or array
     * field yields empty text and so falls back.
     */
    private String text(JsonNode root, String field, String defaultValue) {
        JsonNode node = root.get(field);
        return node == null || node.isNull() ? defaultValue : stringValue(node.asText(), defaultValue);
    }

    /**
     * A field counts as a plaintext secret only when it is present, not JSON null, and non-blank.
     * The empty strings written by saveToFile therefore do not trigger the warning.
     */
    private boolean hasPlaintextSecret(JsonNode root, String field) {
        JsonNode node = root.get(field);
        return node != null && !node.isNull() && !node.asText("").isBlank();
    }

    /**
     * asBoolean gives the JSON boolean, textual "true" or "false", or non-zero for integers. Any
     * other text falls back to the default instead of throwing.
     */
    private boolean booleanValue(JsonNode root, String field, boolean defaultValue) {
        JsonNode node = root.get(field);
        return node == null || node.isNull() ? defaultValue : node.asBoolean(defaultValue);
    }

    /**
     * asInt reads numbers and numeric text, so "12" gives 12 and 3.9 truncates to 3. Text that is
     * not a number, such as "x", gives the default.
     */
    private int intValue(JsonNode root, String field, int defaultValue) {
        JsonNode node = root.get(field);
        return node == null || node.isNull() ? defaultValue : node.asInt(defaultValue);
    }

    /**
     * Same coercion as the int reader over the long range, so millisecond values beyond the int
     * range are kept intact.
     */
    private long longValue(JsonNode root, String field, long defaultValue) {
        JsonNode node = root.get(field);
        return node == null || node.isNull() ? defaultValue : node.asLong(defaultValue);
    }

    /**
     * Numeric text such as "0.25" is parsed; other text falls back to the default rather than
     * throwing.
     */
    private double doubleValue(JsonNode root, String field, double defaultValue) {
        JsonNode node = root.get(field);
        return node == null || node.isNull() ? defaultValue : node.asDouble(defaultValue);
    }

    /**
     * Returns the file's map of timeframe profiles, replacing the defaults wholesale. There is no
     * per-key merge, so a file listing one timeframe drops every default timeframe it omits. A
     * missing, null or non-object field keeps the default map.
     */
    private Map<String, TimeframeProfile> timeframeProfiles(
            JsonNode root,
            Map<String, TimeframeProfile> defaultValue
    ) {
        JsonNode node = root.get("timeframeProfiles");
        if (node == null || node.isNull() || !node.isObject()) {
            return defaultValue;
        }
        // convertValue maps each key to a TimeframeProfile. A shape mismatch throws
        // IllegalArgumentException, which escapes loadFromFile unwrapped but is still caught and
        // backed up by loadOrCreate.
        return objectMapper.convertValue(
                node,
                objectMapper.getTypeFactory().constructMapType(
                        Map.class,
                        String.class,
                        TimeframeProfile.class
                )
        );
    }

    /**
     * Creates the parent directory chain if missing. Files.createDirectories succeeds when it
     * already exists, so repeated saves are fine.
     */
    private void createParentDirectories(Path path) throws IOException {
        // toAbsolutePath ensures a bare file name such as "agent.json" gets the working directory
        // as parent. Otherwise getParent would return null and no directory would be created.
        Path parent = path.toAbsolutePath().getParent();
        // Only a root path has no parent, and nothing is created in that case.
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }
}
