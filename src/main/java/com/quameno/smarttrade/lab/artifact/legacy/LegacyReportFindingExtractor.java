/*
 * Turns normalized legacy metrics into qualitative findings, an evidence level, a lab status, a
 * recommended next action and a one-line summary. extract first fills the positive, negative and
 * risk lists from per-metric thresholds. evidenceLevel then reads those lists, status and
 * recommendedNextAction read the level, and summary reads the level and the status, so the lists
 * must be complete before anything is derived from them. An absent metric adds no finding, except
 * the trade count, whose absence counts as an insufficient sample.
 */
package com.quameno.smarttrade.lab.artifact.legacy;

import com.quameno.smarttrade.lab.artifact.LabArtifactStatus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Extrai achados declarativos a partir de metricas legadas.
 */
public class LegacyReportFindingExtractor {
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    private static final BigDecimal ONE = BigDecimal.ONE;
    /**
     * Profit factor thresholds for MODERATE (1.2) and STRONG (1.5), both compared inclusively.
     */
    private static final BigDecimal PROFIT_FACTOR_MODERATE = new BigDecimal("1.2");
    private static final BigDecimal PROFIT_FACTOR_STRONG = new BigDecimal("1.5");
    private static final BigDecimal HIGH_MONTHLY_RATE = new BigDecimal("0.70");
    private static final BigDecimal HIGH_FEE_RATIO = new BigDecimal("1.0");
    /**
     * Largest share of trades with a fee ratio above 1 that is still not flagged; the comparison
     * is strict.
     */
    private static final BigDecimal HIGH_FEE_RATIO_SHARE = new BigDecimal("0.30");
    private static final BigDecimal MIN_SAMPLE_TRADES = new BigDecimal("30");

    /**
     * Produz evidencias qualitativas para o artefato de validacao.
     */
    public LegacyReportFindings extract(LegacyReportMetricsExtractor.LegacyReportMetrics metrics) {
        List<String> positive = new ArrayList<>();
        List<String> negative = new ArrayList<>();
        List<String> risks = new ArrayList<>();

        // A netPnl of exactly zero adds no finding either way.
        metrics.decimal("netPnl").ifPresent(value -> {
            if (value.compareTo(ZERO) > 0) {
                positive.add("netPnl positivo.");
            } else if (value.compareTo(ZERO) < 0) {
                negative.add("netPnl negativo.");
            }
        });
        // A profit factor of exactly 1 counts as negative here, although status treats only values
        // below 1 as clearly bad.
        metrics.decimal("profitFactor").ifPresent(value -> {
            if (value.compareTo(ONE) > 0) {
                positive.add("profitFactor acima de 1.");
            } else {
                negative.add("profitFactor abaixo de 1.");
            }
        });
        metrics.decimal("monthlyPositiveRate").ifPresent(value -> {
            if (value.compareTo(HIGH_MONTHLY_RATE) >= 0) {
                positive.add("monthlyPositiveRate alto.");
            } else {
                negative.add("monthlyPositiveRate baixo.");
            }
        });
        metrics.bool("scenarioValid").ifPresent(value -> {
            if (value) {
                positive.add("scenarioValid true.");
            } else {
                negative.add("scenarioValid false.");
            }
        });
        metrics.bool("approved").ifPresent(value -> {
            if (value) {
                positive.add("approved true.");
            } else {
                negative.add("approved false.");
            }
        });
        metrics.text("outlierDependency").ifPresent(value -> {
            if ("HIGH".equals(value.toUpperCase(Locale.ROOT))) {
                negative.add("outlierDependency HIGH.");
                risks.add("Resultado pode depender de poucos outliers.");
            }
        });
        metrics.decimal("feeRatio").ifPresent(value -> {
            if (value.compareTo(HIGH_FEE_RATIO) > 0) {
                negative.add("feeRatio alto.");
                risks.add("Custos podem consumir a vantagem economica.");
            }
        });
        // The count is divided by trades at 8 decimal places. 10 of 30 gives 0.33333333, which is
        // elevated; 9 of 30 gives exactly 0.30, which is not. When trades is absent or zero, any
        // positive count is elevated.
        metrics.decimal("tradesWithFeeRatioAbove1").ifPresent(value -> {
            BigDecimal trades = metrics.decimal("trades").orElse(ZERO);
            boolean elevated = trades.compareTo(ZERO) > 0
                    ? value.divide(trades, 8, RoundingMode.HALF_UP).compareTo(HIGH_FEE_RATIO_SHARE) > 0
                    : value.compareTo(ZERO) > 0;
            if (elevated) {
                negative.add("tradesWithFeeRatioAbove1 elevado.");
                risks.add("Muitos trades podem ter custo maior que a captura esperada.");
            }
        });
        // A missing trades metric is treated like a sample below 30. So a report without a trade
        // count always has a negative finding and can never reach STRONG.
        if (metrics.decimal("trades").map(value -> value.compareTo(MIN_SAMPLE_TRADES) < 0).orElse(true)) {
            negative.add("amostra insuficiente.");
            risks.add("Amostra de trades insuficiente ou ausente.");
        }

        String evidenceLevel = evidenceLevel(metrics, positive, negative);
        LabArtifactStatus status = status(metrics, evidenceLevel);
        String nextAction = recommendedNextAction(metrics, evidenceLevel);
        String summary = summary(metrics, evidenceLevel, status);
        return new LegacyReportFindings(evidenceLevel, status, summary, positive, negative, risks, nextAction);
    }

    /**
     * Classifica quanta evidencia comparavel o relatorio legado fornece.
     */
    private String evidenceLevel(LegacyReportMetricsExtractor.LegacyReportMetrics metrics, List<String> positive,
                                 List<String> negative) {
        // Levels are tried from strongest down. The metrics extractor stores only non-null values,
        // so an empty map makes allMatch true and gives NONE.
        if (metrics.metrics().values().stream().allMatch(value -> value == null)) {
            return "NONE";
        }
        boolean approved = metrics.bool("approved").orElse(false);
        boolean scenarioValid = metrics.bool("scenarioValid").orElse(false);
        BigDecimal profitFactor = metrics.decimal("profitFactor").orElse(null);
        String outlier = metrics.text("outlierDependency").orElse("").toUpperCase(Locale.ROOT);
        // Missing flags default to false here, so STRONG needs approved and scenarioValid
        // explicitly true, plus the other checks and no negative finding at all.
        if (approved
                && scenarioValid
                && profitFactor != null
                && profitFactor.compareTo(PROFIT_FACTOR_STRONG) >= 0
                && !"HIGH".equals(outlier)
                && negative.isEmpty()) {
            return "STRONG";
        }
        // Any mix of positive and negative findings is MIXED before MODERATE is considered.
        // MODERATE is therefore reached only when one of the lists is empty.
        if (!positive.isEmpty() && !negative.isEmpty()) {
            return "MIXED";
        }
        if (scenarioValid && profitFactor != null && profitFactor.compareTo(PROFIT_FACTOR_MODERATE) >= 0) {
            return "MODERATE";
        }
        // Any remaining report with at least one metric is WEAK.
        if (metrics.metrics().values().stream().anyMatch(value -> value != null)) {
            return "WEAK";
        }
        return "NONE";
    }

    /**
     * Converte a evidencia extraida em status de lab.
     */
    private LabArtifactStatus status(LegacyReportMetricsExtractor.LegacyReportMetrics metrics, String evidenceLevel) {
        if ("STRONG".equals(evidenceLevel)) {
            return LabArtifactStatus.PROMOTION_RECOMMENDED;
        }
        // Only metrics that are present and explicitly bad count; absent values default to not
        // bad. For example, profitFactor 1.0 with netPnl 0 is not clearly bad, even though extract
        // recorded a negative finding for it.
        boolean clearlyBad = metrics.bool("approved").map(value -> !value).orElse(false)
                || metrics.bool("scenarioValid").map(value -> !value).orElse(false)
                || metrics.decimal("profitFactor").map(value -> value.compareTo(ONE) < 0).orElse(false)
                || metrics.decimal("netPnl").map(value -> value.compareTo(ZERO) < 0).orElse(false);
        if (clearlyBad) {
            return LabArtifactStatus.DO_NOT_PROMOTE;
        }
        if ("NONE".equals(evidenceLevel) || "WEAK".equals(evidenceLevel)) {
            return LabArtifactStatus.INSUFFICIENT_EVIDENCE;
        }
        // MIXED and MODERATE reports that are not clearly bad end as CANDIDATE.
        return LabArtifactStatus.CANDIDATE;
    }

    /**
     * Escolhe uma proxima acao conservadora baseada nas metricas e no nivel de evidencia.
     */
    private String recommendedNextAction(LegacyReportMetricsExtractor.LegacyReportMetrics metrics, String evidenceLevel) {
        // Fee concerns take priority even over STRONG. Here any positive tradesWithFeeRatioAbove1
        // triggers the check, unlike the 30% share used in extract. With 1 of 100 trades there is
        // no negative finding, so the report can be STRONG, yet this still returns
        // INVESTIGATE_FEE_RATIO_OUTLIERS.
        if (metrics.decimal("feeRatio").map(value -> value.compareTo(HIGH_FEE_RATIO) > 0).orElse(false)
                || metrics.decimal("tradesWithFeeRatioAbove1").map(value -> value.compareTo(ZERO) > 0).orElse(false)) {
            return "INVESTIGATE_FEE_RATIO_OUTLIERS";
        }
        if ("STRONG".equals(evidenceLevel)) {
            return "CONSIDER_HUMAN_REVIEW";
        }
        if ("MODERATE".equals(evidenceLevel) || "MIXED".equals(evidenceLevel)) {
            return "KEEP_CANDIDATE_NON_LIVE";
        }
        // Reached only for the NONE and WEAK levels. An explicit false flag gives DO_NOT_PROMOTE;
        // anything else gives RUN_MORE_OOS.
        if (metrics.bool("approved").map(value -> !value).orElse(false)
                || metrics.bool("scenarioValid").map(value -> !value).orElse(false)) {
            return "DO_NOT_PROMOTE";
        }
        return "RUN_MORE_OOS";
    }

    /**
     * Gera um resumo estavel para artefatos.
     */
    private String summary(LegacyReportMetricsExtractor.LegacyReportMetrics metrics, String evidenceLevel,
                           LabArtifactStatus status) {
        // Built only from the level, the status and the decision, so the same inputs always give
        // the same text.
        return "Legacy report export produced evidenceLevel=" + evidenceLevel
                + " status=" + status
                + " decision=" + metrics.decision() + ".";
    }

    /**
     * Resultado declarativo da extracao de achados.
     */
    public record LegacyReportFindings(
            String evidenceLevel,
            LabArtifactStatus validationStatus,
            String summary,
            List<String> positiveFindings,
            List<String> negativeFindings,
            List<String> risks,
            String recommendedNextAction
    ) {
        /**
         * Null lists become empty, and non-null lists are copied into unmodifiable lists, so later
         * changes to the caller's lists do not reach the findings.
         */
        public LegacyReportFindings {
            positiveFindings = positiveFindings == null ? List.of() : List.copyOf(positiveFindings);
            negativeFindings = negativeFindings == null ? List.of() : List.copyOf(negativeFindings);
            risks = risks == null ? List.of() : List.copyOf(risks);
        }
    }
}
