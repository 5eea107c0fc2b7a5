/*
 * Collects SELL candidates from candidate-selection paper scenarios and pairs each with its
 * immediate-baseline simulated trade and an RSI and structure context snapshot. It then replays
 * every sample against each RSI variant so the variants can be compared on the same trades. record
 * is called per decision point and only appends to the shared seenCandidates and samples state.
 * report reads that state without clearing it, so each call reflects every sample recorded so far.
 * All accept or reject outcomes come from evaluate, and the variant reports, bucket aggregates,
 * trade rows and summary are all derived from one sample list.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.indicator.RelativeStrengthIndexCalculator;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Estudo paper-only de RSI estrutural para SELL 5m.
 *
 * <p>Compara variantes de RSI sobre as mesmas amostras SELL elegíveis, agregando resultado por variante
 * e por faixa de RSI.</p>
 */
public class SellRsiStructuralStudyAuditor {
    /**
     * Fixed bucket order used by bucketAnalysis, so every bucket appears in the report even when
     * empty. The labels must match the strings returned by bucket, or samples will silently fall
     * outside every bucket.
     */
    public static final List<String> RSI_BUCKETS = List.of(
            "RSI_00_30",
            "RSI_30_40",
            "RSI_40_50",
            "RSI_50_60",
            "RSI_60_70",
            "RSI_70_100"
    );

    /**
     * Decimal places for money and ratio outputs. RSI, slope and volume values are kept at 4
     * places instead.
     */
    private static final int SCALE = 8;
    /**
     * A slope at or below this threshold counts as bearish. For example, RSI falling from 52.20 to
     * 52.00 gives a slope of -0.20, which is above -0.25 and is rejected.
     */
    private static final BigDecimal RSI_SLOPE_MIN_BEARISH = new BigDecimal("-0.2500");
    /**
     * Inclusive threshold: an RSI of exactly 30.0000 is vetoed by the extreme-only variant.
     */
    private static final BigDecimal EXTREME_OVERSOLD_VETO = new BigDecimal("30.0000");

    /**
     * Used twice: record uses it to filter candidates, and context uses it to fill costOk.
     */
    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy = new EconomicRecoveryPromotionPolicy();
    private final EconomicRecoveryScaledEntrySimulator scaledEntrySimulator = new EconomicRecoveryScaledEntrySimulator();
    private final RelativeStrengthIndexCalculator rsiCalculator = new RelativeStrengthIndexCalculator();
    /**
     * Holds candidate ids already handled across all record calls. A repeated id is skipped before
     * any eligibility check, so a candidate is sampled at most once per auditor instance.
     */
    private final Set<String> seenCandidates = new HashSet<>();
    /**
     * One entry per accepted candidate, in record order. Every part of report iterates this list.
     */
    private final List<StudySample> samples = new ArrayList<>();

    /**
     * Candidates are dropped in this order: missing id or already seen, non-SELL or not eligible,
     * then no baseline simulation result. decisionIndex serves as both the simulation start and
     * the candle index for the RSI context.
     */
    public void record(PaperTestScenario scenario,
                       AgentConfig config,
                       List<CandidateOutcomeDiagnostics> outcomes,
                       IndicatorResult indicators,
                       List<MarketData> candles,
                       int decisionIndex,
                       PaperTestConfig paperConfig,
                       String timeframe) {
        // Scenarios outside candidate selection are ignored entirely, and so are null or empty
        // outcome lists.
        if (!isCandidateSelectionScenario(scenario) || outcomes == null || outcomes.isEmpty()) {
            return;
        }
        for (CandidateOutcomeDiagnostics outcome : outcomes) {
            StrategyCandidate candidate = StrategyCandidate.fromOutcome(outcome);
            // The set's add returns false for an id already present, so this one call both tests
            // for and records the id. An id is marked seen even if the candidate is rejected on
            // the next check.
            if (candidate == null || candidate.getCandidateId() == null || !seenCandidates.add(candidate.getCandidateId())) {
                continue;
            }
            if (candidate.getSide() != SignalType.SELL || !economicRecoveryPolicy.isEligible(candidate)) {
                continue;
            }
            // The simulator returns several scaled-entry variants. Only the immediate-baseline one
            // is kept as the trade that every RSI variant is judged against.
            List<EconomicRecoveryScaledTradeDiagnostic> variants = scaledEntrySimulator
                    .simulateCandidateOpportunity(candidate, null, candles, decisionIndex, paperConfig, timeframe);
            EconomicRecoveryScaledTradeDiagnostic base = variants.stream()
                    .filter(item -> EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE.name().equals(item.variant()))
                    .findFirst()
                    .orElse(null);
            // Without a baseline trade there is nothing to score, so the candidate is skipped; it
            // has already been marked seen.
            if (base == null) {
                continue;
            }
            RsiStudyContext context = context(config, indicators, candles, decisionIndex, candidate);
            samples.add(new StudySample(candidate, base, context));
        }
    }

    /**
     * An empty report is returned when nothing was recorded. Otherwise every variant, including
     * those with no accepted trades, is reported in enum declaration order.
     */
    public SellRsiStructuralStudyReport report() {
        if (samples.isEmpty()) {
            return SellRsiStructuralStudyReport.empty();
        }
        Map<String, SellRsiStructuralStudyVariantReport> variants = new LinkedHashMap<>();
        // accepted and rejected are computed in separate passes. Both call evaluate on the same
        // inputs, so for each variant the accepted count plus the reject counts equals
        // samples.size().
        Map<SellRsiStructuralStudyVariant, List<VariantSample>> acceptedByVariant = acceptedByVariant();
        Map<SellRsiStructuralStudyVariant, Map<String, Long>> rejected = rejectsByVariant();
        for (SellRsiStructuralStudyVariant variant : SellRsiStructuralStudyVariant.values()) {
            List<VariantSample> accepted = acceptedByVariant.getOrDefault(variant, List.of());
            variants.put(variant.name(), variantReport(variant, accepted, rejected.getOrDefault(variant, Map.of())));
        }
        // Bucket aggregates use all samples, whatever variant accepts them, so buckets describe
        // the raw SELL population rather than any single filter.
        Map<String, SellRsiBucketAggregate> buckets = bucketAnalysis();
        List<SellRsiStructuralTradeDiagnostic> tradeDiagnostics = tradeDiagnostics();
        SellRsiStructuralStudySummary summary = summary(variants, buckets);
        return new SellRsiStructuralStudyReport(
                "SELL_5M_RSI_STRUCTURAL_STUDY",
                samples.size(),
                variants,
                buckets,
                tradeDiagnostics,
                summary
        );
    }

    /**
     * Builds a context directly from caller values and runs evaluate on it. A null RSI becomes
     * zero, so a null rsi lands in RSI_00_30 and is vetoed by the extreme-only variant. Slope is
     * rsi minus rsiPrevious rounded to 4 places. Relative volume is fixed at 1 and the timestamp
     * is null, since neither affects evaluate.
     */
    public VariantDecision evaluateVariantForTesting(SellRsiStructuralStudyVariant variant,
                                                     BigDecimal rsi,
                                                     BigDecimal rsiPrevious,
                                                     BigDecimal rsiOlder,
                                                     boolean currentSellRsiOk,
                                                     boolean downtrend,
                                                     boolean volumeOk,
                                                     Boolean vwapAlignment,
                                                     boolean costOk,
                                                     BigDecimal close,
                                                     BigDecimal high,
                                                     BigDecimal recentHigh) {
        return evaluate(variant, new RsiStudyContext(
                value(rsi),
                value(rsiPrevious),
                value(rsi).subtract(value(rsiPrevious)).setScale(4, RoundingMode.HALF_UP),
                value(rsiOlder),
                bucket(value(rsi)),
                currentSellRsiOk,
                downtrend,
                volumeOk,
                vwapAlignment,
                costOk,
                value(close),
                value(high),
                value(recentHigh),
                BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP),
                null
        ));
    }

    /**
     * Every variant starts with an empty list, so result.get never returns null in the loop below.
     * Each sample is tested against all variants, so one sample can count toward several variants.
     */
    private Map<SellRsiStructuralStudyVariant, List<VariantSample>> acceptedByVariant() {
        Map<SellRsiStructuralStudyVariant, List<VariantSample>> result = new EnumMap<>(SellRsiStructuralStudyVariant.class);
        for (SellRsiStructuralStudyVariant variant : SellRsiStructuralStudyVariant.values()) {
            result.put(variant, new ArrayList<>());
        }
        for (StudySample sample : samples) {
            for (SellRsiStructuralStudyVariant variant : SellRsiStructuralStudyVariant.values()) {
                VariantDecision decision = evaluate(variant, sample.context());
                if (decision.accepted()) {
                    result.get(variant).add(new VariantSample(sample, decision));
                }
            }
        }
        return result;
    }

    /**
     * Counts rejections per reason string. The LinkedHashMap keeps first-seen order, but
     * variantReport later passes it through Map.copyOf, whose iteration order is unspecified.
     */
    private Map<SellRsiStructuralStudyVariant, Map<String, Long>> rejectsByVariant() {
        Map<SellRsiStructuralStudyVariant, Map<String, Long>> result = new EnumMap<>(SellRsiStructuralStudyVariant.class);
        for (SellRsiStructuralStudyVariant variant : SellRsiStructuralStudyVariant.values()) {
            Map<String, Long> rejects = new LinkedHashMap<>();
            for (StudySample sample : samples) {
                VariantDecision decision = evaluate(variant, sample.context());
                if (!decision.accepted()) {
                    rejects.merge(decision.reason(), 1L, Long::sum);
                }
            }
            result.put(variant, rejects);
        }
        return result;
    }

    /**
     * Pnl comes from the simulated baseline trade, while MFE and coverage come from the
     * candidate's own outcome fields. All totals and averages cover accepted samples only, and
     * each average is zero when the list is empty.
     */
    private SellRsiStructuralStudyVariantReport variantReport(SellRsiStructuralStudyVariant variant,
                                                              List<VariantSample> accepted,
                                                              Map<String, Long> rejects) {
        BigDecimal netPnl = sum(accepted.stream().map(item -> item.sample().trade().netPnl()).toList());
        BigDecimal averageMfe = average(accepted.stream().map(item -> item.sample().candidate().getMfeAfterCost()).toList());
        BigDecimal averageCoverage = average(accepted.stream().map(item -> item.sample().candidate().getMfeCostCoverageRatio()).toList());
        return new SellRsiStructuralStudyVariantReport(
                variant.name(),
                samples.size(),
                accepted.size(),
                accepted.size(),
                accepted.size(),
                netPnl,
                expectancy(accepted),
                profitFactor(accepted),
                feeRatio(accepted),
                winRate(accepted),
                maxLoss(accepted),
                averageMfe,
                averageCoverage,
                exitReasonAggregation(accepted),
                Map.copyOf(rejects)
        );
    }

    /**
     * Samples are matched by the bucket label stored in their context, which bucket fixed when the
     * sample was recorded.
     */
    private Map<String, SellRsiBucketAggregate> bucketAnalysis() {
        Map<String, SellRsiBucketAggregate> result = new LinkedHashMap<>();
        for (String bucket : RSI_BUCKETS) {
            List<StudySample> inBucket = samples.stream()
                    .filter(sample -> bucket.equals(sample.context().rsiBucket()))
                    .toList();
            result.put(bucket, bucketAggregate(inBucket));
        }
        return result;
    }

    /**
     * Expectancy here is net divided by count at 8 places; for example, a net of 12 over 4 samples
     * gives 3.00000000.
     */
    private SellRsiBucketAggregate bucketAggregate(List<StudySample> inBucket) {
        BigDecimal net = sum(inBucket.stream().map(item -> item.trade().netPnl()).toList());
        return new SellRsiBucketAggregate(
                inBucket.size(),
                net,
                inBucket.isEmpty() ? zero() : net.divide(BigDecimal.valueOf(inBucket.size()), SCALE, RoundingMode.HALF_UP),
                winRateSamples(inBucket),
                profitFactorSamples(inBucket),
                feeRatioSamples(inBucket)
        );
    }

    /**
     * Emits one row per sample per variant, giving samples times variant count rows in total. The
     * decision is recomputed, so a row's accepted flag matches the variant report.
     */
    private List<SellRsiStructuralTradeDiagnostic> tradeDiagnostics() {
        List<SellRsiStructuralTradeDiagnostic> rows = new ArrayList<>();
        for (StudySample sample : samples) {
            for (SellRsiStructuralStudyVariant variant : SellRsiStructuralStudyVariant.values()) {
                VariantDecision decision = evaluate(variant, sample.context());
                RsiStudyContext context = sample.context();
                EconomicRecoveryScaledTradeDiagnostic trade = sample.trade();
                rows.add(new SellRsiStructuralTradeDiagnostic(
                        variant.name(),
                        sample.candidate().getCandleIndex(),
                        sample.candidate().getTimestamp() == null ? context.timestamp() : sample.candidate().getTimestamp(),
                        sample.candidate().getSide(),
                        context.close(),
                        context.rsi(),
                        context.rsiPrevious(),
                        context.rsiSlope(),
                        context.rsiBucket(),
                        context.currentSellRsiOk(),
                        decision.accepted(),
                        decision.accepted() ? "ACCEPTED" : decision.reason(),
                        structuralContext(context),
                        vwapText(context.vwapAlignment()),
                        context.downtrend() ? "EMA_FAST_BELOW_SLOW" : "EMA_NOT_BEARISH",
                        context.volumeRelative(),
                        sample.candidate().getMfeAfterCost(),
                        sample.candidate().getMfeCostCoverageRatio(),
                        trade.netPnl(),
                        trade.exitReason()
                ));
            }
        }
        return rows;
    }

    /**
     * The recommendation follows a fixed priority: extremeOnlyBetter wins over
     * currentTooRestrictive, and if neither holds the default text is used.
     */
    private SellRsiStructuralStudySummary summary(Map<String, SellRsiStructuralStudyVariantReport> variants,
                                                  Map<String, SellRsiBucketAggregate> buckets) {
        String bestNet = bestVariant(variants, Metric.NET);
        String bestExpectancy = bestVariant(variants, Metric.EXPECTANCY);
        String bestFeeRatio = bestVariant(variants, Metric.FEE_RATIO_LOW);
        String bestBucket = bestBucket(buckets, true);
        String worstBucket = bestBucket(buckets, false);
        SellRsiStructuralStudyVariantReport current = variants.get(SellRsiStructuralStudyVariant.SELL_RSI_CURRENT_BASELINE.name());
        SellRsiStructuralStudyVariantReport disabled = variants.get(SellRsiStructuralStudyVariant.SELL_RSI_DISABLED_SHADOW.name());
        SellRsiStructuralStudyVariantReport extreme = variants.get(SellRsiStructuralStudyVariant.SELL_RSI_EXTREME_ONLY_VETO.name());
        // True only when disabling RSI adds trades and also raises net pnl above the current
        // baseline.
        boolean currentTooRestrictive = disabled != null && current != null
                && disabled.trades() > current.trades()
                && value(disabled.netPnl()).compareTo(value(current.netPnl())) > 0;
        // Also requires the extreme-only variant to keep at least half the samples, with a floor
        // of 1. For example, 7 samples need 3 trades and 1 sample needs 1. A missing baseline
        // report is compared as zero net pnl.
        boolean extremeOnlyBetter = extreme != null && value(extreme.netPnl()).compareTo(value(current == null ? BigDecimal.ZERO : current.netPnl())) > 0
                && extreme.trades() >= Math.max(1, samples.size() / 2);
        String next = extremeOnlyBetter
                ? "RODAR_SELL_5M_RSI_EXTREME_ONLY_VETO_FORA_DA_JANELA_COM_SAIDA_OPERACIONAL"
                : currentTooRestrictive
                ? "COMPARAR_RSI_SLOPE_RELATIVE_WEAKNESS_E_EXTREME_VETO_EM_AMOSTRA_MAIOR"
                : "MANTER_SELL_5M_BLOQUEADO_E_AUDITAR_OUTROS_FILTROS_POS_RSI";
        return new SellRsiStructuralStudySummary(
                bestNet,
                bestExpectancy,
                bestFeeRatio,
                bestBucket,
                worstBucket,
                currentTooRestrictive,
                extremeOnlyBetter,
                next
        );
    }

    /**
     * Structural gates run first and in a fixed order: cost, then EMA trend, then volume. A sample
     * failing several gates is therefore always reported under the first one, and these rejections
     * hit every variant alike. Only samples that pass all three reach the variant-specific RSI
     * rule.
     */
    private VariantDecision evaluate(SellRsiStructuralStudyVariant variant, RsiStudyContext context) {
        if (variant == null || context == null) {
            return new VariantDecision(false, "RSI_STUDY_INPUT_UNAVAILABLE");
        }
        if (!context.costOk()) {
            return new VariantDecision(false, "STRUCTURE_REJECT_COST_NOT_ECONOMIC");
        }
        if (!context.downtrend()) {
            return new VariantDecision(false, "STRUCTURE_REJECT_EMA_NOT_BEARISH");
        }
        if (!context.volumeOk()) {
            return new VariantDecision(false, "STRUCTURE_REJECT_VOLUME_BELOW_THRESHOLD");
        }
        return switch (variant) {
            case SELL_RSI_CURRENT_BASELINE -> context.currentSellRsiOk()
                    ? new VariantDecision(true, "CURRENT_SELL_RSI_OK")
                    : new VariantDecision(false, "RSI_REJECT_CURRENT_SELL_RSI_FALSE");
            // Accepts every sample that passed the structural gates, which makes it the upper
            // bound on trades for every other variant.
            case SELL_RSI_DISABLED_SHADOW -> new VariantDecision(true, "RSI_DISABLED_SHADOW_ACCEPT");
            case SELL_RSI_SLOPE_BEARISH -> context.rsiSlope().compareTo(RSI_SLOPE_MIN_BEARISH) <= 0
                    ? new VariantDecision(true, "RSI_SLOPE_BEARISH_ACCEPT")
                    : new VariantDecision(false, "RSI_REJECT_SLOPE_NOT_BEARISH");
            case SELL_RSI_RELATIVE_WEAKNESS -> relativeWeakness(context)
                    ? new VariantDecision(true, "RSI_RELATIVE_WEAKNESS_ACCEPT")
                    : new VariantDecision(false, "RSI_REJECT_NO_RELATIVE_WEAKNESS");
            case SELL_RSI_OVERBOUGHT_REJECTION -> overboughtRejection(context)
                    ? new VariantDecision(true, "RSI_OVERBOUGHT_REJECTION_ACCEPT")
                    : new VariantDecision(false, "RSI_REJECT_NO_OVERBOUGHT_REJECTION");
            case SELL_RSI_EXTREME_ONLY_VETO -> context.rsi().compareTo(EXTREME_OVERSOLD_VETO) <= 0
                    ? new VariantDecision(false, "RSI_EXTREME_ONLY_VETO_OVERSOLD_REBOUND_RISK")
                    : new VariantDecision(true, "RSI_EXTREME_ONLY_ACCEPT");
            // This variant ignores RSI, and a null alignment is accepted through vwapCompatible.
            case SELL_NO_RSI_STRUCTURE_VWAP_EMA_ONLY -> vwapCompatible(context.vwapAlignment())
                    ? new VariantDecision(true, "NO_RSI_STRUCTURE_VWAP_EMA_ACCEPT")
                    : new VariantDecision(false, "STRUCTURE_REJECT_VWAP_NOT_BEARISH");
        };
    }

    /**
     * Both conditions must hold. The retest part passes if there is no positive recent high, if
     * the candle high is within 0.5% of it, or if the close is within 1.5% of it. For example,
     * with a recent high of 100, a high of 99.6 passes because the limit is 99.5. The RSI part
     * passes if RSI is at or below the larger of the previous and older readings, or if the slope
     * is negative.
     */
    private boolean relativeWeakness(RsiStudyContext context) {
        BigDecimal recentHigh = value(context.recentHigh());
        boolean laterStrategyStillRetestUseful = recentHigh.compareTo(BigDecimal.ZERO) <= 0
                || context.high().compareTo(recentHigh.multiply(new BigDecimal("0.9950"))) >= 0
                || context.close().compareTo(recentHigh.multiply(new BigDecimal("0.9850"))) >= 0;
        boolean rsiDidNotConfirmNewHigh = context.rsi().compareTo(context.rsiPrevious().max(context.rsiOlder())) <= 0
                || context.rsiSlope().compareTo(BigDecimal.ZERO) < 0;
        return laterStrategyStillRetestUseful && rsiDidNotConfirmNewHigh;
    }

    /**
     * Accepts when the previous RSI was at least 60 and RSI then fell, as with 62 falling to 60.
     * It also accepts when RSI is between 55 and 70 inclusive and fell by at least 1 point, as
     * with a slope of -1.5 at 58.
     */
    private boolean overboughtRejection(RsiStudyContext context) {
        boolean wasOverbought = context.rsiPrevious().compareTo(new BigDecimal("60.0")) >= 0;
        boolean stopsNewHigh = context.rsi().compareTo(context.rsiPrevious()) < 0;
        boolean midTrendWeakness = context.rsi().compareTo(new BigDecimal("55.0")) >= 0
                && context.rsi().compareTo(new BigDecimal("70.0")) <= 0
                && context.rsiSlope().compareTo(new BigDecimal("-1.0000")) <= 0;
        return (wasOverbought && stopsNewHigh) || midTrendWeakness;
    }

    /**
     * Current RSI comes from the supplied indicators. The previous and older values are recomputed
     * from candle closes one and two bars back.
     */
    private RsiStudyContext context(AgentConfig config,
                                    IndicatorResult indicators,
                                    List<MarketData> candles,
                                    int candleIndex,
                                    StrategyCandidate candidate) {
        BigDecimal rsi = indicators == null ? zero() : value(indicators.getRsi());
        // The fallback chain means that when history is too short, previous equals the current
        // RSI, so the slope is 0. In that case older equals previous.
        BigDecimal previous = rsiAt(config, candles, candleIndex - 1, rsi);
        BigDecimal older = rsiAt(config, candles, candleIndex - 2, previous);
        // The config's short RSI bounds are inclusive on both ends. A null config makes this
        // false, which the current-baseline variant then rejects.
        boolean currentSellRsiOk = config != null
                && rsi.compareTo(BigDecimal.valueOf(config.getShortRsiMin())) >= 0
                && rsi.compareTo(BigDecimal.valueOf(config.getShortRsiMax())) <= 0;
        boolean downtrend = indicators != null && value(indicators.getEmaFast()).compareTo(value(indicators.getEmaSlow())) < 0;
        BigDecimal volumeRelative = volumeRatio(indicators);
        // Compares relative volume with a threshold that depends on execution mode. For example, a
        // volume of 140 against an average of 200 gives 0.7000, which passes in NORMAL mode.
        boolean volumeOk = volumeRelative.compareTo(softVolumeRatio(config)) >= 0;
        // The index is clamped into the list, so an out-of-range decisionIndex reads the first or
        // last candle instead of throwing.
        MarketData candle = candles == null || candles.isEmpty() ? null : candles.get(Math.max(0, Math.min(candleIndex, candles.size() - 1)));
        BigDecimal close = candle == null ? zero() : value(candle.getClose());
        BigDecimal high = candle == null ? close : value(candle.getHigh());
        BigDecimal recentHigh = recentHigh(candles, candleIndex, 6);
        return new RsiStudyContext(
                rsi.setScale(4, RoundingMode.HALF_UP),
                previous.setScale(4, RoundingMode.HALF_UP),
                rsi.subtract(previous).setScale(4, RoundingMode.HALF_UP),
                older.setScale(4, RoundingMode.HALF_UP),
                bucket(rsi),
                currentSellRsiOk,
                downtrend,
                volumeOk,
                candidate == null ? null : candidate.getVwapAlignment(),
                candidate != null && economicRecoveryPolicy.isEligible(candidate),
                close,
                high,
                recentHigh,
                volumeRelative,
                candle == null ? null : candle.getTimestamp()
        );
    }

    /**
     * The calculator is given closes from index 0 through candleIndex inclusive. An index below
     * the RSI period, past the list, or a calculator exception all yield the fallback instead. The
     * period defaults to 14 without a config.
     */
    private BigDecimal rsiAt(AgentConfig config, List<MarketData> candles, int candleIndex, BigDecimal fallback) {
        int period = config == null ? 14 : config.activeRsiPeriod();
        if (candles == null || candleIndex < period || candleIndex >= candles.size()) {
            return value(fallback);
        }
        try {
            List<BigDecimal> closes = candles.subList(0, candleIndex + 1).stream().map(MarketData::getClose).toList();
            return rsiCalculator.calculate(closes, period);
        } catch (RuntimeException ignored) {
            return value(fallback);
        }
    }

    /**
     * Returns the highest high over up to lookback candles ending at the clamped index. For
     * example, index 10 with lookback 6 scans indexes 5 through 10. Null highs count as zero, and
     * so does an empty list.
     */
    private BigDecimal recentHigh(List<MarketData> candles, int candleIndex, int lookback) {
        if (candles == null || candles.isEmpty()) {
            return zero();
        }
        int end = Math.max(0, Math.min(candleIndex, candles.size() - 1));
        int start = Math.max(0, end - lookback + 1);
        BigDecimal high = zero();
        for (int i = start; i <= end; i++) {
            high = high.max(value(candles.get(i).getHigh()));
        }
        return high;
    }

    /**
     * Only variants with at least one trade compete, and the result is "NONE" when no variant has
     * a trade.
     */
    private String bestVariant(Map<String, SellRsiStructuralStudyVariantReport> variants, Metric metric) {
        return variants.values().stream()
                .filter(item -> item.trades() > 0)
                .max((left, right) -> metricValue(left, metric).compareTo(metricValue(right, metric)))
                .map(SellRsiStructuralStudyVariantReport::variant)
                .orElse("NONE");
    }

    private BigDecimal metricValue(SellRsiStructuralStudyVariantReport report, Metric metric) {
        return switch (metric) {
            case NET -> value(report.netPnl());
            case EXPECTANCY -> value(report.expectancy());
            // The fee ratio is negated so that taking the maximum selects the lowest ratio. A
            // report with no trades gets a very low value so it can never win.
            case FEE_RATIO_LOW -> report.trades() <= 0 ? new BigDecimal("-999999.00000000") : value(report.feeRatio()).negate();
        };
    }

    /**
     * Picks the bucket with the highest expectancy when best is true and the lowest otherwise,
     * skipping empty buckets. On ties the earlier bucket in RSI_BUCKETS order is kept.
     */
    private String bestBucket(Map<String, SellRsiBucketAggregate> buckets, boolean best) {
        return buckets.entrySet().stream()
                .filter(entry -> entry.getValue().candidates() > 0)
                .reduce((left, right) -> {
                    BigDecimal l = left.getValue().expectancy();
                    BigDecimal r = right.getValue().expectancy();
                    int compare = l.compareTo(r);
                    return best ? compare >= 0 ? left : right : compare <= 0 ? left : right;
                })
                .map(Map.Entry::getKey)
                .orElse("NONE");
    }

    /**
     * Groups accepted trades by exit reason, with a null reason grouped as "UNKNOWN", in order of
     * first appearance.
     */
    private Map<String, ExitReasonCostAggregate> exitReasonAggregation(List<VariantSample> accepted) {
        return accepted.stream()
                .collect(Collectors.groupingBy(
                        item -> item.sample().trade().exitReason() == null ? "UNKNOWN" : item.sample().trade().exitReason(),
                        LinkedHashMap::new,
                        Collectors.collectingAndThen(Collectors.toList(), this::exitAggregate)
                ));
    }

    /**
     * Each figure is a per-trade average over the group. Win rate and profit factor are computed
     * on the same group.
     */
    private ExitReasonCostAggregate exitAggregate(List<VariantSample> accepted) {
        BigDecimal gross = average(accepted.stream().map(item -> item.sample().trade().grossPnl()).toList());
        BigDecimal fees = average(accepted.stream().map(item -> item.sample().trade().totalFees()).toList());
        BigDecimal net = average(accepted.stream().map(item -> item.sample().trade().netPnl()).toList());
        BigDecimal mfe = average(accepted.stream().map(item -> item.sample().trade().mfe()).toList());
        BigDecimal mae = average(accepted.stream().map(item -> item.sample().trade().mae()).toList());
        BigDecimal bars = average(accepted.stream().map(item -> BigDecimal.valueOf(item.sample().trade().barsHeld())).toList());
        return new ExitReasonCostAggregate(
                accepted.size(),
                gross,
                fees,
                net,
                mfe,
                mae,
                bars,
                winRate(accepted),
                profitFactor(accepted)
        );
    }

    private BigDecimal expectancy(List<VariantSample> accepted) {
        return accepted.isEmpty() ? zero() : sum(accepted.stream().map(item -> item.sample().trade().netPnl()).toList())
                .divide(BigDecimal.valueOf(accepted.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * A win is a net pnl strictly above zero, so break-even trades count as losses in the rate.
     * For example, 3 wins in 4 trades gives 0.75000000.
     */
    private BigDecimal winRate(List<VariantSample> accepted) {
        return accepted.isEmpty() ? zero() : BigDecimal.valueOf(accepted.stream()
                        .filter(item -> value(item.sample().trade().netPnl()).compareTo(BigDecimal.ZERO) > 0)
                        .count())
                .divide(BigDecimal.valueOf(accepted.size()), SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal winRateSamples(List<StudySample> accepted) {
        return accepted.isEmpty() ? zero() : BigDecimal.valueOf(accepted.stream()
                        .filter(item -> value(item.trade().netPnl()).compareTo(BigDecimal.ZERO) > 0)
                        .count())
                .divide(BigDecimal.valueOf(accepted.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Uses net pnl: positive values are summed as gains and the absolute values of negative ones
     * as losses. Zero values count in neither.
     */
    private BigDecimal profitFactor(List<VariantSample> accepted) {
        BigDecimal gains = sum(accepted.stream().map(item -> item.sample().trade().netPnl())
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) > 0)
                .toList());
        BigDecimal losses = sum(accepted.stream().map(item -> item.sample().trade().netPnl())
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) < 0)
                .map(value -> value(value).abs())
                .toList());
        return profitFactor(gains, losses);
    }

    /**
     * Same rule as profitFactor, applied to samples without a variant decision, for bucket
     * aggregates.
     */
    private BigDecimal profitFactorSamples(List<StudySample> accepted) {
        BigDecimal gains = sum(accepted.stream().map(item -> item.trade().netPnl())
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) > 0)
                .toList());
        BigDecimal losses = sum(accepted.stream().map(item -> item.trade().netPnl())
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) < 0)
                .map(value -> value(value).abs())
                .toList());
        return profitFactor(gains, losses);
    }

    /**
     * Gains of 30 against losses of 10 give 3.00000000. With no losses the result is capped at
     * 999999 when there are gains, or zero when there are none.
     */
    private BigDecimal profitFactor(BigDecimal gains, BigDecimal losses) {
        if (losses.compareTo(BigDecimal.ZERO) <= 0) {
            return gains.compareTo(BigDecimal.ZERO) > 0 ? new BigDecimal("999999.00000000") : zero();
        }
        return gains.divide(losses, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Sums total fees and gross pnl over accepted trades before dividing.
     */
    private BigDecimal feeRatio(List<VariantSample> accepted) {
        return feeRatio(
                sum(accepted.stream().map(item -> item.sample().trade().totalFees()).toList()),
                sum(accepted.stream().map(item -> item.sample().trade().grossPnl()).toList())
        );
    }

    private BigDecimal feeRatioSamples(List<StudySample> accepted) {
        return feeRatio(
                sum(accepted.stream().map(item -> item.trade().totalFees()).toList()),
                sum(accepted.stream().map(item -> item.trade().grossPnl()).toList())
        );
    }

    /**
     * Uses absolute values, so a losing gross still gives a positive ratio. For example, fees of 2
     * against a gross of -8 give 0.25000000. A gross of zero returns zero instead of dividing.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal gross) {
        if (gross.abs().compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        return fees.abs().divide(gross.abs(), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Reported as a positive size. Net pnls of -3 and 5 give 3, while all-positive trades or an
     * empty list give 0.
     */
    private BigDecimal maxLoss(List<VariantSample> accepted) {
        return accepted.stream()
                .map(item -> value(item.sample().trade().netPnl()))
                .min(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO)
                .min(BigDecimal.ZERO)
                .abs()
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Null list entries count as zero and are included in the divisor.
     */
    private BigDecimal average(List<BigDecimal> values) {
        List<BigDecimal> safe = values == null ? List.of() : values.stream().map(this::value).toList();
        return safe.isEmpty() ? zero() : safe.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(safe.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Null entries and a null list count as zero. The total is always at SCALE places.
     */
    private BigDecimal sum(List<BigDecimal> values) {
        return (values == null ? List.<BigDecimal>of() : values).stream()
                .map(this::value)
                .reduce(zero(), BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Without indicators the ratio is zero, which fails every volume threshold. A non-positive
     * average instead returns 1, which passes every mode's threshold.
     */
    private BigDecimal volumeRatio(IndicatorResult indicators) {
        if (indicators == null) {
            return zero();
        }
        BigDecimal avgVolume = value(indicators.getAvgVolume());
        if (avgVolume.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP);
        }
        return value(indicators.getVolume()).divide(avgVolume, 4, RoundingMode.HALF_UP);
    }

    /**
     * A null config or null mode is treated as NORMAL.
     */
    private BigDecimal softVolumeRatio(AgentConfig config) {
        ExecutionMode mode = config == null || config.getExecutionMode() == null
                ? ExecutionMode.NORMAL
                : config.getExecutionMode();
        return switch (mode) {
            case SAFE -> new BigDecimal("0.85");
            case NORMAL -> new BigDecimal("0.70");
            case AGGRESSIVE -> new BigDecimal("0.50");
        };
    }

    /**
     * Each bucket includes its lower bound and excludes its upper one, so 30 maps to RSI_30_40 and
     * 70 or above maps to RSI_70_100. A null RSI is treated as 0.
     */
    private static String bucket(BigDecimal rsi) {
        BigDecimal value = rsi == null ? BigDecimal.ZERO : rsi;
        if (value.compareTo(new BigDecimal("30")) < 0) {
            return "RSI_00_30";
        }
        if (value.compareTo(new BigDecimal("40")) < 0) {
            return "RSI_30_40";
        }
        if (value.compareTo(new BigDecimal("50")) < 0) {
            return "RSI_40_50";
        }
        if (value.compareTo(new BigDecimal("60")) < 0) {
            return "RSI_50_60";
        }
        if (value.compareTo(new BigDecimal("70")) < 0) {
            return "RSI_60_70";
        }
        return "RSI_70_100";
    }

    /**
     * An unknown alignment passes, so samples whose outcome lacks VWAP data are not filtered out
     * by the VWAP-only variant.
     */
    private boolean vwapCompatible(Boolean vwapAlignment) {
        return vwapAlignment == null || Boolean.TRUE.equals(vwapAlignment);
    }

    private String vwapText(Boolean vwapAlignment) {
        return vwapAlignment == null ? "UNKNOWN_NOT_AVAILABLE_IN_OUTCOME" : String.valueOf(vwapAlignment);
    }

    private String structuralContext(RsiStudyContext context) {
        return "downtrend=" + context.downtrend()
                + " volumeOk=" + context.volumeOk()
                + " costOk=" + context.costOk()
                + " vwapAlignment=" + vwapText(context.vwapAlignment());
    }

    /**
     * Null-to-zero helper used throughout, so that comparisons and sums never receive null.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? zero() : value;
    }

    /**
     * A new scale-8 zero on each call, so zero results print with the same precision as computed
     * ones.
     */
    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Matches any scenario name with the candidate_selection prefix, plus one scenario matched by
     * its exact name.
     */
    private boolean isCandidateSelectionScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && (scenario.name().startsWith("candidate_selection")
                || "sell_5m_vwap_guard_promotion_readiness_report".equals(scenario.name()));
    }

    /**
     * Returned to callers: reason holds either the rejection code or the acceptance code for the
     * variant.
     */
    public record VariantDecision(boolean accepted, String reason) {
    }

    private enum Metric {
        NET,
        EXPECTANCY,
        FEE_RATIO_LOW
    }

    /**
     * trade is the immediate-baseline simulated result and context the snapshot taken at record
     * time. Both are fixed once the sample is added.
     */
    private record StudySample(StrategyCandidate candidate,
                               EconomicRecoveryScaledTradeDiagnostic trade,
                               RsiStudyContext context) {
    }

    /**
     * Pairs a sample with the decision of the variant whose list it sits in.
     */
    private record VariantSample(StudySample sample,
                                 VariantDecision decision) {
    }

    /**
     * RSI and slope are at 4 decimal places. recentHigh, close and high are the raw candle values,
     * or zero when candles are missing.
     */
    private record RsiStudyContext(BigDecimal rsi,
                                   BigDecimal rsiPrevious,
                                   BigDecimal rsiSlope,
                                   BigDecimal rsiOlder,
                                   String rsiBucket,
                                   boolean currentSellRsiOk,
                                   boolean downtrend,
                                   boolean volumeOk,
                                   Boolean vwapAlignment,
                                   boolean costOk,
                                   BigDecimal close,
                                   BigDecimal high,
                                   BigDecimal recentHigh,
                                   BigDecimal volumeRelative,
                                   Instant timestamp) {
    }
}
