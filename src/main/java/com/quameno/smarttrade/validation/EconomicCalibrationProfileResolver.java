/*
 * Maps a candidate outcome to an economic calibration profile by checking, in fixed priority,
 * hybrid markers, then structural markers, then timeframe combined with trade side. A null outcome
 * and anything unmatched fall to OTHER. Timeframe text is normalized first, so "5", "5min" and
 * "5M" compare equal, and the 1-minute spellings do the same.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.util.Locale;

public class EconomicCalibrationProfileResolver {

    public EconomicCalibrationProfile resolve(CandidateOutcomeDiagnostics outcome) {
        if (outcome == null) {
            return EconomicCalibrationProfile.OTHER;
        }
        // Hybrid is checked before structural, so an outcome with both a hybrid sizing comparison
        // and a STRUCTURAL reason code resolves to HYBRID.
        if (outcome.hybridSizingComparison() != null || contains(outcome.reasonCode(), "HYBRID")) {
            return EconomicCalibrationProfile.HYBRID;
        }
        if (isStructural(outcome)) {
            return EconomicCalibrationProfile.STRUCTURAL_SCALP;
        }
        // A missing reward-risk audit gives a null timeframe, which normalizes to UNKNOWN and so
        // lands in the 1-minute branch below.
        String timeframe = normalizedTimeframe(outcome.rewardRiskAudit() == null
                ? null
                : outcome.rewardRiskAudit().timeframe());
        if ("5M".equals(timeframe)) {
            // Only SELL and BUY map to a side profile; any other side, including null, yields
            // OTHER.
            return outcome.side() == SignalType.SELL
                    ? EconomicCalibrationProfile.SELL_5M
                    : outcome.side() == SignalType.BUY ? EconomicCalibrationProfile.BUY_5M : EconomicCalibrationProfile.OTHER;
        }
        // An unknown timeframe is treated as the 1-minute profile.
        if ("1M".equals(timeframe) || "1".equals(timeframe) || "UNKNOWN".equals(timeframe)) {
            return outcome.side() == SignalType.SELL
                    ? EconomicCalibrationProfile.SELL_1M
                    : outcome.side() == SignalType.BUY ? EconomicCalibrationProfile.BUY_1M : EconomicCalibrationProfile.OTHER;
        }
        return EconomicCalibrationProfile.OTHER;
    }

    private boolean isStructural(CandidateOutcomeDiagnostics outcome) {
        // Reason matching is a case-insensitive substring test, and the STRUCTURAL test already
        // covers STRUCTURAL_SCALP, so a code such as "pre_structural" also qualifies.
        return outcome.candidateSource() == CandidateSource.PULLBACK_CONTINUATION
                || outcome.candidateSource() == CandidateSource.EMA_RSI_ACCELERATION
                || contains(outcome.reasonCode(), "STRUCTURAL_SCALP")
                || contains(outcome.reasonCode(), "STRUCTURAL");
    }

    private boolean contains(String value, String token) {
        return value != null && value.toUpperCase(Locale.ROOT).contains(token);
    }

    private String normalizedTimeframe(String timeframe) {
        if (timeframe == null || timeframe.isBlank()) {
            return "UNKNOWN";
        }
        String normalized = timeframe.trim().toUpperCase(Locale.ROOT);
        if ("5".equals(normalized) || "5MIN".equals(normalized) || "5M".equals(normalized)) {
            return "5M";
        }
        if ("1".equals(normalized) || "1MIN".equals(normalized) || "1M".equals(normalized)) {
            return "1M";
        }
        // Unrecognized text such as "15m" comes back as "15M", which matches neither branch in
        // resolve and gives OTHER.
        return normalized;
    }
}
