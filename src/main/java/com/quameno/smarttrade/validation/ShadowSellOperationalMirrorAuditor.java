/*
 * Collects economic-recovery-eligible strategy candidates during candidate-selection paper runs
 * and replays each eligible SELL through the scaled-entry simulator's immediate baseline, showing
 * how reward/risk-gated SELL trades would have ended. record() is called per decision step and
 * only appends to the instance lists and reject counts; report() later reads that accumulated
 * state. report() compares BUY paper trades, a zeroed blocked-SELL baseline and the shadow mirror,
 * then adds an RSI split and a next-step verdict. Nothing in the class clears its state. All money
 * and ratio figures are BigDecimal at scale 8 rounded HALF_UP, and null values count as zero.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ShadowSellOperationalMirrorAuditor {
    /**
     * Decimal places for every money and ratio figure produced here; all divisions round HALF_UP
     * to this scale.
     */
    private static final int SCALE = 8;
    private static final String SELL_PROMOTION_LOCK = "ECONOMIC_PROFILE_BLOCKED_SELL_REPLAY_NOT_PROMOTED";

    /**
     * Decides which candidates count as economic-recovery eligible; ineligible ones are dropped in
     * record() before any side split.
     */
    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy = new EconomicRecoveryPromotionPolicy();
    /**
     * Replays a SELL candidate forward from the decision candle; only its immediate-baseline
     * variant is used for the mirror.
     */
    private final EconomicRecoveryScaledEntrySimulator scaledEntrySimulator = new EconomicRecoveryScaledEntrySimulator();

    /**
     * Candidate ids already handled by any earlier record() call. The id is added before the
     * eligibility check, so a candidate that was ineligible once is never examined again, even if
     * it reappears.
     */
    private final Set<String> seenCandidates = new HashSet<>();
    /**
     * Eligible BUY candidates; only their count and MFE figures feed the BUY baseline, whose PnL
     * comes from paper trades instead.
     */
    private final List<StrategyCandidate> buyEconomicCandidates = new ArrayList<>();
    /**
     * Every eligible SELL candidate, including ones later rejected; its size is the candidate
     * count for both SELL variants.
     */
    private final List<StrategyCandidate> sellEconomicCandidates = new ArrayList<>();
    /**
     * SELL samples that passed both the promotion-gate check and the technical check; holds the
     * same entries as rsiPassSamples.
     */
    private final List<MirrorSample> mirrorSamples = new ArrayList<>();
    private final List<MirrorSample> rsiPassSamples = new ArrayList<>();
    /**
     * Gate-locked SELL samples whose technical check failed, kept so their outcome can be compared
     * with the passing ones.
     */
    private final List<MirrorSample> rsiFailForcedSamples = new ArrayList<>();
    /**
     * Reject reason mapped to its count; insertion order keeps reasons in the order they were
     * first met.
     */
    private final Map<String, Long> rejectReasonsAfterMirrorPolicy = new LinkedHashMap<>();

    /**
     * Filters each SELL in a fixed order: dedup, eligibility, baseline diagnostic, promotion-gate
     * lock, then the technical check. Each failing filter from the baseline step on records one
     * reject reason.
     */
    public void record(
            PaperTestScenario scenario,
            AgentConfig config,
            List<CandidateOutcomeDiagnostics> outcomes,
            IndicatorResult indicators,
            List<MarketData> candles,
            int decisionIndex,
            PaperTestConfig paperConfig,
            String timeframe
    ) {
        // Other scenarios and null or empty outcome lists leave all state untouched.
        if (!isCandidateSelectionScenario(scenario) || outcomes == null || outcomes.isEmpty()) {
            return;
        }
        for (CandidateOutcomeDiagnostics outcome : outcomes) {
            StrategyCandidate candidate = StrategyCandidate.fromOutcome(outcome);
            // Null candidates or ids are skipped without being counted. Set.add returns false for
            // a repeated id, so duplicates within one call or across calls are dropped.
            if (candidate == null || candidate.getCandidateId() == null || !seenCandidates.add(candidate.getCandidateId())) {
                continue;
            }
            if (!economicRecoveryPolicy.isEligible(candidate)) {
                continue;
            }
            if (candidate.getSide() == SignalType.BUY) {
                buyEconomicCandidates.add(candidate);
                continue;
            }
            // Sides other than BUY and SELL can pass eligibility but are neither stored nor
            // counted.
            if (candidate.getSide() != SignalType.SELL) {
                continue;
            }
            sellEconomicCandidates.add(candidate);
            // The second argument is passed as null here; the result is a list of per-variant
            // diagnostics for this one candidate.
            List<EconomicRecoveryScaledTradeDiagnostic> diagnostics =
                    scaledEntrySimulator.simulateCandidateOpportunity(candidate, null, candles, decisionIndex, paperConfig, timeframe);
            // Keeps only the first diagnostic whose variant name matches the immediate-baseline
            // variant; any others are ignored.
            EconomicRecoveryScaledTradeDiagnostic baseline = diagnostics.stream()
                    .filter(diagnostic -> EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE.name()
                            .equals(diagnostic.variant()))
                    .findFirst()
                    .orElse(null);
            if (baseline == null) {
                incrementReject("MIRROR_REJECT_NO_BASELINE_DIAGNOSTIC");
                continue;
            }
            // Evaluated before the gate check so the sample is ready, but samples that fail the
            // gate are not kept.
            TechnicalSellCheck rsi = technicalSellCheck(config, indicators);
            MirrorSample sample = new MirrorSample(candidate, baseline, rsi.sellRsiOk(), rsi.reason());
            // Only outcomes whose reason code contains REWARD_RISK_BELOW_MIN enter the mirror; any
            // other code, or a null one, is counted as a reject.
            if (!promotionGateLocked(outcome)) {
                incrementReject("MIRROR_REJECT_NOT_PROMOTION_GATE_LOCKED");
                continue;
            }
            // sellRsiOk here is the combined technical verdict covering downtrend, RSI band and
            // volume, so a failing downtrend or volume also sends the sample to the fail list
            // under this reject label.
            if (!rsi.sellRsiOk()) {
                rsiFailForcedSamples.add(sample);
                incrementReject("MIRROR_REJECT_SELL_RSI sellRsiOk=false");
                continue;
            }
            // Passing samples go into both lists, so the mirror variant and the RSI pass side
            // always cover the same trades.
            rsiPassSamples.add(sample);
            mirrorSamples.add(sample);
        }
    }

    /**
     * Reads the accumulated state without clearing it, so a call mid-run gives the figures so far
     * and two calls in a row give equal results. A null trade list counts as no trades.
     */
    public ShadowSellOperationalMirrorReport report(int totalSignals, List<PaperTrade> trades) {
        List<PaperTrade> safeTrades = trades == null ? List.of() : trades;
        // Insertion order fixes the variant order: BUY baseline, then blocked SELL baseline, then
        // the shadow mirror.
        Map<String, ShadowSellOperationalMirrorVariantReport> variants = new LinkedHashMap<>();
        variants.put(ShadowSellOperationalMirrorReport.BUY_5M_OPERATIONAL_BASELINE, buyBaseline(totalSignals, safeTrades));
        variants.put(ShadowSellOperationalMirrorReport.SELL_5M_BLOCKED_BASELINE, sellBlockedBaseline());
        // For the mirror, candidates is every eligible SELL, while signals and trades both equal
        // the mirror sample count.
        variants.put(
                ShadowSellOperationalMirrorReport.SHADOW_SELL_5M_OPERATIONAL_MIRROR,
                variantFromSamples(
                        ShadowSellOperationalMirrorReport.SHADOW_SELL_5M_OPERATIONAL_MIRROR,
                        sellEconomicCandidates.size(),
                        mirrorSamples.size(),
                        mirrorSamples,
                        rejectReasonsAfterMirrorPolicy
                )
        );
        // Splits gate-locked SELL samples by the technical check. The counts are passed
        // fail-then-pass, while the net sums and expectancies are passed pass-then-fail.
        ShadowSellRsiDiagnostic rsi = new ShadowSellRsiDiagnostic(
                rsiFailForcedSamples.size(),
                rsiPassSamples.size(),
                sumNet(rsiPassSamples),
                sumNet(rsiFailForcedSamples),
                expectancy(rsiPassSamples),
                expectancy(rsiFailForcedSamples)
        );
        ShadowSellOperationalMirrorSummary summary = summary(variants, rsi);
        return new ShadowSellOperationalMirrorReport(variants, rsi, summary);
    }

    /**
     * Mixes three sources: the signal count from the caller, PnL figures from BUY paper trades
     * only, and MFE averages from the eligible BUY candidates gathered by record().
     */
    private ShadowSellOperationalMirrorVariantReport buyBaseline(int totalSignals, List<PaperTrade> trades) {
        List<PaperTrade> buyTrades = trades.stream().filter(trade -> trade.side() == SignalType.BUY).toList();
        return new ShadowSellOperationalMirrorVariantReport(
                ShadowSellOperationalMirrorReport.BUY_5M_OPERATIONAL_BASELINE,
                buyEconomicCandidates.size(),
                totalSignals,
                buyTrades.size(),
                sum(buyTrades.stream().map(PaperTrade::netPnl).toList()),
                expectancyTrades(buyTrades),
                profitFactorTrades(buyTrades),
                feeRatioTrades(buyTrades),
                winRateTrades(buyTrades),
                maxLossTrades(buyTrades),
                average(buyEconomicCandidates.stream().map(StrategyCandidate::getMfeAfterCost).toList()),
                average(buyEconomicCandidates.stream().map(StrategyCandidate::getMfeCostCoverageRatio).toList()),
                exitReasonAggregationTrades(buyTrades),
                Map.of()
        );
    }

    /**
     * SELL as it stands while blocked: no signals or trades and zero PnL figures. Its MFE averages
     * come from the eligible SELL candidates, and one reject entry counts all of them.
     */
    private ShadowSellOperationalMirrorVariantReport sellBlockedBaseline() {
        return new ShadowSellOperationalMirrorVariantReport(
                ShadowSellOperationalMirrorReport.SELL_5M_BLOCKED_BASELINE,
                sellEconomicCandidates.size(),
                0,
                0,
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                average(sellEconomicCandidates.stream().map(StrategyCandidate::getMfeAfterCost).toList()),
                average(sellEconomicCandidates.stream().map(StrategyCandidate::getMfeCostCoverageRatio).toList()),
                Map.of(),
                Map.of("SELL_5M_BLOCKED_BASELINE_PROMOTION_GATE", (long) sellEconomicCandidates.size())
        );
    }

    /**
     * Builds a variant report from simulated samples. Map.copyOf snapshots the reject counts, so
     * later record() calls do not change a report already returned.
     */
    private ShadowSellOperationalMirrorVariantReport variantFromSamples(
            String variant,
            long candidates,
            long signals,
            List<MirrorSample> samples,
            Map<String, Long> rejects
    ) {
        return new ShadowSellOperationalMirrorVariantReport(
                variant,
                candidates,
                signals,
                samples.size(),
                sumNet(samples),
                expectancy(samples),
                profitFactor(samples),
                feeRatio(samples),
                winRate(samples),
                maxLoss(samples),
                average(samples.stream().map(sample -> sample.candidate().getMfeAfterCost()).toList()),
                average(samples.stream().map(sample -> sample.candidate().getMfeCostCoverageRatio()).toList()),
                exitReasonAggregation(samples),
                Map.copyOf(rejects)
        );
    }

    /**
     * Derives the verdict from the mirror variant and the RSI split, and picks one of three
     * next-step codes.
     */
    private ShadowSellOperationalMirrorSummary summary(
            Map<String, ShadowSellOperationalMirrorVariantReport> variants,
            ShadowSellRsiDiagnostic rsi
    ) {
        ShadowSellOperationalMirrorVariantReport mirror = variants.get(ShadowSellOperationalMirrorReport.SHADOW_SELL_5M_OPERATIONAL_MIRROR);
        // Profitable needs at least one mirror trade and a strictly positive net sum; a net of
        // exactly zero counts as not profitable.
        boolean profitable = mirror != null
                && mirror.trades() > 0
                && value(mirror.netPnl()).compareTo(BigDecimal.ZERO) > 0;
        boolean promotionTooStrict = profitable && !sellEconomicCandidates.isEmpty();
        // True only when failing samples strictly outnumber passing ones: 3 fail and 2 pass gives
        // true, 2 and 2 gives false.
        boolean rsiMain = rsi.sellRsiFailCandidatesAfterPromotionGateRemoved() > rsi.sellRsiPassCandidatesAfterPromotionGateRemoved();
        String next;
        // Priority order: a profitable mirror wins over the RSI finding, and the third code
        // applies when neither holds.
        if (profitable) {
            next = "AMPLIAR_SHADOW_SELL_5M_MIRROR_COM_AMOSTRA_FORA_DA_JANELA_SEM_PROMOVER_LIVE";
        } else if (rsiMain) {
            next = "ESTUDAR_REGRA_SELL_5M_ESPECIFICA_PARA_RSI_OU_DESCARTAR_SE_RSI_FORCADO_TAMBEM_PERDER";
        } else {
            next = "MANTER_SELL_5M_BLOQUEADO_E_AUDITAR_CANDIDATE_SELECTION_POS_GATE";
        }
        return new ShadowSellOperationalMirrorSummary(profitable, promotionTooStrict, rsiMain, next);
    }

    /**
     * Gate-locked means the reason code contains the reward/risk minimum marker anywhere in the
     * string.
     */
    private boolean promotionGateLocked(CandidateOutcomeDiagnostics outcome) {
        return outcome != null
                && outcome.reasonCode() != null
                && outcome.reasonCode().contains("REWARD_RISK_BELOW_MIN");
    }

    /**
     * Returns one combined pass flag plus a readable reason listing each part. Missing config or
     * indicators fail the check outright.
     */
    private TechnicalSellCheck technicalSellCheck(AgentConfig config, IndicatorResult indicators) {
        if (config == null || indicators == null) {
            return new TechnicalSellCheck(false, "TECHNICAL_INPUT_UNAVAILABLE");
        }
        // Null EMA values count as zero, so two missing EMAs compare equal and do not count as a
        // downtrend.
        boolean downtrend = value(indicators.getEmaFast()).compareTo(value(indicators.getEmaSlow())) < 0;
        // RSI must lie within the configured short range, with both ends inclusive; a null RSI is
        // treated as zero.
        boolean sellRsiOk = value(indicators.getRsi()).compareTo(BigDecimal.valueOf(config.getShortRsiMin())) >= 0
                && value(indicators.getRsi()).compareTo(BigDecimal.valueOf(config.getShortRsiMax())) <= 0;
        BigDecimal volumeRatio = volumeRatio(indicators);
        // Minimum volume-to-average ratio by execution mode, with a null mode treated as NORMAL.
        // Example: volume 140 over average 200 gives 0.7000, which passes NORMAL and AGGRESSIVE
        // but fails SAFE.
        BigDecimal softVolumeRatio = switch (config.getExecutionMode() == null ? ExecutionMode.NORMAL : config.getExecutionMode()) {
            case SAFE -> new BigDecimal("0.85");
            case NORMAL -> new BigDecimal("0.70");
            case AGGRESSIVE -> new BigDecimal("0.50");
        };
        // compareTo ignores scale, so 0.7000 against 0.70 compares equal and passes.
        boolean volumeOk = volumeRatio.compareTo(softVolumeRatio) >= 0;
        boolean pass = downtrend && sellRsiOk && volumeOk;
        return new TechnicalSellCheck(
                pass,
                "downtrend=" + downtrend
                        + " sellRsiOk=" + sellRsiOk
                        + " volumeRatio=" + volumeRatio
                        + " softVolumeRatio=" + softVolumeRatio
        );
    }

    /**
     * Adds one to the reason's count, starting at 1 for a new reason.
     */
    private void incrementReject(String reason) {
        rejectReasonsAfterMirrorPolicy.merge(reason, 1L, Long::sum);
    }

    /**
     * Groups samples by simulated exit reason, mapping null to UNKNOWN and keeping first-seen
     * order, then aggregates each group.
     */
    private Map<String, ExitReasonCostAggregate> exitReasonAggregation(List<MirrorSample> samples) {
        return samples.stream().collect(Collectors.groupingBy(
                sample -> sample.trade().exitReason() == null ? "UNKNOWN" : sample.trade().exitReason(),
                LinkedHashMap::new,
                Collectors.collectingAndThen(Collectors.toList(), this::exitAggregate)
        ));
    }

    private Map<String, ExitReasonCostAggregate> exitReasonAggregationTrades(List<PaperTrade> trades) {
        return trades.stream().collect(Collectors.groupingBy(
                trade -> trade.exitReason() == null ? "UNKNOWN" : trade.exitReason(),
                LinkedHashMap::new,
                Collectors.collectingAndThen(Collectors.toList(), this::exitAggregateTrades)
        ));
    }

    /**
     * Per-group averages of gross, fees, net, MFE, MAE and bars held, plus that group's own win
     * rate and profit factor.
     */
    private ExitReasonCostAggregate exitAggregate(List<MirrorSample> samples) {
        return new ExitReasonCostAggregate(
                samples.size(),
                average(samples.stream().map(sample -> sample.trade().grossPnl()).toList()),
                average(samples.stream().map(sample -> sample.trade().totalFees()).toList()),
                average(samples.stream().map(sample -> sample.trade().netPnl()).toList()),
                average(samples.stream().map(sample -> sample.trade().mfe()).toList()),
                average(samples.stream().map(sample -> sample.trade().mae()).toList()),
                average(samples.stream().map(sample -> BigDecimal.valueOf(sample.trade().barsHeld())).toList()),
                winRate(samples),
                profitFactor(samples)
        );
    }

    /**
     * Same aggregate as exitAggregate, read from paper trade fields: fees, average excursions and
     * candles held.
     */
    private ExitReasonCostAggregate exitAggregateTrades(List<PaperTrade> trades) {
        return new ExitReasonCostAggregate(
                trades.size(),
                average(trades.stream().map(PaperTrade::grossPnl).toList()),
                average(trades.stream().map(PaperTrade::fees).toList()),
                average(trades.stream().map(PaperTrade::netPnl).toList()),
                average(trades.stream().map(PaperTrade::avgFavorableExcursion).toList()),
                average(trades.stream().map(PaperTrade::avgAdverseExcursion).toList()),
                average(trades.stream().map(trade -> BigDecimal.valueOf(trade.candlesHeld())).toList()),
                winRateTrades(trades),
                profitFactorTrades(trades)
        );
    }

    private BigDecimal sumNet(List<MirrorSample> samples) {
        return sum(samples.stream().map(sample -> sample.trade().netPnl()).toList());
    }

    /**
     * Mean net per sample at scale 8: nets 3, -1 and 1 sum to 3 and give 1.00000000. An empty list
     * gives zero.
     */
    private BigDecimal expectancy(List<MirrorSample> samples) {
        return samples.isEmpty() ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                : sumNet(samples).divide(BigDecimal.valueOf(samples.size()), SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal expectancyTrades(List<PaperTrade> trades) {
        return trades.isEmpty() ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                : sum(trades.stream().map(PaperTrade::netPnl).toList()).divide(BigDecimal.valueOf(trades.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Share of samples with strictly positive net, from 0 to 1; a zero or null net is not a win.
     * Two winners out of 3 give 0.66666667.
     */
    private BigDecimal winRate(List<MirrorSample> samples) {
        return samples.isEmpty() ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                : BigDecimal.valueOf(samples.stream().filter(sample -> value(sample.trade().netPnl()).compareTo(BigDecimal.ZERO) > 0).count())
                .divide(BigDecimal.valueOf(samples.size()), SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal winRateTrades(List<PaperTrade> trades) {
        return trades.isEmpty() ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                : BigDecimal.valueOf(trades.stream().filter(trade -> value(trade.netPnl()).compareTo(BigDecimal.ZERO) > 0).count())
                .divide(BigDecimal.valueOf(trades.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Sum of positive nets over the absolute sum of negative nets: nets 4, 2 and -4 give 6 / 4 =
     * 1.50000000.
     */
    private BigDecimal profitFactor(List<MirrorSample> samples) {
        BigDecimal wins = sum(samples.stream().map(sample -> sample.trade().netPnl())
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) > 0).toList());
        BigDecimal losses = sum(samples.stream().map(sample -> sample.trade().netPnl())
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) < 0)
                .map(value -> value(value).abs()).toList());
        return profitFactor(wins, losses);
    }

    private BigDecimal profitFactorTrades(List<PaperTrade> trades) {
        BigDecimal wins = sum(trades.stream().map(PaperTrade::netPnl)
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) > 0).toList());
        BigDecimal losses = sum(trades.stream().map(PaperTrade::netPnl)
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) < 0)
                .map(value -> value(value).abs()).toList());
        return profitFactor(wins, losses);
    }

    /**
     * When there are no losses and no wins either, the result is zero.
     */
    private BigDecimal profitFactor(BigDecimal wins, BigDecimal losses) {
        if (losses.compareTo(BigDecimal.ZERO) <= 0) {
            // No losses: a large sentinel stands in for an unbounded profit factor
            return wins.compareTo(BigDecimal.ZERO) > 0 ? new BigDecimal("999999.00000000")
                    : BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return wins.divide(losses, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Total fees over total gross PnL, each made absolute after summing, so winning and losing
     * gross amounts offset first. Fees 2 and gross -8 give 0.25000000.
     */
    private BigDecimal feeRatio(List<MirrorSample> samples) {
        return feeRatio(sum(samples.stream().map(sample -> sample.trade().totalFees()).toList()),
                sum(samples.stream().map(sample -> sample.trade().grossPnl()).toList()));
    }

    private BigDecimal feeRatioTrades(List<PaperTrade> trades) {
        return feeRatio(sum(trades.stream().map(PaperTrade::fees).toList()),
                sum(trades.stream().map(PaperTrade::grossPnl).toList()));
    }

    /**
     * Zero total gross returns zero instead of dividing.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal gross) {
        if (gross.abs().compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return fees.abs().divide(gross.abs(), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Largest single loss as a positive number: take the lowest net, cap it at zero, then make it
     * absolute. Nets -5 and 2 give 5.00000000; all-positive or empty gives zero.
     */
    private BigDecimal maxLoss(List<MirrorSample> samples) {
        return samples.stream()
                .map(sample -> value(sample.trade().netPnl()))
                .min(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO)
                .min(BigDecimal.ZERO)
                .abs()
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal maxLossTrades(List<PaperTrade> trades) {
        return trades.stream()
                .map(trade -> value(trade.netPnl()))
                .min(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO)
                .min(BigDecimal.ZERO)
                .abs()
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Current volume over average volume at 4 decimals. A missing or non-positive average gives
     * 1.0000, which clears every mode threshold.
     */
    private BigDecimal volumeRatio(IndicatorResult indicators) {
        BigDecimal avg = value(indicators.getAvgVolume());
        if (avg.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP);
        }
        return value(indicators.getVolume()).divide(avg, 4, RoundingMode.HALF_UP);
    }

    /**
     * Null entries count as zero and still count in the divisor, so 2, null and 4 average to
     * 2.00000000. A null or empty list gives zero.
     */
    private BigDecimal average(List<BigDecimal> values) {
        List<BigDecimal> safe = values == null ? List.of() : values.stream().map(this::value).toList();
        if (safe.isEmpty()) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return safe.stream().reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal.valueOf(safe.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * A null list or null entries add nothing; the result is always at scale 8.
     */
    private BigDecimal sum(List<BigDecimal> values) {
        return (values == null ? List.<BigDecimal>of() : values).stream()
                .map(this::value)
                .reduce(BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP), BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP) : value;
    }

    /**
     * Matches any scenario whose name starts with candidate_selection, plus the one
     * readiness-report scenario named here.
     */
    private boolean isCandidateSelectionScenario(PaperTestScenario scenario) {
        return scenario != null && scenario.name() != null && (scenario.name().startsWith("candidate_selection")
                || "sell_5m_vwap_guard_promotion_readiness_report".equals(scenario.name()));
    }

    /**
     * Pairs an eligible SELL candidate with its immediate-baseline simulated trade; the trade
     * supplies every PnL, fee and exit figure.
     */
    private record MirrorSample(
            StrategyCandidate candidate,
            EconomicRecoveryScaledTradeDiagnostic trade,
            boolean sellRsiOk,
            String rsiReason
    ) {
    }

    /**
     * sellRsiOk carries the combined downtrend, RSI and volume verdict, not the RSI test alone.
     */
    private record TechnicalSellCheck(
            boolean sellRsiOk,
            String reason
    ) {
    }
}
