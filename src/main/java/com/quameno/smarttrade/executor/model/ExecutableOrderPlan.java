/*
 * Immutable value object for one sized order, built through a Lombok builder that Jackson also
 * uses for deserialization. Every field is final and read through generated getters, and equals,
 * hashCode and toString cover all fields. With no setters, a changed plan is made as a copy via
 * toBuilder(). Only isExecutable has logic, and it reads just three of the fields.
 */
package com.quameno.smarttrade.executor.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.quameno.smarttrade.executor.lifecycle.RepaymentPolicy;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Final execution-time plan for one order.
 *
 * <p>Carries the sized amount together with its normalization trail (raw
 * quantity, normalized quantity, effective minimums and steps), the order
 * request fields, the margin semantics, the repayment policy, and the dust
 * classification with its {@link DustAction}.
 *
 * <p>A plan is executable only when its dust classification is
 * {@link DustClassification#EXECUTABLE}, a positive normalized quantity
 * remains and no rejection reason is set.
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
@JsonDeserialize(builder = ExecutableOrderPlan.ExecutableOrderPlanBuilder.class)
public final class ExecutableOrderPlan {

    /**
     * Of the quantities, only normalizedQty is checked by isExecutable; the others are carried
     * along without validation here.
     */
    private final BigDecimal rawQty;
    private final BigDecimal normalizedQty;
    private final BigDecimal effectiveMinQty;
    private final BigDecimal effectiveMinNotional;
    private final BigDecimal expectedNotional;
    private final BigDecimal qtyStep;
    private final BigDecimal priceStep;
    private final String marketUnit;
    private final BigDecimal borrowAmount;

    // Order request fields.
    private final String symbol;
    private final String side;
    private final String orderType;
    private final BigDecimal quantity;
    private final BigDecimal quoteAmount;

    // Margin semantics.
    private final Boolean reduceOnlySemantic;
    private final String marginFlowType;
    private final String borrowedAsset;
    private final String repayAsset;
    private final RepaymentPolicy repaymentPolicy;
    private final String closeReason;
    private final String expectedLiabilityId;

    private final String traceId;
    /**
     * A null classification makes the plan non-executable, because the check in isExecutable
     * compares by identity against EXECUTABLE.
     */
    private final DustClassification dustClassification;
    private final DustAction dustAction;
    private final String rejectionReason;

    /**
     * The empty prefix makes Jackson call builder methods named exactly like the fields, so JSON
     * keys must match field names.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ExecutableOrderPlanBuilder {
    }

    /**
     * True only when the plan may be sent to the broker: classified executable,
     * a positive normalized quantity, and no rejection reason.
     */
    public boolean isExecutable() {
        // The null check must come before compareTo or a missing quantity would throw; compareTo
        // ignores scale, so 0.00 counts as zero, and a blank rejectionReason counts as none.
        return dustClassification == DustClassification.EXECUTABLE
                && normalizedQty != null
                && normalizedQty.compareTo(BigDecimal.ZERO) > 0
                && (rejectionReason == null || rejectionReason.isBlank());
    }
}
