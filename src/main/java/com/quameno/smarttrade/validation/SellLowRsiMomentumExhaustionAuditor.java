/*
 * Collects sell-side strategy candidates from candidate-selection paper tests, keeps one
 * immediate-entry simulated trade per candidate, and measures how each low-RSI filter variant
 * would have treated it. record() is the only way samples enter, and it freezes a StudyContext of
 * price, VWAP, ATR, candle-shape, volume and EMA features together with exhaustion and momentum
 * flag lists. report() then evaluates every sample against every variant, building per-variant PnL
 * statistics, reject-reason counts, combined feature buckets, one diagnostic row per sample and
 * variant, and a summary with a recommended next step. The seen-candidate set and the sample list
 * grow across calls and are never cleared, so one instance accumulates a whole study run.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.indicator.RelativeStrengthIndexCalculator;
import com.quameno.smarttrade.config.AgentConfig;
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
 * Thresholds below are shared by the variant rules, the exhaustion flags and the bucket labels, so
 * changing one moves a rule and its matching bucket boundary together.
 */
public class SellLowRsiMomentumExhaustionAuditor {

    /**
     * Every derived ratio, average and sum uses eight decimal places with HALF_UP rounding; zero()
     * carries the same scale.
     */
    private static final int SCALE = 8;
    /**
     * Strict upper bound: evaluate() treats an RSI of exactly 30.0000 as not low.
     */
    private static final BigDecimal LOW_RSI_MAX = new BigDecimal("30.0000");
    private static final BigDecimal VWAP_DISTANCE_ATR_EXTREME = new BigDecimal("2.50");
    private static final BigDecimal LOWER_WICK_BODY_EXHAUSTION = new BigDecimal("1.50");
    private static final BigDecimal VOLUME_CLIMAX_RATIO = new BigDecimal("2.00");
    private static final BigDecimal MAE_BEFORE_MFE_HIGH = new BigDecimal("0.50");

    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy = new EconomicRecoveryPromotionPolicy();
    private final EconomicRecoveryScaledEntrySimulator scaledEntrySimulator = new EconomicRecoveryScaledEntrySimulator();
    private final RelativeStrengthIndexCalculator rsiCalculator = new RelativeStrengthIndexCalculator();
    /**
     * Holds every candidate id ever passed to record(), including ids later skipped for side,
     * eligibility or a missing baseline trade, so a candidate is considered at most once per
     * instance.
     */
    private final Set<String> seenCandidates = new HashSet<>();
    /**
     * Every public report is derived from this list; the order of insertion fixes the order of
     * trade diagnostics and of first-seen bucket and flag keys.
     */
    private final List<StudySample> samples = new ArrayList<>();

    public void record(
            PaperTestScenario scenario,
            AgentConfig config,
            List<CandidateOutcomeDiagnostics> outcomes,
            IndicatorResult indicators,
            List<MarketData> candles,
            int decisionIndex,
            PaperTestConfig paperConfig,
            String timeframe) {
        // Outcomes from other scenarios are ignored entirely, and their candidate ids are not
        // added to the seen set.
        if (!isCandidateSelectionScenario(scenario) || outcomes == null || outcomes.isEmpty()) {
            return;
        }
        for (CandidateOutcomeDiagnostics outcome : outcomes) {
            StrategyCandidate candidate = StrategyCandidate.fromOutcome(outcome);
            // The id is registered before the side and eligibility checks, so a duplicate id is
            // skipped even when its first occurrence was itself rejected, and a later BUY with a
            // seen id is also ignored.
            if (candidate == null
                    || candidate.getCandidateId() == null
                    || !seenCandidates.add(candidate.getCandidateId())
                    || candidate.getSide() != SignalType.SELL
                    || !economicRecoveryPolicy.isEligible(candidate)) {
                continue;
            }
            // No second candidate is passed, and the simulator receives the same candle window and
            // decision index used for the context below.
            List<EconomicRecoveryScaledTradeDiagnostic> diagnostics = scaledEntrySimulator.simulateCandidateOpportunity(
                    candidate,
                    null,
                    candles,
                    decisionIndex,
                    paperConfig,
                    timeframe
            );
            // Only the immediate-entry baseline row is studied; if the simulator produced several
            // of that variant, the first in list order wins.
            EconomicRecoveryScaledTradeDiagnostic forced = diagnostics.stream()
                    .filter(item -> EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE.name().equals(item.variant()))
                    .findFirst()
                    .orElse(null);
            if (forced == null) {
                continue;
            }
            // The context is computed once here, so later reports reuse these frozen features
            // instead of re-reading the candles.
            samples.add(new StudySample(candidate, forced, context(config, indicators, candles, decisionIndex, candidate)));
        }
    }

    /**
     * Safe to call repeatedly; each call recomputes everything from the current samples without
     * changing them.
     */
    public SellLowRsiMomentumExhaustionStudyReport report() {
        if (samples.isEmpty()) {
            return SellLowRsiMomentumExhaustionStudyReport.empty();
        }
        Map<String, SellLowRsiMomentumExhaustionVariantReport> variants = new LinkedHashMap<>();
        Map<SellLowRsiMomentumExhaustionVariant, List<VariantSample>> accepted = acceptedByVariant();
        Map<SellLowRsiMomentumExhaustionVariant, Map<String, Long>> rejects = rejectsByVariant();
        // Iterating the enum rather than the accepted map guarantees every variant appears, in
        // declaration order, even with zero accepted trades; that order also decides ties in the
        // summary.
        for (SellLowRsiMomentumExhaustionVariant variant : SellLowRsiMomentumExhaustionVariant.values()) {
            List<VariantSample> variantSamples = accepted.getOrDefault(variant, List.of());
            variants.put(variant.name(), variantReport(variant, variantSamples, rejects.getOrDefault(variant, Map.of())));
        }
        Map<String, SellLowRsiCombinedBucketAggregate> buckets = combinedBuckets();
        List<SellLowRsiMomentumExhaustionTradeDiagnostic> diagnostics = tradeDiagnostics();
        return new SellLowRsiMomentumExhaustionStudyReport(
                "SELL_5M_RSI_LOW_MOMENTUM_VS_EXHAUSTION_STUDY",
                samples.size(),
                variants,
                buckets,
                diagnostics,
                summary(variants)
        );
    }

    /**
     * Builds a synthetic context from the given features so a single variant rule can be checked
     * without candles or a simulator.
     */
    public VariantDecision evaluateVariantForTesting(
            SellLowRsiMomentumExhaustionVariant variant,
            boolean bearishStructureOk,
            boolean returnedToRange,
            BigDecimal distanceFromVwapAtr,
            BigDecimal lowerWickToBodyRatio,
            BigDecimal volumeRelative,
            BigDecimal maeBeforeMfe,
            BigDecimal mfeAfterCost,
            boolean vwapBearish,
            boolean emaBearishOrAccelerating) {
        // The buyer-rejection flag is forced off here, since no open/high/low is supplied.
        List<String> exhaustion = exhaustionFlags(
                returnedToRange,
                value(distanceFromVwapAtr),
                value(lowerWickToBodyRatio),
                value(volumeRelative),
                value(maeBeforeMfe),
                false
        );
        List<String> momentum = momentumFlags(
                bearishStructureOk,
                vwapBearish,
                emaBearishOrAccelerating,
                !returnedToRange,
                value(mfeAfterCost).compareTo(BigDecimal.ZERO) > 0
        );
        // RSI is fixed at zero, so evaluate() always sees lowRsi as true and the VWAP-distance and
        // volume-climax guards are fully active; all price, VWAP, EMA and fee fields are zero and
        // the timestamp is null.
        return evaluate(variant, new StudyContext(
                zero(),
                "RSI_00_30",
                zero(),
                zero(),
                zero(),
                value(distanceFromVwapAtr),
                "UNKNOWN",
                zero(),
                value(volumeRelative),
                zero(),
                zero(),
                value(lowerWickToBodyRatio),
                bearishStructureOk,
                returnedToRange,
                value(maeBeforeMfe),
                value(mfeAfterCost),
                zero(),
                exhaustion,
                momentum,
                null
        ));
    }

    /**
     * Each list starts empty so that a variant accepting nothing still maps to an empty list
     * rather than being absent.
     */
    private Map<SellLowRsiMomentumExhaustionVariant, List<VariantSample>> acceptedByVariant() {
        Map<SellLowRsiMomentumExhaustionVariant, List<VariantSample>> result = new EnumMap<>(SellLowRsiMomentumExhaustionVariant.class);
        for (SellLowRsiMomentumExhaustionVariant variant : SellLowRsiMomentumExhaustionVariant.values()) {
            result.put(variant, new ArrayList<>());
        }
        for (StudySample sample : samples) {
            for (SellLowRsiMomentumExhaustionVariant variant : SellLowRsiMomentumExhaustionVariant.values()) {
                VariantDecision decision = evaluate(variant, sample.context());
                if (decision.accepted()) {
                    result.get(variant).add(new VariantSample(sample, decision));
                }
            }
        }
        return result;
    }

    /**
     * Reasons are counted per distinct text; exhaustion rejects include the joined flag list, so
     * "LOW_RSI_REJECT_EXHAUSTION VWAP_DISTANCE_EXTREME" and "LOW_RSI_REJECT_EXHAUSTION
     * VWAP_DISTANCE_EXTREME|RETURNED_TO_RANGE" are separate keys.
     */
    private Map<SellLowRsiMomentumExhaustionVariant, Map<String, Long>> rejectsByVariant() {
        Map<SellLowRsiMomentumExhaustionVariant, Map<String, Long>> result = new EnumMap<>(SellLowRsiMomentumExhaustionVariant.class);
        for (SellLowRsiMomentumExhaustionVariant variant : SellLowRsiMomentumExhaustionVariant.values()) {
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
     * Trades equals the accepted count and rejected is total samples minus accepted; for example
     * 40 samples with 12 accepted gives 12 trades and 28 rejected.
     */
    private SellLowRsiMomentumExhaustionVariantReport variantReport(
            SellLowRsiMomentumExhaustionVariant variant,
            List<VariantSample> variantSamples,
            Map<String, Long> rejectReasons) {
        return new SellLowRsiMomentumExhaustionVariantReport(
                variant.name(),
                samples.size(),
                variantSamples.size(),
                samples.size() - variantSamples.size(),
                variantSamples.size(),
                sum(variantSamples.stream().map(sample -> sample.sample().trade().netPnl()).toList()),
                expectancy(variantSamples),
                profitFactor(variantSamples),
                feeRatio(variantSamples),
                winRate(variantSamples),
                maxLoss(variantSamples),
                average(variantSamples.stream().map(sample -> sample.sample().candidate().getMfeAfterCost()).toList()),
                average(variantSamples.stream().map(sample -> sample.sample().candidate().getMfeCostCoverageRatio()).toList()),
                average(variantSamples.stream().map(sample -> sample.sample().context().maeBeforeMfe()).toList()),
                average(variantSamples.stream().map(sample -> sample.sample().context().distanceFromVwap().abs()).toList()),
                exitReasonAggregation(variantSamples),
                Map.copyOf(rejectReasons)
        );
    }

    /**
     * Samples are grouped by a five-part key of RSI, VWAP-distance, lower-wick, volume and
     * MAE-before-MFE buckets; groupingBy never yields an empty group, and since the labels come
     * from the key, reading them from the first sample is representative.
     */
    private Map<String, SellLowRsiCombinedBucketAggregate> combinedBuckets() {
        Map<String, List<StudySample>> grouped = samples.stream()
                .collect(Collectors.groupingBy(sample -> combinedKey(sample.context()), LinkedHashMap::new, Collectors.toList()));
        Map<String, SellLowRsiCombinedBucketAggregate> result = new LinkedHashMap<>();
        grouped.forEach((key, bucketSamples) -> {
            StudyContext context = bucketSamples.get(0).context();
            BigDecimal net = sum(bucketSamples.stream().map(sample -> sample.trade().netPnl()).toList());
            result.put(key, new SellLowRsiCombinedBucketAggregate(
                    context.rsiBucket(),
                    vwapDistanceBucket(context.distanceFromVwapAtr()),
                    lowerWickBucket(context.lowerWickToBodyRatio()),
                    volumeRelativeBucket(context.volumeRelative()),
                    maeBeforeMfeBucket(context.maeBeforeMfe()),
                    net,
                    bucketSamples.isEmpty() ? zero() : net.divide(BigDecimal.valueOf(bucketSamples.size()), SCALE, RoundingMode.HALF_UP),
                    profitFactorSamples(bucketSamples),
                    feeRatioSamples(bucketSamples),
                    bucketSamples.size()
            ));
        });
        return result;
    }

    /**
     * Produces one row per sample per variant, so 40 samples and six variants yield 240 rows;
     * accepted rows carry "ACCEPTED" in place of the variant's accept reason.
     */
    private List<SellLowRsiMomentumExhaustionTradeDiagnostic> tradeDiagnostics() {
        List<SellLowRsiMomentumExhaustionTradeDiagnostic> diagnostics = new ArrayList<>();
        for (StudySample sample : samples) {
            for (SellLowRsiMomentumExhaustionVariant variant : SellLowRsiMomentumExhaustionVariant.values()) {
                VariantDecision decision = evaluate(variant, sample.context());
                StudyContext context = sample.context();
                EconomicRecoveryScaledTradeDiagnostic trade = sample.trade();
                diagnostics.add(new SellLowRsiMomentumExhaustionTradeDiagnostic(
                        variant.name(),
                        sample.candidate().getCandleIndex(),
                        context.timestamp(),
                        context.rsi(),
                        context.rsiBucket(),
                        context.price(),
                        context.vwap(),
                        context.distanceFromVwap(),
                        context.distanceFromVwapAtr(),
                        context.emaAlignment(),
                        context.emaAcceleration(),
                        context.volumeRelative(),
                        context.candleBodySize(),
                        context.lowerWickSize(),
                        context.lowerWickToBodyRatio(),
                        context.bearishStructureOk(),
                        context.returnedToRange(),
                        context.maeBeforeMfe(),
                        sample.candidate().getMfeAfterCost(),
                        sample.candidate().getMfeCostCoverageRatio(),
                        context.exhaustionFlags(),
                        context.momentumFlags(),
                        decision.accepted(),
                        decision.accepted() ? "ACCEPTED" : decision.reason(),
                        trade.netPnl(),
                        trade.exitReason()
                ));
            }
        }
        return diagnostics;
    }

    /**
     * Each best-variant choice ignores variants with no trades and returns "NONE" when all are
     * empty.
     */
    private SellLowRsiMomentumExhaustionSummary summary(Map<String, SellLowRsiMomentumExhaustionVariantReport> variants) {
        String bestNet = bestVariant(variants, Metric.NET);
        String bestExpectancy = bestVariant(variants, Metric.EXPECTANCY);
        String bestPf = bestVariant(variants, Metric.PROFIT_FACTOR);
        String worstFlag = worstExhaustionFlag();
        String bestMomentumFlag = bestMomentumFlag();
        SellLowRsiMomentumExhaustionVariantReport allowAll = variants.get(SellLowRsiMomentumExhaustionVariant.SELL_LOW_RSI_ALLOW_ALL_BASELINE.name());
        SellLowRsiMomentumExhaustionVariantReport best = variants.get(bestNet);
        // The baseline counts as profitable only with at least one trade, positive net PnL and a
        // profit factor above one.
        boolean allowLow = allowAll != null
                && allowAll.trades() > 0L
                && value(allowAll.netPnl()).compareTo(BigDecimal.ZERO) > 0
                && value(allowAll.profitFactor()).compareTo(BigDecimal.ONE) > 0;
        // When bestNet is "NONE" the lookup yields null and no guard is recommended; the best
        // variant must strictly beat the baseline's net, so a tie keeps guardNeeded false.
        boolean guardNeeded = best != null
                && allowAll != null
                && !best.variant().equals(allowAll.variant())
                && value(best.netPnl()).compareTo(value(allowAll.netPnl())) > 0;
        // A guard recommendation requires a profitable baseline; with an unprofitable baseline the
        // third outcome is chosen regardless of guardNeeded.
        String next = allowLow && guardNeeded
                ? "TESTAR_GUARD_VENCEDOR_FORA_DA_JANELA_COM_MICRO_PROBE_SELL_5M"
                : allowLow
                ? "TESTAR_SELL_5M_LOW_RSI_MOMENTUM_COM_SAIDA_OPERACIONAL_FORA_DA_JANELA"
                : "MANTER_SELL_5M_BLOQUEADO_E_AUMENTAR_AMOSTRA_DE_RSI_BAIXO";
        return new SellLowRsiMomentumExhaustionSummary(
                bestNet,
                bestExpectancy,
                bestPf,
                worstFlag,
                bestMomentumFlag,
                allowLow,
                guardNeeded,
                next
        );
    }

    /**
     * Pure function of its inputs, which lets the report methods re-evaluate the same sample
     * several times and get identical decisions.
     */
    private VariantDecision evaluate(SellLowRsiMomentumExhaustionVariant variant, StudyContext context) {
        if (variant == null || context == null) {
            return new VariantDecision(false, "LOW_RSI_STUDY_INPUT_UNAVAILABLE");
        }
        // Reads the RSI rounded to four places in the context, while the RSI bucket label was
        // computed from the unrounded value.
        boolean lowRsi = context.rsi().compareTo(LOW_RSI_MAX) < 0;
        return switch (variant) {
            case SELL_LOW_RSI_ALLOW_ALL_BASELINE -> new VariantDecision(true, "ALLOW_ALL_BASELINE_ACCEPT");
            case SELL_LOW_RSI_MOMENTUM_STRUCTURE -> momentumOk(context)
                    ? new VariantDecision(true, "LOW_RSI_MOMENTUM_STRUCTURE_ACCEPT")
                    : new VariantDecision(false, "LOW_RSI_REJECT_MOMENTUM_STRUCTURE_WEAK");
            case SELL_LOW_RSI_EXHAUSTION_VETO -> context.exhaustionFlags().isEmpty()
                    ? new VariantDecision(true, "LOW_RSI_EXHAUSTION_VETO_ACCEPT")
                    : new VariantDecision(false, "LOW_RSI_REJECT_EXHAUSTION " + String.join("|", context.exhaustionFlags()));
            // When both conditions fail, the momentum reason is reported, so exhaustion-reason
            // counts for this variant only cover samples whose momentum passed.
            case SELL_LOW_RSI_MOMENTUM_PLUS_EXHAUSTION_VETO -> momentumOk(context) && context.exhaustionFlags().isEmpty()
                    ? new VariantDecision(true, "LOW_RSI_MOMENTUM_PLUS_VETO_ACCEPT")
                    : new VariantDecision(false, momentumOk(context)
                    ? "LOW_RSI_REJECT_EXHAUSTION " + String.join("|", context.exhaustionFlags())
                    : "LOW_RSI_REJECT_MOMENTUM_STRUCTURE_WEAK");
            // Both guards accept any sample whose RSI is 30 or higher; they can only reject
            // low-RSI samples.
            case SELL_LOW_RSI_VWAP_DISTANCE_GUARD -> lowRsi && context.distanceFromVwapAtr().compareTo(VWAP_DISTANCE_ATR_EXTREME) >= 0
                    ? new VariantDecision(false, "LOW_RSI_REJECT_VWAP_DISTANCE_EXTREME")
                    : new VariantDecision(true, "LOW_RSI_VWAP_DISTANCE_GUARD_ACCEPT");
            case SELL_LOW_RSI_VOLUME_CLIMAX_GUARD -> lowRsi && volumeClimaxRejection(context)
                    ? new VariantDecision(false, "LOW_RSI_REJECT_VOLUME_CLIMAX_LOWER_REJECTION")
                    : new VariantDecision(true, "LOW_RSI_VOLUME_CLIMAX_GUARD_ACCEPT");
        };
    }

    /**
     * Requires the structure boolean and four of the five momentum flags; since the structure flag
     * already demands VWAP, EMA and MFE conditions, the extra requirement here is
     * NO_RANGE_RECOVERY.
     */
    private boolean momentumOk(StudyContext context) {
        return context.bearishStructureOk()
                && context.momentumFlags().contains("VWAP_BEARISH")
                && context.momentumFlags().contains("EMA_BEARISH_OR_ACCELERATING")
                && context.momentumFlags().contains("NO_RANGE_RECOVERY")
                && context.momentumFlags().contains("MFE_AFTER_COST_POSITIVE");
    }

    private StudyContext context(
            AgentConfig config,
            IndicatorResult indicators,
            List<MarketData> candles,
            int decisionIndex,
            StrategyCandidate candidate) {
        // The index is clamped into the list, so a decision index past the end uses the last
        // candle and a negative one uses the first.
        MarketData candle = candles != null && !candles.isEmpty()
                ? candles.get(Math.max(0, Math.min(decisionIndex, candles.size() - 1)))
                : null;
        // With no indicator result, RSI is recomputed from closes; when that is impossible it
        // becomes zero and lands in the lowest bucket.
        BigDecimal rsi = indicators == null ? rsiAt(config, candles, decisionIndex, zero()) : value(indicators.getRsi());
        BigDecimal price = candle == null ? zero() : value(candle.getClose());
        BigDecimal vwap = vwap(candles, decisionIndex, 20);
        BigDecimal atr = atr(candles, decisionIndex, 14);
        // Signed distance, negative when price is below VWAP; only distanceAtr uses the absolute
        // value. Example: price 100, VWAP 98, ATR 0.8 gives distance 2 and distanceAtr 2.5, which
        // reaches the extreme threshold.
        BigDecimal distance = price.subtract(vwap).setScale(SCALE, RoundingMode.HALF_UP);
        // A zero ATR, which happens with no candles or flat high-low ranges, yields a zero ATR
        // distance instead of a division error.
        BigDecimal distanceAtr = atr.compareTo(BigDecimal.ZERO) <= 0
                ? zero()
                : distance.abs().divide(atr, SCALE, RoundingMode.HALF_UP);
        BigDecimal open = candle == null ? price : value(candle.getOpen());
        BigDecimal high = candle == null ? price : value(candle.getHigh());
        BigDecimal low = candle == null ? price : value(candle.getLow());
        // Body and lower wick use the close as the body's other end. Example: open 101, close 100,
        // low 98.5 gives body 1, lower wick 1.5 and ratio 1.5, enough for LOWER_WICK_LARGE.
        BigDecimal body = open.subtract(price).abs().setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal lowerWick = open.min(price).subtract(low).max(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP);
        // The body is floored at 0.00000001 so a doji does not divide by zero; a zero body with a
        // 0.5 wick gives a ratio of 50,000,000.
        BigDecimal lowerWickRatio = lowerWick.divide(body.max(new BigDecimal("0.00000001")), SCALE, RoundingMode.HALF_UP);
        BigDecimal volumeRelative = volumeRatio(indicators, candle, candles, decisionIndex);
        BigDecimal emaSpread = indicators == null
                ? emaSpreadAt(config, candles, decisionIndex)
                : value(indicators.getEmaFast()).subtract(value(indicators.getEmaSlow()));
        // The current spread comes from the indicator result but the previous one is rebuilt from
        // closes with the configured EMA periods; without indicators the current spread is also
        // rebuilt from closes.
        BigDecimal previousSpread = emaSpreadAt(config, candles, decisionIndex - 1);
        // Example: current spread -0.4 and previous -0.1 give acceleration -0.3, which counts as
        // bearish acceleration even if the fast EMA is still above the slow one.
        BigDecimal emaAcceleration = emaSpread.subtract(previousSpread).setScale(SCALE, RoundingMode.HALF_UP);
        boolean emaBearish = emaSpread.compareTo(BigDecimal.ZERO) < 0;
        boolean emaBearishOrAccelerating = emaBearish || emaAcceleration.compareTo(BigDecimal.ZERO) < 0;
        // Price at or below VWAP suffices; otherwise only an explicit TRUE alignment on the
        // candidate counts, and a null alignment does not.
        boolean vwapBearish = price.compareTo(vwap) <= 0
                || Boolean.TRUE.equals(candidate == null ? null : candidate.getVwapAlignment());
        boolean returnedToRange = returnedToPriorRange(candles, decisionIndex, price);
        // Returning to range is not part of this test; it only enters momentum through the
        // NO_RANGE_RECOVERY flag.
        boolean bearishStructureOk = emaBearishOrAccelerating
                && vwapBearish
                && value(candidate == null ? null : candidate.getMfeAfterCost()).compareTo(BigDecimal.ZERO) > 0;
        BigDecimal maeBeforeMfe = value(candidate == null ? null : candidate.getAdverseBeforeMfeRatio());
        List<String> exhaustion = exhaustionFlags(
                returnedToRange,
                distanceAtr,
                lowerWickRatio,
                volumeRelative,
                maeBeforeMfe,
                buyerRejectionCandle(open, high, low, price, lowerWickRatio)
        );
        List<String> momentum = momentumFlags(
                bearishStructureOk,
                vwapBearish,
                emaBearishOrAccelerating,
                !returnedToRange,
                value(candidate == null ? null : candidate.getMfeAfterCost()).compareTo(BigDecimal.ZERO) > 0
        );
        return new StudyContext(
                rsi.setScale(4, RoundingMode.HALF_UP),
                rsiBucket(rsi),
                price,
                vwap,
                distance,
                distanceAtr,
                emaBearish ? "EMA_FAST_BELOW_SLOW" : (emaAcceleration.compareTo(BigDecimal.ZERO) < 0 ? "EMA_ACCELERATING_BEARISH" : "EMA_NOT_BEARISH"),
                emaAcceleration,
                volumeRelative,
                body,
                lowerWick,
                lowerWickRatio,
                bearishStructureOk,
                returnedToRange,
                maeBeforeMfe,
                value(candidate == null ? null : candidate.getMfeAfterCost()),
                value(candidate == null ? null : candidate.getMfeCostCoverageRatio()),
                exhaustion,
                momentum,
                candle == null ? null : candle.getTimestamp()
        );
    }

    /**
     * Flags are appended in a fixed order, so the joined reject reason text is stable for the same
     * inputs; the result is unmodifiable.
     */
    private List<String> exhaustionFlags(
            boolean returnedToRange,
            BigDecimal distanceFromVwapAtr,
            BigDecimal lowerWickToBodyRatio,
            BigDecimal volumeRelative,
            BigDecimal maeBeforeMfe,
            boolean buyerRejection) {
        List<String> flags = new ArrayList<>();
        if (lowerWickToBodyRatio.compareTo(LOWER_WICK_BODY_EXHAUSTION) >= 0) {
            flags.add("LOWER_WICK_LARGE");
        }
        if (buyerRejection) {
            flags.add("BUYER_REJECTION_CANDLE");
        }
        // Uses a wick ratio of at least 1.0, lower than the 1.5 needed for LOWER_WICK_LARGE, so a
        // climax can be flagged without the large-wick flag.
        if (volumeClimaxRejection(volumeRelative, lowerWickToBodyRatio)) {
            flags.add("VOLUME_CLIMAX_LOWER_REJECTION");
        }
        if (distanceFromVwapAtr.compareTo(VWAP_DISTANCE_ATR_EXTREME) >= 0) {
            flags.add("VWAP_DISTANCE_EXTREME");
        }
        if (maeBeforeMfe.compareTo(MAE_BEFORE_MFE_HIGH) >= 0) {
            flags.add("MAE_BEFORE_MFE_HIGH");
        }
        if (returnedToRange) {
            flags.add("RETURNED_TO_RANGE");
        }
        return List.copyOf(flags);
    }

    /**
     * The caller passes the negation of returnedToRange as the no-recovery input, so a sample
     * never carries both RETURNED_TO_RANGE and NO_RANGE_RECOVERY.
     */
    private List<String> momentumFlags(
            boolean bearishStructureOk,
            boolean vwapBearish,
            boolean emaBearishOrAccelerating,
            boolean noRangeRecovery,
            boolean mfeAfterCostPositive) {
        List<String> flags = new ArrayList<>();
        if (bearishStructureOk) {
            flags.add("BEARISH_STRUCTURE_OK");
        }
        if (vwapBearish) {
            flags.add("VWAP_BEARISH");
        }
        if (emaBearishOrAccelerating) {
            flags.add("EMA_BEARISH_OR_ACCELERATING");
        }
        if (noRangeRecovery) {
            flags.add("NO_RANGE_RECOVERY");
        }
        if (mfeAfterCostPositive) {
            flags.add("MFE_AFTER_COST_POSITIVE");
        }
        return List.copyOf(flags);
    }

    /**
     * Flags a close in the upper 35% of the candle range with a lower wick at least as long as the
     * body. Example: open 100.2, close 100.5, high 100.6, low 99.5 gives ratio about 2.33 and
     * close position 1.0/1.1, about 0.91, so it returns true.
     */
    private boolean buyerRejectionCandle(BigDecimal open, BigDecimal high, BigDecimal low, BigDecimal close, BigDecimal lowerWickRatio) {
        BigDecimal range = high.subtract(low).abs();
        // A zero range, such as a missing candle where open, high, low and close all equal the
        // price, never counts as rejection.
        if (range.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        BigDecimal closePosition = close.subtract(low).divide(range, SCALE, RoundingMode.HALF_UP);
        return lowerWickRatio.compareTo(BigDecimal.ONE) >= 0 && closePosition.compareTo(new BigDecimal("0.65")) >= 0;
    }

    private boolean volumeClimaxRejection(StudyContext context) {
        return volumeClimaxRejection(context.volumeRelative(), context.lowerWickToBodyRatio());
    }

    /**
     * Example: relative volume 2.0 with wick ratio 1.0 triggers; 1.99 volume or a 0.99 ratio does
     * not.
     */
    private boolean volumeClimaxRejection(BigDecimal volumeRelative, BigDecimal lowerWickToBodyRatio) {
        return volumeRelative.compareTo(VOLUME_CLIMAX_RATIO) >= 0
                && lowerWickToBodyRatio.compareTo(BigDecimal.ONE) >= 0;
    }

    /**
     * Volume-weighted mean of closes over at most lookback candles ending at the clamped decision
     * index. Example: closes 10 and 12 with volumes 1 and 3 give 46/4 = 11.5.
     */
    private BigDecimal vwap(List<MarketData> candles, int decisionIndex, int lookback) {
        if (candles == null || candles.isEmpty()) {
            return zero();
        }
        int end = Math.max(0, Math.min(decisionIndex, candles.size() - 1));
        int start = Math.max(0, end - lookback + 1);
        BigDecimal priceVolume = zero();
        BigDecimal volume = zero();
        BigDecimal priceSum = zero();
        for (int index = start; index <= end; index++) {
            MarketData candle = candles.get(index);
            BigDecimal close = value(candle.getClose());
            BigDecimal candleVolume = value(candle.getVolume());
            priceVolume = priceVolume.add(close.multiply(candleVolume));
            volume = volume.add(candleVolume);
            priceSum = priceSum.add(close);
        }
        // With no positive volume in the window it falls back to the plain mean of closes; the
        // same two closes would then give 11.
        if (volume.compareTo(BigDecimal.ZERO) <= 0) {
            return priceSum.divide(BigDecimal.valueOf(end - start + 1L), SCALE, RoundingMode.HALF_UP);
        }
        return priceVolume.divide(volume, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Simple mean of high minus low over the window; previous closes are not considered, so gaps
     * between candles do not widen it.
     */
    private BigDecimal atr(List<MarketData> candles, int decisionIndex, int lookback) {
        if (candles == null || candles.isEmpty()) {
            return zero();
        }
        int end = Math.max(0, Math.min(decisionIndex, candles.size() - 1));
        int start = Math.max(0, end - lookback + 1);
        BigDecimal sum = zero();
        for (int index = start; index <= end; index++) {
            MarketData candle = candles.get(index);
            sum = sum.add(value(candle.getHigh()).subtract(value(candle.getLow())).abs());
        }
        return sum.divide(BigDecimal.valueOf(end - start + 1L), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Indicator volume over indicator average wins when that average is positive, e.g. 300 over
     * 150 gives 2.0000; otherwise the current candle is compared with a 20-candle average that
     * includes itself.
     */
    private BigDecimal volumeRatio(IndicatorResult indicators, MarketData candle, List<MarketData> candles, int decisionIndex) {
        if (indicators != null && value(indicators.getAvgVolume()).compareTo(BigDecimal.ZERO) > 0) {
            return value(indicators.getVolume()).divide(value(indicators.getAvgVolume()), 4, RoundingMode.HALF_UP);
        }
        BigDecimal avg = averageVolume(candles, decisionIndex, 20);
        // No usable volume data yields a neutral 1.0, which sits in the 1-2x bucket and can never
        // reach the climax threshold.
        if (avg.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP);
        }
        // Without a candle the average is divided by itself, again producing 1.0.
        BigDecimal volume = candle == null ? avg : value(candle.getVolume());
        return volume.divide(avg, 4, RoundingMode.HALF_UP);
    }

    private BigDecimal averageVolume(List<MarketData> candles, int decisionIndex, int lookback) {
        if (candles == null || candles.isEmpty()) {
            return zero();
        }
        int end = Math.max(0, Math.min(decisionIndex, candles.size() - 1));
        int start = Math.max(0, end - lookback + 1);
        BigDecimal sum = zero();
        for (int index = start; index <= end; index++) {
            sum = sum.add(value(candles.get(index).getVolume()));
        }
        return sum.divide(BigDecimal.valueOf(end - start + 1L), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Compares price with the lowest low of up to six candles before the decision candle. Example:
     * decision index 10 scans indexes 4 through 9, and a price at or above their minimum low
     * counts as returned.
     */
    private boolean returnedToPriorRange(List<MarketData> candles, int decisionIndex, BigDecimal price) {
        // The first candle has no prior window, so it is never treated as returned to range.
        if (candles == null || candles.isEmpty() || decisionIndex <= 0) {
            return false;
        }
        int end = Math.max(0, Math.min(decisionIndex - 1, candles.size() - 1));
        int start = Math.max(0, end - 5);
        BigDecimal priorLow = null;
        for (int index = start; index <= end; index++) {
            BigDecimal low = value(candles.get(index).getLow());
            priorLow = priorLow == null ? low : priorLow.min(low);
        }
        return priorLow != null && price.compareTo(priorLow) >= 0;
    }

    /**
     * Rebuilds fast minus slow EMA from closes up to and including the index; the fast period is
     * at least 2 and the slow period is at least one above it.
     */
    private BigDecimal emaSpreadAt(AgentConfig config, List<MarketData> candles, int index) {
        if (config == null || candles == null || index < 1 || index >= candles.size()) {
            return zero();
        }
        List<BigDecimal> closes = candles.subList(0, index + 1).stream().map(MarketData::getClose).toList();
        int fastPeriod = Math.max(2, config.getEmaFastPeriod());
        int slowPeriod = Math.max(fastPeriod + 1, config.getEmaSlowPeriod());
        // Too few closes to seed the slow EMA yields zero, which then makes the acceleration equal
        // the current spread.
        if (closes.size() < slowPeriod) {
            return zero();
        }
        return ema(closes, fastPeriod).subtract(ema(closes, slowPeriod)).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Seeded with the simple mean of the first period closes, then smoothed with multiplier
     * 2/(period+1); period 9 gives 0.2, so each step moves 20% toward the new close. Null closes
     * count as zero.
     */
    private BigDecimal ema(List<BigDecimal> closes, int period) {
        BigDecimal multiplier = new BigDecimal("2").divide(BigDecimal.valueOf(period + 1L), SCALE, RoundingMode.HALF_UP);
        BigDecimal ema = closes.subList(0, period).stream()
                .map(this::value)
                .reduce(zero(), BigDecimal::add)
                .divide(BigDecimal.valueOf(period), SCALE, RoundingMode.HALF_UP);
        for (int index = period; index < closes.size(); index++) {
            BigDecimal close = value(closes.get(index));
            ema = close.subtract(ema).multiply(multiplier).add(ema).setScale(SCALE, RoundingMode.HALF_UP);
        }
        return ema;
    }

    /**
     * Needs at least period prior candles; any runtime failure in the calculator is swallowed and
     * the fallback returned.
     */
    private BigDecimal rsiAt(AgentConfig config, List<MarketData> candles, int index, BigDecimal fallback) {
        int period = config == null ? 14 : config.activeRsiPeriod();
        if (candles == null || index < period || index >= candles.size()) {
            return value(fallback);
        }
        try {
            List<BigDecimal> closes = candles.subList(0, index + 1).stream().map(MarketData::getClose).toList();
            return rsiCalculator.calculate(closes, period);
        } catch (RuntimeException ignored) {
            return value(fallback);
        }
    }

    private String combinedKey(StudyContext context) {
        return context.rsiBucket()
                + "|" + vwapDistanceBucket(context.distanceFromVwapAtr())
                + "|" + lowerWickBucket(context.lowerWickToBodyRatio())
                + "|" + volumeRelativeBucket(context.volumeRelative())
                + "|" + maeBeforeMfeBucket(context.maeBeforeMfe());
    }

    /**
     * Lower bounds are inclusive: exactly 30 maps to RSI_30_40 and exactly 70 to RSI_70_100.
     */
    private String rsiBucket(BigDecimal rsi) {
        if (rsi.compareTo(new BigDecimal("30")) < 0) return "RSI_00_30";
        if (rsi.compareTo(new BigDecimal("40")) < 0) return "RSI_30_40";
        if (rsi.compareTo(new BigDecimal("50")) < 0) return "RSI_40_50";
        if (rsi.compareTo(new BigDecimal("60")) < 0) return "RSI_50_60";
        if (rsi.compareTo(new BigDecimal("70")) < 0) return "RSI_60_70";
        return "RSI_70_100";
    }

    /**
     * Bucket edges match the guard threshold, so VWAP_DIST_2_5_PLUS_ATR contains exactly the
     * samples flagged VWAP_DISTANCE_EXTREME.
     */
    private String vwapDistanceBucket(BigDecimal distanceAtr) {
        if (distanceAtr.compareTo(new BigDecimal("0.75")) < 0) return "VWAP_DIST_0_0_75_ATR";
        if (distanceAtr.compareTo(new BigDecimal("1.50")) < 0) return "VWAP_DIST_0_75_1_5_ATR";
        if (distanceAtr.compareTo(VWAP_DISTANCE_ATR_EXTREME) < 0) return "VWAP_DIST_1_5_2_5_ATR";
        return "VWAP_DIST_2_5_PLUS_ATR";
    }

    private String lowerWickBucket(BigDecimal ratio) {
        if (ratio.compareTo(new BigDecimal("0.50")) < 0) return "LOWER_WICK_LT_0_5_BODY";
        if (ratio.compareTo(LOWER_WICK_BODY_EXHAUSTION) < 0) return "LOWER_WICK_0_5_1_5_BODY";
        return "LOWER_WICK_1_5_PLUS_BODY";
    }

    private String volumeRelativeBucket(BigDecimal ratio) {
        if (ratio.compareTo(new BigDecimal("1.00")) < 0) return "VOLUME_LT_AVG";
        if (ratio.compareTo(VOLUME_CLIMAX_RATIO) < 0) return "VOLUME_1_2X";
        return "VOLUME_2X_PLUS";
    }

    private String maeBeforeMfeBucket(BigDecimal value) {
        if (value.compareTo(new BigDecimal("0.25")) < 0) return "MAE_BEFORE_MFE_LT_0_25";
        if (value.compareTo(MAE_BEFORE_MFE_HIGH) < 0) return "MAE_BEFORE_MFE_0_25_0_50";
        return "MAE_BEFORE_MFE_0_50_PLUS";
    }

    /**
     * Stream.max keeps the earlier element on ties, so equal metrics resolve to the variant
     * declared first in the enum.
     */
    private String bestVariant(Map<String, SellLowRsiMomentumExhaustionVariantReport> variants, Metric metric) {
        return variants.values().stream()
                .filter(report -> report.trades() > 0L)
                .max((left, right) -> metricValue(left, metric).compareTo(metricValue(right, metric)))
                .map(SellLowRsiMomentumExhaustionVariantReport::variant)
                .orElse("NONE");
    }

    private BigDecimal metricValue(SellLowRsiMomentumExhaustionVariantReport report, Metric metric) {
        return switch (metric) {
            case NET -> value(report.netPnl());
            case EXPECTANCY -> value(report.expectancy());
            case PROFIT_FACTOR -> value(report.profitFactor());
        };
    }

    /**
     * A sample with several flags counts toward each of them, so flag expectancies overlap and do
     * not add up to the total.
     */
    private String worstExhaustionFlag() {
        return flagPnl(false).entrySet().stream()
                .filter(entry -> entry.getValue().count() > 0L)
                .min((left, right) -> left.getValue().expectancy().compareTo(right.getValue().expectancy()))
                .map(Map.Entry::getKey)
                .orElse("NONE");
    }

    private String bestMomentumFlag() {
        return flagPnl(true).entrySet().stream()
                .filter(entry -> entry.getValue().count() > 0L)
                .max((left, right) -> left.getValue().expectancy().compareTo(right.getValue().expectancy()))
                .map(Map.Entry::getKey)
                .orElse("NONE");
    }

    /**
     * Expectancy per flag is the mean net PnL of the samples carrying it; groups always hold at
     * least one sample, so the empty branch is never reached.
     */
    private Map<String, FlagAggregate> flagPnl(boolean momentum) {
        Map<String, List<StudySample>> grouped = new LinkedHashMap<>();
        for (StudySample sample : samples) {
            List<String> flags = momentum ? sample.context().momentumFlags() : sample.context().exhaustionFlags();
            for (String flag : flags) {
                grouped.computeIfAbsent(flag, ignored -> new ArrayList<>()).add(sample);
            }
        }
        Map<String, FlagAggregate> result = new LinkedHashMap<>();
        grouped.forEach((flag, flagSamples) -> {
            BigDecimal net = sum(flagSamples.stream().map(sample -> sample.trade().netPnl()).toList());
            result.put(flag, new FlagAggregate(flagSamples.size(), flagSamples.isEmpty() ? zero() : net.divide(BigDecimal.valueOf(flagSamples.size()), SCALE, RoundingMode.HALF_UP)));
        });
        return result;
    }

    /**
     * A missing exit reason is grouped under "UNKNOWN"; groups keep the order of first appearance.
     */
    private Map<String, ExitReasonCostAggregate> exitReasonAggregation(List<VariantSample> variantSamples) {
        return variantSamples.stream()
                .collect(Collectors.groupingBy(
                        sample -> sample.sample().trade().exitReason() == null ? "UNKNOWN" : sample.sample().trade().exitReason(),
                        LinkedHashMap::new,
                        Collectors.collectingAndThen(Collectors.toList(), this::exitAggregate)
                ));
    }

    private ExitReasonCostAggregate exitAggregate(List<VariantSample> variantSamples) {
        return new ExitReasonCostAggregate(
                variantSamples.size(),
                average(variantSamples.stream().map(sample -> sample.sample().trade().grossPnl()).toList()),
                average(variantSamples.stream().map(sample -> sample.sample().trade().totalFees()).toList()),
                average(variantSamples.stream().map(sample -> sample.sample().trade().netPnl()).toList()),
                average(variantSamples.stream().map(sample -> sample.sample().trade().mfe()).toList()),
                average(variantSamples.stream().map(sample -> sample.sample().trade().mae()).toList()),
                average(variantSamples.stream().map(sample -> BigDecimal.valueOf(sample.sample().trade().barsHeld())).toList()),
                winRate(variantSamples),
                profitFactor(variantSamples)
        );
    }

    private BigDecimal expectancy(List<VariantSample> variantSamples) {
        return variantSamples.isEmpty() ? zero() : sum(variantSamples.stream().map(sample -> sample.sample().trade().netPnl()).toList())
                .divide(BigDecimal.valueOf(variantSamples.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Only strictly positive net PnL counts as a win; a zero-net trade lowers the rate. Example: 3
     * winners out of 8 gives 0.375.
     */
    private BigDecimal winRate(List<VariantSample> variantSamples) {
        return variantSamples.isEmpty() ? zero() : BigDecimal.valueOf(
                variantSamples.stream().filter(sample -> value(sample.sample().trade().netPnl()).compareTo(BigDecimal.ZERO) > 0).count()
        ).divide(BigDecimal.valueOf(variantSamples.size()), SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal profitFactor(List<VariantSample> variantSamples) {
        return profitFactor(
                sum(variantSamples.stream().map(sample -> sample.sample().trade().netPnl()).filter(value -> value(value).compareTo(BigDecimal.ZERO) > 0).toList()),
                sum(variantSamples.stream().map(sample -> sample.sample().trade().netPnl()).filter(value -> value(value).compareTo(BigDecimal.ZERO) < 0).map(value -> value(value).abs()).toList())
        );
    }

    private BigDecimal profitFactorSamples(List<StudySample> bucketSamples) {
        return profitFactor(
                sum(bucketSamples.stream().map(sample -> sample.trade().netPnl()).filter(value -> value(value).compareTo(BigDecimal.ZERO) > 0).toList()),
                sum(bucketSamples.stream().map(sample -> sample.trade().netPnl()).filter(value -> value(value).compareTo(BigDecimal.ZERO) < 0).map(value -> value(value).abs()).toList())
        );
    }

    /**
     * Example: wins 30 and losses 10 give 3.0; with no losses, any win returns the 999999 sentinel
     * and no wins return zero.
     */
    private BigDecimal profitFactor(BigDecimal wins, BigDecimal losses) {
        if (losses.compareTo(BigDecimal.ZERO) <= 0) {
            return wins.compareTo(BigDecimal.ZERO) > 0 ? new BigDecimal("999999.00000000") : zero();
        }
        return wins.divide(losses, SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal feeRatio(List<VariantSample> variantSamples) {
        return feeRatio(
                sum(variantSamples.stream().map(sample -> sample.sample().trade().totalFees()).toList()),
                sum(variantSamples.stream().map(sample -> sample.sample().trade().grossPnl()).toList())
        );
    }

    private BigDecimal feeRatioSamples(List<StudySample> bucketSamples) {
        return feeRatio(
                sum(bucketSamples.stream().map(sample -> sample.trade().totalFees()).toList()),
                sum(bucketSamples.stream().map(sample -> sample.trade().grossPnl()).toList())
        );
    }

    /**
     * Example: fees 4 against gross 20 gives 0.2; both sides use absolute values, so a gross loss
     * of -20 also gives 0.2, and zero gross yields zero.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal gross) {
        if (gross.abs().compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        return fees.abs().divide(gross.abs(), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Reported as a positive magnitude of the worst net trade. Example: nets 5, -3 and -7 give 7;
     * if every trade is positive or the list is empty, the result is zero.
     */
    private BigDecimal maxLoss(List<VariantSample> variantSamples) {
        return variantSamples.stream()
                .map(sample -> value(sample.sample().trade().netPnl()))
                .min(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO)
                .min(BigDecimal.ZERO)
                .abs()
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Nulls inside the list count as zero and still add to the divisor, so [2, null] averages to
     * 1.
     */
    private BigDecimal average(List<BigDecimal> values) {
        List<BigDecimal> safe = values == null ? List.<BigDecimal>of() : values.stream().map(this::value).toList();
        if (safe.isEmpty()) {
            return zero();
        }
        return safe.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(safe.size()), SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal sum(List<BigDecimal> values) {
        return (values == null ? List.<BigDecimal>of() : values).stream()
                .map(this::value)
                .reduce(zero(), BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? zero() : value;
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Accepts any scenario whose name starts with the candidate-selection prefix plus one exact
     * named report scenario; a null scenario or name is rejected.
     */
    private boolean isCandidateSelectionScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && (scenario.name().startsWith("candidate_selection")
                || "sell_5m_vwap_guard_promotion_readiness_report".equals(scenario.name()));
    }

    private record StudySample(
            StrategyCandidate candidate,
            EconomicRecoveryScaledTradeDiagnostic trade,
            StudyContext context
    ) {
    }

    /**
     * Snapshot of the decision-candle features; the flag lists are precomputed so each variant
     * evaluation only reads them.
     */
    private record StudyContext(
            BigDecimal rsi,
            String rsiBucket,
            BigDecimal price,
            BigDecimal vwap,
            BigDecimal distanceFromVwap,
            BigDecimal distanceFromVwapAtr,
            String emaAlignment,
            BigDecimal emaAcceleration,
            BigDecimal volumeRelative,
            BigDecimal candleBodySize,
            BigDecimal lowerWickSize,
            BigDecimal lowerWickToBodyRatio,
            boolean bearishStructureOk,
            boolean returnedToRange,
            BigDecimal maeBeforeMfe,
            BigDecimal mfeAfterCost,
            BigDecimal mfeCostCoverageRatio,
            List<String> exhaustionFlags,
            List<String> momentumFlags,
            Instant timestamp
    ) {
    }

    private record VariantSample(
            StudySample sample,
            VariantDecision decision
    ) {
    }

    /**
     * Count plus mean net PnL per flag, used to choose the worst exhaustion and best momentum
     * flags.
     */
    private record FlagAggregate(long count, BigDecimal expectancy) {
    }

    /**
     * Public so evaluateVariantForTesting can return it; reason holds either the accept text or
     * the reject text with any exhaustion flags.
     */
    public record VariantDecision(boolean accepted, String reason) {
    }

    private enum Metric {
        NET,
        EXPECTANCY,
        PROFIT_FACTOR
    }
}
