/*
 * The agent's whole configuration as one immutable Lombok value: market and exchange settings,
 * OpenAI access, indicator periods, AI, anti-chop, scale-in, risk, execution, margin, protection,
 * expansion-edge, cost-model and replay-gate settings, the storage paths, and two nested blocks
 * (entry calibration and candidate selection). ConfigLoader builds it layer by layer through the
 * builder and writes it with Jackson; the flattened calibration getters keep the RSI settings
 * visible at the top level of the written JSON. defaultConfig is the bottom layer every load
 * starts from. The active* accessors give the indicator periods in use: a positive calibration
 * period wins over the base period.
 */
package com.quameno.smarttrade.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quameno.smarttrade.storage.StoragePaths;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentConfig {
    String symbol;
    TradingMode tradingMode;
    String bybitCategory;
    /**
     * Defaults to 30_000 ms, which is 30 seconds.
     */
    long cycleDelayMillis;
    boolean simulationMode;
    boolean liveRequiresReplay;
    boolean autoReplayBeforeLive;
    /**
     * The replay gate defaults to 100 trades over the "all" scenario, results at most 24 hours
     * old, and at least 20 trades with an expectancy of 0.0 or more and a drawdown no larger than
     * 0.20.
     */
    int autoReplayMaxTrades;
    String autoReplayScenario;
    long maxReplayAgeHours;
    int minReplayTrades;
    double minReplayExpectancy;
    double maxReplayDrawdownAllowed;
    double maxPositionSize;
    double riskThreshold;
    String bybitBaseUrl;
    String bybitInterval;
    int bybitKlineLimit;
    /**
     * Defaults to 5_000 ms, which is 5 seconds.
     */
    long sensorPollingIntervalMillis;
    int bybitRetryCount;
    String openAiBaseUrl;
    String openAiApiKey;
    String openAiModel;
    boolean openAiEnabled;
    /**
     * Defaults to 15_000 ms, which is 15 seconds.
     */
    long openAiTimeoutMillis;
    /**
     * defaultConfig copies these three from the normal calibration preset, using its slow RSI
     * period for rsiPeriod, so the base periods start equal to the calibration's. Code that needs
     * the period in use should read activeEmaFastPeriod, activeEmaSlowPeriod or activeRsiPeriod,
     * which prefer a positive calibration value.
     */
    int emaFastPeriod;
    int emaSlowPeriod;
    int rsiPeriod;
    /**
     * The active* accessors accept null here. The flattened RSI getters below read it without a
     * null check, so they need it to be set.
     */
    EntryCalibrationConfig entryCalibration;
    int avgVolumePeriod;
    boolean weakSignalEnabled;
    double strongVolumeMultiplier;
    double aiMinConfidence;
    double aiMinRiskReward;
    int aiStructureLookback;
    boolean aiRelaxedPolicyEnabled;
    boolean aiRelaxedPolicyAllowInLiveSpotMargin;
    /**
     * In the defaults the relaxed policy is off, and when it is switched on it allows BUY but not
     * SELL.
     */
    boolean aiRelaxedPolicyAllowBuy;
    boolean aiRelaxedPolicyAllowSell;
    double aiRelaxedPolicyNormalMinVolumeRatio;
    boolean aiRelaxedPolicyAggressiveAllowMedium;
    boolean aiRelaxedPolicyBlockOnWeakTrend;
    boolean aiRelaxedPolicyBlockOnUnclearStructure;
    boolean aiRelaxedPolicySellAllowInLiveSpotMargin;
    boolean antiChopEnabled;
    /**
     * Written in percent: the callers move the point two places left, so 0.05 means 0.0005.
     */
    double antiChopMinEmaSpreadPct;
    /**
     * The default band runs from 45.0 to 55.0 around the RSI midpoint of 50.
     */
    double antiChopRsiLow;
    double antiChopRsiHigh;
    double antiChopMinVolumeRatio;
    int antiChopRangeLookback;
    /**
     * Written in percent, like antiChopMinEmaSpreadPct.
     */
    double antiChopMaxRangePct;
    int antiChopBlockScore;
    double antiChopConfidencePenalty;
    boolean positionScaleInEnabled;
    /**
     * The three default slices of 0.30, 0.30 and 0.40 add up to 1.00, and positionScaleInMaxAdds
     * defaults to 2, one for each add slice.
     */
    double positionScaleInInitialPct;
    double positionScaleInAdd1Pct;
    double positionScaleInAdd2Pct;
    /**
     * The second add waits for 250 points by default, more than the first add's 120.
     */
    double positionScaleInAdd1AfterPoints;
    double positionScaleInAdd2AfterPoints;
    boolean positionScaleInRequireVolumeConfirmation;
    boolean positionScaleInRequireEmaSpread;
    int positionScaleInMaxAdds;
    boolean strategyBuyScaleInEnabled;
    boolean strategySellScaleInEnabled;
    double strategySellMinVolumeRatio;
    double strategySellMinEmaSpreadPct;
    boolean strategySellRequireStrongSignal;
    double initialBalance;
    /**
     * The default base risk of 0.01 is half the maximum risk of 0.02.
     */
    double baseRiskPerTrade;
    double maxRiskPerTrade;
    double weeklyProfitTargetPct;
    double weeklyLossLimitPct;
    /**
     * The default minimum stop distance of 0.001 is one thirtieth of the maximum of 0.03.
     */
    double minStopDistancePct;
    double maxStopDistancePct;
    String bybitApiKey;
    String bybitApiSecret;
    long bybitRecvWindow;
    boolean enforceExchangeConstraints;
    /**
     * Both refresh intervals default to 3_600_000 ms, which is one hour.
     */
    long exchangeMetadataRefreshMillis;
    boolean refreshExchangeRulesOnStartup;
    long exchangeRulesRefreshIntervalMillis;
    boolean executionSimulationMode;
    int executionRetryCount;
    double minAvailableBalancePct;
    ExecutionMode executionMode;
    /**
     * Leverage is off by default and defaultLeverage is 1, under the maxConfiguredLeverage default
     * of 5.
     */
    boolean leverageEnabled;
    int defaultLeverage;
    boolean marginEnabled;
    double marginLevel;
    int maxConfiguredLeverage;
    double maxSpotExposurePct;
    /**
     * The defaults allow one concurrent spot order and no stacked entries.
     */
    int maxConcurrentSpotOrders;
    boolean allowStackingEntries;
    double minQuoteReservePct;
    double spotMarginMarketBuyQuoteSafetyPct;
    double spotMarginMinQuoteReserve;
    double spotMarginShortBaseBorrowSafetyPct;
    double spotMarginShortMinBaseReserve;
    double closeShortCoverBufferPct;
    /**
     * The default reserve is 0.10 in normal use and 0.05 for aggressive mode.
     */
    double minBalanceReservePct;
    double aggressiveMinBalanceReservePct;
    boolean autoAdjustQuantity;
    boolean autoAdjustPrice;
    boolean allowMinQtyBumpInAggressiveMode;
    boolean minNotionalEnforced;
    boolean autoRecoveryEnabled;
    /**
     * Defaults to 60_000 ms, which is one minute.
     */
    long recoveryCheckIntervalMillis;
    StrategyProfile strategyProfile;
    boolean strategyProfileGateEnabled;
    /**
     * defaultConfig fills a LinkedHashMap, so iterating this map gives the keys in insertion
     * order: "1m", "5", "1h", "240". The keys mix two forms. The 5-minute scalp profile is keyed
     * "5", the same text as the default bybitInterval, and the four-hour swing profile is keyed
     * "240", the number of minutes in four hours.
     */
    Map<String, TimeframeProfile> timeframeProfiles;
    int maxScalingEntries;
    double maxAggregateRiskPct;
    int maxConsecutiveExecutionFailures;
    int maxConsecutiveSyncFailures;
    /**
     * The default take-profit to stop ratios are 1500/500 = 3 for aggressive mode, 600/300 = 2 for
     * normal mode and 300/150 = 2 for safe mode.
     */
    double aggressiveHardStopPoints;
    double aggressiveHardTakeProfitPoints;
    double normalHardStopPoints;
    double normalHardTakeProfitPoints;
    double safeHardStopPoints;
    double safeHardTakeProfitPoints;
    boolean emergencyBorrowEnabled;
    /**
     * Aggressive mode defaults to two partial closes, and normal and safe modes to one each.
     */
    int maxAggressivePartialCloses;
    int maxNormalPartialCloses;
    int maxSafePartialCloses;
    double minRiskRewardAfterStopTakeUpdate;
    boolean structuralGateEnabled;
    boolean structuralGateLiveEnabled;
    boolean feeAwareFilterEnabled;
    /**
     * Defaults to OBSERVE_ONLY, while feeAwareFilterEnabled defaults to false.
     */
    FeeAwareFilterMode feeAwareFilterMode;
    boolean adaptiveProtectionEnabled;
    /**
     * All four expansion-edge switches default to false.
     */
    boolean expansionEdgeEnabled;
    boolean expansionEdgeLiveEnabled;
    boolean expansionEdgeShortEnabled;
    boolean expansionEdgeShortLiveEnabled;
    boolean aiMarketDossierObserverEnabled;
    boolean aiObserverBeforeTechnicalRejectEnabled;
    boolean aiObserverLiveEnabled;
    boolean aiObserverOnlyWhenNearSetup;
    boolean aiObserverAllowOverrideTechnicalNone;
    boolean aiObserverAllowOverrideTechnicalNoneInSimulation;
    /**
     * With the defaults the observer needs a gap of 3 cycles between calls, is limited to 12 calls
     * an hour (one every 5 minutes on average), and needs a confidence of 0.70.
     */
    int aiObserverMinCycleGap;
    int aiObserverMaxCallsPerHour;
    double aiObserverMinConfidence;
    int outcomeHorizonCandles;
    int expansionEdgeMicroRangeLookback;
    int expansionEdgeRangeMedianLookback;
    int expansionEdgeVwapLookback;
    int expansionEdgeAtrLookback;
    /**
     * The short-side thresholds are stricter by default: a volume ratio of 1.5 against 1.2 for
     * longs, and a cost coverage of 2.0 against 1.5.
     */
    double expansionEdgeLongMinVolumeRatio;
    double expansionEdgeShortMinVolumeRatio;
    double expansionEdgeLongMinCostCoverageRatio;
    double expansionEdgeShortMinCostCoverageRatio;
    double expansionEdgeMinRewardRisk;
    double minExpectedMoveCostMultiplier;
    /**
     * A TrendStrengthClassification name, matched ignoring case.
     */
    String minTrendClassification;
    int maxEntryWindowAge;
    double minVolumeRatio;
    double minCostCoverageRatio;
    /**
     * A basis point is one hundredth of a percent, so the default 10.0 bps taker fee is 0.10% and
     * the 2.0 bps slippage is 0.02%.
     */
    double fallbackSpreadBps;
    double fallbackSlippageBps;
    double estimatedTakerFeeBps;
    long borrowCostLookaheadMinutes;
    double estimatedBorrowHourlyBps;
    double partialCloseCostPenaltyMultiplier;
    /**
     * The default live gate asks for a replay profit factor of at least 1.2 and an expectancy of
     * at least 0.0. It allows fees up to a 0.5 ratio, and up to a 0.3 ratio each for late and
     * compression entries.
     */
    double minReplayProfitFactorForLive;
    double minReplayExpectancyForLive;
    double maxReplayFeeRatioForLive;
    double maxReplayLateEntryRatioForLive;
    double maxReplayCompressionEntryRatioForLive;
    int minTradesForScenarioSelection;
    CandidateSelectionConfig candidateSelection;
    /**
     * The three paths are held as text and come from the toString of StoragePaths values.
     */
    String executionHistoryFilePath;
    String tradeHistoryFilePath;
    String positionStateFilePath;

    /**
     * Spot simulation on the 5-minute scalp profile with the normal execution mode and the normal
     * entry calibration, OpenAI off and no credentials. The storage paths are the canonical ones;
     * the loaders set them again before validating.
     */
    public static AgentConfig defaultConfig() {
        // One preset instance feeds both entryCalibration and the base period fields, so the two
        // start in agreement.
        EntryCalibrationConfig calibration = EntryCalibrationConfig.normalPreset();
        Map<String, TimeframeProfile> timeframeProfiles = new LinkedHashMap<>();
        timeframeProfiles.put("1m", TimeframeProfile.oneMinuteDefault());
        // This key matches the default bybitInterval "5" and the SCALP_5M default profile.
        timeframeProfiles.put("5", TimeframeProfile.fiveMinuteScalpDefault());
        timeframeProfiles.put("1h", TimeframeProfile.oneHourDefault());
        timeframeProfiles.put("240", TimeframeProfile.fourHourSwingDefault());
        // The paths are computed once, so all three path fields come from the same StoragePaths
        // value.
        StoragePaths paths = StoragePaths.defaults();
        return AgentConfig.builder()
                .symbol("BTCUSDT")
                .tradingMode(TradingMode.SPOT)
                .bybitCategory("spot")
                .cycleDelayMillis(30_000L)
                .simulationMode(true)
                .liveRequiresReplay(true)
                .autoReplayBeforeLive(true)
                .autoReplayMaxTrades(100)
                .autoReplayScenario("all")
                .maxReplayAgeHours(24L)
                .minReplayTrades(20)
                .minReplayExpectancy(0.0)
                .maxReplayDrawdownAllowed(0.20)
                .maxPositionSize(0.01)
                .riskThreshold(0.7)
                .bybitBaseUrl("https://api.bybit.com")
                .bybitInterval("5")
                .bybitKlineLimit(200)
                .sensorPollingIntervalMillis(5_000L)
                .bybitRetryCount(3)
                .openAiBaseUrl("https://api.openai.com/v1")
                .openAiApiKey("")
                .openAiModel("gpt-4o-mini")
                .openAiEnabled(false)
                .openAiTimeoutMillis(15_000L)
                .emaFastPeriod(calibration.getEmaFastPeriod())
                .emaSlowPeriod(calibration.getEmaSlowPeriod())
                .rsiPeriod(calibration.getRsiSlowPeriod())
                .entryCalibration(calibration)
                .avgVolumePeriod(20)
                .weakSignalEnabled(false)
                .strongVolumeMultiplier(1.5)
                .aiMinConfidence(0.65)
                .aiMinRiskReward(1.5)
                .aiStructureLookback(20)
                .aiRelaxedPolicyEnabled(false)
                .aiRelaxedPolicyAllowInLiveSpotMargin(false)
                .aiRelaxedPolicyAllowBuy(true)
                .aiRelaxedPolicyAllowSell(false)
                .aiRelaxedPolicyNormalMinVolumeRatio(1.2)
                .aiRelaxedPolicyAggressiveAllowMedium(true)
                .aiRelaxedPolicyBlockOnWeakTrend(true)
                .aiRelaxedPolicyBlockOnUnclearStructure(true)
                .aiRelaxedPolicySellAllowInLiveSpotMargin(false)
                .antiChopEnabled(true)
                .antiChopMinEmaSpreadPct(0.05)
                .antiChopRsiLow(45.0)
                .antiChopRsiHigh(55.0)
                .antiChopMinVolumeRatio(0.8)
                .antiChopRangeLookback(20)
                .antiChopMaxRangePct(0.30)
                .antiChopBlockScore(3)
                .antiChopConfidencePenalty(0.10)
                .positionScaleInEnabled(true)
                .positionScaleInInitialPct(0.30)
                .positionScaleInAdd1Pct(0.30)
                .positionScaleInAdd2Pct(0.40)
                .positionScaleInAdd1AfterPoints(120.0)
                .positionScaleInAdd2AfterPoints(250.0)
                .positionScaleInRequireVolumeConfirmation(true)
                .positionScaleInRequireEmaSpread(true)
                .positionScaleInMaxAdds(2)
                .strategyBuyScaleInEnabled(true)
                .strategySellScaleInEnabled(false)
                .strategySellMinVolumeRatio(1.8)
                .strategySellMinEmaSpreadPct(0.07)
                .strategySellRequireStrongSignal(true)
                .initialBalance(1000.0)
                .baseRiskPerTrade(0.01)
                .maxRiskPerTrade(0.02)
                .weeklyProfitTargetPct(0.05)
                .weeklyLossLimitPct(0.05)
                .minStopDistancePct(0.001)
                .maxStopDistancePct(0.03)
                .bybitApiKey("")
                .bybitApiSecret("")
                .bybitRecvWindow(5_000L)
                .enforceExchangeConstraints(true)
                .exchangeMetadataRefreshMillis(3_600_000L)
                .refreshExchangeRulesOnStartup(true)
                .exchangeRulesRefreshIntervalMillis(3_600_000L)
                .executionSimulationMode(true)
                .executionRetryCount(3)
                .minAvailableBalancePct(0.05)
                .executionMode(ExecutionMode.NORMAL)
                .leverageEnabled(false)
                .defaultLeverage(1)
                .marginEnabled(false)
                .marginLevel(1.0)
                .maxConfiguredLeverage(5)
                .maxSpotExposurePct(0.95)
                .maxConcurrentSpotOrders(1)
                .allowStackingEntries(false)
                .minQuoteReservePct(0.02)
                .spotMarginMarketBuyQuoteSafetyPct(0.98)
                .spotMarginMinQuoteReserve(1.0)
                .spotMarginShortBaseBorrowSafetyPct(1.02)
                .spotMarginShortMinBaseReserve(0.0)
                .closeShortCoverBufferPct(1.002)
                .minBalanceReservePct(0.10)
                .aggressiveMinBalanceReservePct(0.05)
                .autoAdjustQuantity(true)
                .autoAdjustPrice(true)
                .allowMinQtyBumpInAggressiveMode(false)
                .minNotionalEnforced(true)
                .autoRecoveryEnabled(true)
                .recoveryCheckIntervalMillis(60_000L)
                .strategyProfile(StrategyProfile.SCALP_5M)
                .strategyProfileGateEnabled(false)
                .timeframeProfiles(timeframeProfiles)
                .maxScalingEntries(3)
                .maxAggregateRiskPct(0.05)
                .maxConsecutiveExecutionFailures(3)
                .maxConsecutiveSyncFailures(3)
                .aggressiveHardStopPoints(500.0)
                .aggressiveHardTakeProfitPoints(1500.0)
                .normalHardStopPoints(300.0)
                .normalHardTakeProfitPoints(600.0)
                .safeHardStopPoints(150.0)
                .safeHardTakeProfitPoints(300.0)
                .emergencyBorrowEnabled(false)
                .maxAggressivePartialCloses(2)
                .maxNormalPartialCloses(1)
                .maxSafePartialCloses(1)
                .minRiskRewardAfterStopTakeUpdate(1.0)
                .structuralGateEnabled(false)
                .structuralGateLiveEnabled(false)
                .feeAwareFilterEnabled(false)
                .feeAwareFilterMode(FeeAwareFilterMode.OBSERVE_ONLY)
                .adaptiveProtectionEnabled(false)
                .expansionEdgeEnabled(false)
                .expansionEdgeLiveEnabled(false)
                .expansionEdgeShortEnabled(false)
                .expansionEdgeShortLiveEnabled(false)
                .aiMarketDossierObserverEnabled(false)
                .aiObserverBeforeTechnicalRejectEnabled(false)
                .aiObserverLiveEnabled(false)
                .aiObserverOnlyWhenNearSetup(true)
                .aiObserverAllowOverrideTechnicalNone(false)
                .aiObserverAllowOverrideTechnicalNoneInSimulation(false)
                .aiObserverMinCycleGap(3)
                .aiObserverMaxCallsPerHour(12)
                .aiObserverMinConfidence(0.70)
                .outcomeHorizonCandles(12)
                .expansionEdgeMicroRangeLookback(6)
                .expansionEdgeRangeMedianLookback(20)
                .expansionEdgeVwapLookback(20)
                .expansionEdgeAtrLookback(14)
                .expansionEdgeLongMinVolumeRatio(1.2)
                .expansionEdgeShortMinVolumeRatio(1.5)
                .expansionEdgeLongMinCostCoverageRatio(1.5)
                .expansionEdgeShortMinCostCoverageRatio(2.0)
                .expansionEdgeMinRewardRisk(1.5)
                .minExpectedMoveCostMultiplier(1.5)
                .minTrendClassification("STRONG")
                .maxEntryWindowAge(3)
                .minVolumeRatio(1.0)
                .minCostCoverageRatio(1.5)
                .fallbackSpreadBps(1.0)
                .fallbackSlippageBps(2.0)
                .estimatedTakerFeeBps(10.0)
                .borrowCostLookaheadMinutes(60L)
                .estimatedBorrowHourlyBps(0.5)
                .partialCloseCostPenaltyMultiplier(1.0)
                .minReplayProfitFactorForLive(1.2)
                .minReplayExpectancyForLive(0.0)
                .maxReplayFeeRatioForLive(0.5)
                .maxReplayLateEntryRatioForLive(0.3)
                .maxReplayCompressionEntryRatioForLive(0.3)
                .minTradesForScenarioSelection(10)
                .candidateSelection(CandidateSelectionConfig.defaults())
                .executionHistoryFilePath(paths.executionHistoryFile().toString())
                .tradeHistoryFilePath(paths.tradeHistoryFile().toString())
                .positionStateFilePath(paths.positionStateFile().toString())
                .build();
    }

    /**
     * This record-style accessor sits beside Lombok's getEntryCalibration. Its name has no get
     * prefix, so Jackson does not detect it and does not write the calibration a second time.
     */
    public EntryCalibrationConfig entryCalibration() {
        return entryCalibration;
    }

    public CandidateSelectionConfig candidateSelection() {
        return candidateSelection;
    }

    /**
     * This getter and the five below it forward to the calibration. Because their names start with
     * get, Jackson writes each one as a top-level property. Each throws NullPointerException when
     * entryCalibration is null.
     */
    public int getRsiFastPeriod() {
        return entryCalibration.getRsiFastPeriod();
    }

    public int getRsiSlowPeriod() {
        return entryCalibration.getRsiSlowPeriod();
    }

    public double getLongRsiMin() {
        return entryCalibration.getLongRsiMin();
    }

    public double getLongRsiMax() {
        return entryCalibration.getLongRsiMax();
    }

    public double getShortRsiMin() {
        return entryCalibration.getShortRsiMin();
    }

    public double getShortRsiMax() {
        return entryCalibration.getShortRsiMax();
    }

    /**
     * The loaders rebuild the calibration without EMA periods, so a loaded config uses
     * emaFastPeriod here unless a calibration with its own EMA periods was set.
     */
    public int activeEmaFastPeriod() {
        // For example, a calibration fast period of 12 gives 12 whatever emaFastPeriod holds. A
        // calibration value of 0, or no calibration at all, falls back to emaFastPeriod, say 9.
        return entryCalibration != null && entryCalibration.getEmaFastPeriod() > 0
                ? entryCalibration.getEmaFastPeriod()
                : emaFastPeriod;
    }

    public int activeEmaSlowPeriod() {
        // This follows the same rule as activeEmaFastPeriod: a positive calibration slow period
        // wins, and otherwise emaSlowPeriod is used.
        return entryCalibration != null && entryCalibration.getEmaSlowPeriod() > 0
                ? entryCalibration.getEmaSlowPeriod()
                : emaSlowPeriod;
    }

    /**
     * The calibration's slow RSI period, which validation keeps at 1 or more, or rsiPeriod when no
     * calibration is set.
     */
    public int activeRsiPeriod() {
        // A calibration slow RSI period of 0 or less also falls back to rsiPeriod, just as a null
        // calibration does.
        return entryCalibration != null && entryCalibration.getRsiSlowPeriod() > 0
                ? entryCalibration.getRsiSlowPeriod()
                : rsiPeriod;
    }
}
