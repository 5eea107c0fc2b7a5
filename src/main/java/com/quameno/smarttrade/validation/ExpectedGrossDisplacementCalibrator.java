/*
 * Learns, per side, what share of the expected net displacement was actually captured, and shrinks
 * later expected gross values by that share. schedule turns an outcome that has a STARTER leg into
 * a capture ratio, held with a maturity index. advanceTo moves every sample whose index is at or
 * below the current one into the matured pool. calibrate reads only matured samples of the asked
 * side, so advanceTo must run before calibrate at each step or ripe samples will not count.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Calibra o gross esperado de forma causal: cada amostra fica pendente até o
 * fechamento do horizonte cuja informação ela usa e nunca influencia avaliações anteriores.
 */
public class ExpectedGrossDisplacementCalibrator {

    private static final int SCALE = 8;
    /**
     * A side with fewer than five matured samples gets the identity calibration.
     */
    private static final int MIN_SIDE_SAMPLES = 5;
    /**
     * Floor for the factor, so a calibrated net is never cut below 5% of the raw net.
     */
    private static final BigDecimal MIN_FACTOR = new BigDecimal("0.05");

    private final List<PendingObservation> pending = new ArrayList<>();
    /**
     * Matured samples are never removed, so each calibration uses the whole matured history.
     */
    private final List<Observation> matured = new ArrayList<>();

    public void schedule(CandidateOutcomeDiagnostics outcome, int maturityIndex) {
        if (outcome == null || outcome.hybridSizingComparison() == null) return;
        // Outcomes without any STARTER leg produce no sample.
        if (outcome.hybridSizingComparison().positionFractionsUsed().stream()
                .noneMatch(leg -> "STARTER".equals(leg.legType()))) {
            return;
        }
        HybridSizingComparison comparison = outcome.hybridSizingComparison();
        BigDecimal rawExpectedNet = value(comparison.rawExpectedGrossDisplacement())
                .subtract(value(comparison.estimatedRealCost()));
        scheduleSample(
                outcome.side(),
                rawExpectedNet,
                comparison.capturedNetDisplacementPoints(),
                maturityIndex);
    }

    void scheduleSample(
            SignalType side,
            BigDecimal rawExpectedNet,
            BigDecimal capturedNet,
            int maturityIndex) {
        // A non-positive expected net yields no sample, which also keeps the divisor below away
        // from zero.
        if (rawExpectedNet == null || rawExpectedNet.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // Captured over expected net, clamped to [0, 1]: with expected 4, captured 3 gives 0.75,
        // captured -2 gives 0 and captured 6 gives 1.
        BigDecimal ratio = value(capturedNet)
                .max(BigDecimal.ZERO)
                .divide(rawExpectedNet, SCALE, RoundingMode.HALF_UP)
                .min(BigDecimal.ONE)
                .max(BigDecimal.ZERO);
        pending.add(new PendingObservation(maturityIndex, new Observation(side, ratio)));
    }

    public void advanceTo(int currentIndex) {
        // Maturity is inclusive: a sample scheduled with index 10 moves over when advanceTo(10)
        // runs.
        List<PendingObservation> available = pending.stream()
                .filter(value -> value.maturityIndex() <= currentIndex)
                .toList();
        matured.addAll(available.stream().map(PendingObservation::observation).toList());
        pending.removeAll(available);
    }

    public ExpectedGrossDisplacementCalibration calibrate(
            SignalType side,
            BigDecimal rawExpected,
            BigDecimal estimatedRealCost) {
        BigDecimal raw = value(rawExpected);
        BigDecimal cost = value(estimatedRealCost);
        List<BigDecimal> matching = matured.stream()
                .filter(value -> value.side() == side)
                .map(Observation::captureRatio)
                .sorted(Comparator.naturalOrder())
                .toList();
        if (matching.size() < MIN_SIDE_SAMPLES) {
            return ExpectedGrossDisplacementCalibration.identity(raw);
        }
        // Lower-quartile position in the ascending list by integer division: 5 samples give index
        // 1, 8 give 1, 9 give 2.
        int p25Index = (matching.size() - 1) / 4;
        BigDecimal factor = matching.get(p25Index)
                .max(MIN_FACTOR)
                .min(BigDecimal.ONE);
        // If cost exceeds the raw value the net is clamped to zero, so the calibrated gross equals
        // the cost.
        BigDecimal rawExpectedNet = raw.subtract(cost).max(BigDecimal.ZERO);
        // Calibrated gross is scaled net plus cost: raw 10, cost 2 and factor 0.5 give net 8,
        // scaled 4, result 6.
        BigDecimal calibratedNet = rawExpectedNet.multiply(factor).setScale(SCALE, RoundingMode.HALF_UP);
        return new ExpectedGrossDisplacementCalibration(
                raw.setScale(SCALE, RoundingMode.HALF_UP),
                calibratedNet.add(cost).setScale(SCALE, RoundingMode.HALF_UP),
                factor.setScale(SCALE, RoundingMode.HALF_UP),
                matching.size(),
                "WALK_FORWARD_SIDE_P25_REALIZED_NET_CAPTURE_RATIO");
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private record PendingObservation(int maturityIndex, Observation observation) {}
    private record Observation(SignalType side, BigDecimal captureRatio) {}
}
