/*
 * Immutable value holding the quantities, notionals, step sizes and dust outcome used to size one
 * order, built through a Lombok builder that Jackson also uses for deserialization. It can be
 * filled from an ExecutableOrderPlan, whose fields it copies and keeps. When that plan is present,
 * it alone decides executability; otherwise the normalized quantity and rejection reason decide.
 */
package com.quameno.smarttrade.executor.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

/**
 * Sizing and order planning result for a single order, optionally backed by an {@link ExecutableOrderPlan}.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ExecutionSizingPlan.ExecutionSizingPlanBuilder.class)
public class ExecutionSizingPlan {
  BigDecimal rawQty;
  BigDecimal normalizedQty;
  BigDecimal finalNotional;
  BigDecimal minRequiredNotional;
  /** Effective min quantity taken from the executable order plan. */
  BigDecimal effectiveMinQty;
  BigDecimal qtyStep;
  BigDecimal priceStep;
  String marketUnit;
  BigDecimal borrowAmount;
  DustClassification dustClassification;
  DustAction dustAction;
  String rejectionReason;
  String symbolRulesVersion;
  ExecutableOrderPlan executableOrderPlan;

  /**
   * A linked plan's verdict wins even if fields here were changed through toBuilder. Without one,
   * normalizedQty must be above zero and the reason null or blank. For example, 0.5 with reason ""
   * is executable, and 0 is not.
   */
  public boolean isExecutable() {
    if (executableOrderPlan != null) {
      return executableOrderPlan.isExecutable();
    }
    return normalizedQty != null
        && normalizedQty.compareTo(BigDecimal.ZERO) > 0
        && (rejectionReason == null || rejectionReason.isBlank());
  }

  /**
   * Renames expectedNotional to finalNotional and effectiveMinNotional to minRequiredNotional. The
   * rules version comes from the caller, not the plan. A null plan throws NullPointerException at
   * the first getter.
   */
  public static ExecutionSizingPlan fromExecutableOrderPlan(
      ExecutableOrderPlan plan, String symbolRulesVersion) {
    return ExecutionSizingPlan.builder()
        .rawQty(plan.getRawQty())
        .normalizedQty(plan.getNormalizedQty())
        .finalNotional(plan.getExpectedNotional())
        .minRequiredNotional(plan.getEffectiveMinNotional())
        .effectiveMinQty(plan.getEffectiveMinQty())
        .qtyStep(plan.getQtyStep())
        .priceStep(plan.getPriceStep())
        .marketUnit(plan.getMarketUnit())
        .borrowAmount(plan.getBorrowAmount())
        .dustClassification(plan.getDustClassification())
        .dustAction(plan.getDustAction())
        .rejectionReason(plan.getRejectionReason())
        .symbolRulesVersion(symbolRulesVersion)
        .executableOrderPlan(plan)
        .build();
  }

  /**
   * The empty prefix lets Jackson match JSON keys such as "rawQty" to Lombok's unprefixed builder
   * setters.
   */
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class ExecutionSizingPlanBuilder {}
}
