/*
 * Immutable plan for one trade candidate, carrying prices, estimated costs, reward and risk
 * figures and approval flags, built through a Lombok builder that Jackson also uses when
 * deserializing.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.StrategyProfile;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder(toBuilder = true)
@Jacksonized
public class ExecutableCandidatePlan {

    String candidateId;
    StrategyProfile strategyProfile;
    SignalType side;

    BigDecimal entryPrice;
    BigDecimal plannedStopPrice;
    BigDecimal plannedTakeProfitPrice;

    BigDecimal stopDistancePct;
    BigDecimal targetDistancePct;

    BigDecimal estimatedEntryFee;
    BigDecimal estimatedExitFee;
    BigDecimal estimatedSlippage;
    BigDecimal estimatedSpread;
    BigDecimal estimatedBorrowCost;
    BigDecimal totalEstimatedCostPct;

    BigDecimal plannedGrossRewardPct;
    BigDecimal plannedNetRewardPct;
    BigDecimal plannedGrossRiskPct;
    BigDecimal plannedNetRiskPct;
    BigDecimal executableRewardRisk;

    BigDecimal plannedCostCoverageRatio;
    BigDecimal costCoverageRatioAtSignal;
    BigDecimal costCoverageRatio;

    boolean riskManagerApproved;
    boolean feeAwareApproved;
    String invalidationReason;

    /**
     * Only the invalidation reason decides this; a null or blank reason counts as executable, and
     * the approval flags are ignored.
     */
    public boolean executable() {
        return invalidationReason == null || invalidationReason.isBlank();
    }
}
