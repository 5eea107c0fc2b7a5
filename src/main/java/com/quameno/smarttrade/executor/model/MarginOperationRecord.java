/*
 * Holds the state of one margin operation as an immutable value: its identifiers, step,
 * quantities, debt and exposure figures, repay status and retry timing. An update copies a record
 * through toBuilder, changes the fields it needs and builds a new instance. Jackson reads JSON
 * into this class through the same Lombok builder.
 */
package com.quameno.smarttrade.executor.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = MarginOperationRecord.MarginOperationRecordBuilder.class)
public class MarginOperationRecord {
    /**
     * Margin operation identifier.
     */
    String operationId;
    /**
     * Correlation trace id.
     */
    String traceId;
    String symbol;
    SignalType side;
    /**
     * Last known margin operation step.
     */
    MarginOperationStep step;
    TruthLevel truthLevel;
    String liabilityAsset;
    BigDecimal requestedQuantity;
    BigDecimal expectedNotional;
    BigDecimal borrowAmount;
    BigDecimal filledQuantity;
    BigDecimal repaidAmount;
    BigDecimal outstandingAmount;
    /**
     * Broker borrow transaction reference.
     */
    String borrowTxRef;
    /**
     * Broker repay transaction reference.
     */
    String repayTxRef;
    List<String> linkedOrderIds;
    /**
     * Latest client order id associated with the operation.
     */
    String clientOrderId;
    String actionType;
    String source;
    String statusReason;
    /**
     * Actual debt asset quantity.
     */
    BigDecimal realDebtAmount;
    /**
     * Actual debt valued as notional.
     */
    BigDecimal realDebtNotional;
    /**
     * Net exposure in base-asset quantity.
     */
    BigDecimal netExposureBase;
    /**
     * Net exposure valued as notional.
     */
    BigDecimal netExposureNotional;
    /**
     * Quantity of debt that is currently repayable.
     */
    BigDecimal repayableAmount;
    /**
     * Balance available for repayment.
     */
    BigDecimal availableRepayBalance;
    /**
     * Remaining debt quantity that cannot currently be repaid.
     */
    BigDecimal missingRepayAmount;
    /**
     * Explains why repayment is blocked.
     */
    String repayBlockedReason;
    /**
     * Last recovery classification.
     */
    MarginRecoveryClassification recoveryClassification;
    /**
     * These are boxed types, so a field missing from the builder or the JSON stays null instead of
     * becoming zero.
     */
    Long nextRetryAt;
    Long retryUntil;
    Integer retryCount;
    /**
     * These are primitive longs, so when they are not set they build as 0.
     */
    long createdAt;
    long updatedAt;

    /**
     * Lombok names builder setters after the fields, with no "with" prefix, so Jackson must be
     * told to use an empty prefix. Lombok fills in this empty body.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class MarginOperationRecordBuilder {
    }
}
