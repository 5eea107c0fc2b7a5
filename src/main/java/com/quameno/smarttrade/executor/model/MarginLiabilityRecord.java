/*
 * Immutable snapshot of one margin liability: what was borrowed, accrued, repaid and still owed,
 * with transaction references and linked orders. Lombok generates the accessors and builder, and
 * Jackson builds instances from JSON through that builder. toBuilder copies a record so callers
 * can change selected fields.
 */
package com.quameno.smarttrade.executor.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Builder(toBuilder = true)
@Value
@JsonDeserialize(builder = MarginLiabilityRecord.MarginLiabilityRecordBuilder.class)
public class MarginLiabilityRecord {
    String event;
    String operationId;
    String symbol;
    String liabilityAsset;
    BigDecimal borrowAmount;
    BigDecimal interestAccrued;
    BigDecimal repaidAmount;
    BigDecimal outstandingAmount;
    String status;
    String borrowTxRef;
    String repayTxRef;
    List<String> linkedOrderIds;
    String source;
    TruthLevel truthLevel;
    String statusReason;
    /**
     * A primitive, so it reads as 0 when the builder or JSON never sets it.
     */
    long updatedAt;

    /**
     * Empty prefix maps JSON property names directly onto Lombok's same-named builder methods.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class MarginLiabilityRecordBuilder {
    }
}
