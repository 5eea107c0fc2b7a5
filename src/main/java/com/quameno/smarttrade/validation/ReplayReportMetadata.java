/*
 * Holds one replay validation result, which covers the config and its hashes, the candle period,
 * the trade statistics, the scenario selection outcome, the rejection counts, the approval
 * decision and the report path. The canonical constructor takes all thirty components. Two shorter
 * constructors fill the remaining components with fixed values, so callers with less detail still
 * get a complete record. Neither shorter constructor ever leaves scenarioSummaries null.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;

public record ReplayReportMetadata(
        Instant generatedAt,
        Map<String, Object> configUsed,
        String configHash,
        String commitHash,
        Instant periodStart,
        Instant periodEnd,
        int trades,
        BigDecimal expectancy,
        BigDecimal winRate,
        BigDecimal profitFactor,
        BigDecimal maxDrawdown,
        BigDecimal avgWin,
        BigDecimal avgLoss,
        BigDecimal feeRatio,
        BigDecimal lateEntryRatio,
        BigDecimal compressionEntryRatio,
        long rejectedByCostFilter,
        long rejectedByStructuralGate,
        boolean bestScenarioValid,
        String bestScenarioSelectionReason,
        String selectedScenario,
        String selectedScenarioPromotable,
        String leastBadScenario,
        BigDecimal fees,
        BigDecimal interest,
        Map<String, Long> rejectionsByStage,
        boolean approved,
        String approvalReason,
        String reportPath,
        List<Map<String, Object>> scenarioSummaries
) {
    /**
     * Omits selectedScenarioPromotable and scenarioSummaries. Summaries become an empty immutable
     * list, and promotable is derived from the selection: it copies selectedScenario only when
     * bestScenarioValid is true. For example, bestScenarioValid false with selectedScenario
     * "baseline" gives a promotable value of null.
     */
    public ReplayReportMetadata(Instant generatedAt,
                                Map<String, Object> configUsed,
                                String configHash,
                                String commitHash,
                                Instant periodStart,
                                Instant periodEnd,
                                int trades,
                                BigDecimal expectancy,
                                BigDecimal winRate,
                                BigDecimal profitFactor,
                                BigDecimal maxDrawdown,
                                BigDecimal avgWin,
                                BigDecimal avgLoss,
                                BigDecimal feeRatio,
                                BigDecimal lateEntryRatio,
                                BigDecimal compressionEntryRatio,
                                long rejectedByCostFilter,
                                long rejectedByStructuralGate,
                                boolean bestScenarioValid,
                                String bestScenarioSelectionReason,
                                String selectedScenario,
                                String leastBadScenario,
                                BigDecimal fees,
                                BigDecimal interest,
                                Map<String, Long> rejectionsByStage,
                                boolean approved,
                                String approvalReason,
                                String reportPath) {
        this(
                generatedAt,
                configUsed,
                configHash,
                commitHash,
                periodStart,
                periodEnd,
                trades,
                expectancy,
                winRate,
                profitFactor,
                maxDrawdown,
                avgWin,
                avgLoss,
                feeRatio,
                lateEntryRatio,
                compressionEntryRatio,
                rejectedByCostFilter,
                rejectedByStructuralGate,
                bestScenarioValid,
                bestScenarioSelectionReason,
                selectedScenario,
                bestScenarioValid ? selectedScenario : null,
                leastBadScenario,
                fees,
                interest,
                rejectionsByStage,
                approved,
                approvalReason,
                reportPath,
                List.of()
        );
    }

    /**
     * Takes only the headline statistics. It sets the five per-trade ratios to BigDecimal.ZERO and
     * both rejection counts to 0, and marks the best scenario invalid with the reason
     * "LEGACY_METADATA". The selected, promotable and least-bad scenarios are null and the
     * summaries are empty. Code reading this record can use that reason value to spot metadata
     * built without scenario detail.
     */
    public ReplayReportMetadata(Instant generatedAt,
                                Map<String, Object> configUsed,
                                String configHash,
                                String commitHash,
                                Instant periodStart,
                                Instant periodEnd,
                                int trades,
                                BigDecimal expectancy,
                                BigDecimal winRate,
                                BigDecimal profitFactor,
                                BigDecimal maxDrawdown,
                                BigDecimal fees,
                                BigDecimal interest,
                                Map<String, Long> rejectionsByStage,
                                boolean approved,
                                String approvalReason,
                                String reportPath) {
        this(
                generatedAt,
                configUsed,
                configHash,
                commitHash,
                periodStart,
                periodEnd,
                trades,
                expectancy,
                winRate,
                profitFactor,
                maxDrawdown,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                0,
                0,
                false,
                "LEGACY_METADATA",
                null,
                null,
                null,
                fees,
                interest,
                rejectionsByStage,
                approved,
                approvalReason,
                reportPath,
                List.of()
        );
    }
}
