/*
 * Turns JSON responses from the exchange's spot margin endpoints into typed DTOs, then combines
 * those DTOs into the executor's availability, borrow-rule and lifecycle models. Each map method
 * first checks the response status, then finds the entry for the requested asset. It reads every
 * value from the first of several alias field names that parses. Each output carries a field audit
 * map recording which source field supplied each value. The to-methods expect DTOs produced by the
 * map methods, whose amounts are already rounded to eight decimal places.
 */
package com.quameno.smarttrade.executor.spot.margin;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.executor.model.MarginAvailabilitySnapshot;
import com.quameno.smarttrade.executor.model.MarginLifecycleResult;
import com.quameno.smarttrade.executor.model.SpotBorrowCheckResult;
import com.quameno.smarttrade.executor.model.TruthLevel;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BybitSpotMarginMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(BybitSpotMarginMapper.class);

    /**
     * spotMarginMode is the only required field, and any positive mode counts as margin enabled,
     * so mode 1 gives marginEnabled true and mode 0 gives false. The two leverages stay null when
     * absent and, unlike the amounts in other methods, are not passed through scale.
     */
    public BybitSpotMarginStateDto mapState(JsonNode response) throws IOException {
        ensureSuccess(response);
        JsonNode result = response.path("result");

        FieldValue marginMode = firstInteger(result, "spotMarginMode");
        if (marginMode.value() == null) {
            throw new IOException("Bybit spot margin state missing spotMarginMode");
        }

        FieldValue spotLeverage = firstDecimal(result, "spotLeverage");
        FieldValue effectiveLeverage = firstDecimal(result, "effectiveLeverage");

        // The audit key marginEnabled points at the mode's source field because the flag is
        // derived from it; retCode is stored as its own value rather than as a field name.
        Map<String, String> fieldAudit = new LinkedHashMap<>();
        fieldAudit.put("marginEnabled", marginMode.field());
        if (spotLeverage.value() != null) {
            fieldAudit.put("spotLeverage", spotLeverage.field());
        }
        if (effectiveLeverage.value() != null) {
            fieldAudit.put("effectiveLeverage", effectiveLeverage.field());
        }
        fieldAudit.put("retCode", response.path("retCode").asText());
        LOGGER.info("module=bybit_margin_parser action=state_parsed data={{fieldAudit={}}}", fieldAudit);

        // The cast holds because firstInteger only ever stores Integer values, and a null value
        // was already rejected above.
        int mode = (Integer) marginMode.value();
        return BybitSpotMarginStateDto.builder()
                .marginEnabled(mode > 0)
                .spotMarginMode(mode)
                .spotLeverage((BigDecimal) spotLeverage.value())
                .effectiveLeverage((BigDecimal) effectiveLeverage.value())
                .rawSourceVersion("v5/spot-margin-trade/state")
                .fieldAudit(fieldAudit)
                .build();
    }

    /**
     * Aliases are tried in order and the first that parses as a decimal wins, so an entry holding
     * both maxLoan and remainAmount reports maxLoan. A missing amount throws instead of
     * defaulting, so a zero here always comes from the payload, and toAvailabilitySnapshot reads a
     * zero as nothing to borrow.
     */
    public BybitMaxBorrowableAmountDto mapMaxBorrowable(String asset, JsonNode response) throws IOException {
        ensureSuccess(response);
        JsonNode result = response.path("result");
        JsonNode entry = firstResultEntry(result, asset);

        FieldValue maxBorrowable = firstDecimal(entry,
                "maxLoan",
                "maxBorrowingAmount",
                "maxBorrowableAmount",
                "availableToBorrow",
                "remainAmount");

        if (maxBorrowable.value() == null) {
            throw new IOException("Bybit max borrowable payload missing amount for " + asset);
        }

        Map<String, String> fieldAudit = new LinkedHashMap<>();
        fieldAudit.put("maxBorrowableAmount", maxBorrowable.field());
        LOGGER.info("module=bybit_margin_parser action=max_borrowable_parsed data={{asset={},fieldAudit={}}}",
                asset,
                fieldAudit);

        // The amount is rounded to eight places HALF_UP, e.g. 1.234567895 becomes 1.23456790.
        return BybitMaxBorrowableAmountDto.builder()
                .asset(asset)
                .maxBorrowableAmount(scale((BigDecimal) maxBorrowable.value()))
                .rawSourceVersion("v5/spot-margin-trade/max-borrowable")
                .fieldAudit(fieldAudit)
                .build();
    }

    /**
     * At least one of the two manual borrowability flags must parse, and the one that does not
     * becomes false. Missing amounts are not errors here and come out as 0.00000000 through scale.
     */
    public BybitSpotMarginCurrencyDataDto mapCurrencyData(String asset, JsonNode response) throws IOException {
        ensureSuccess(response);
        JsonNode entry = firstResultEntry(response.path("result"), asset);
        FieldValue flexibleManualBorrowable = firstBoolean(entry, "flexibleManualBorrowable");
        FieldValue fixedManualBorrowable = firstBoolean(entry, "fixedManualBorrowable");

        if (flexibleManualBorrowable.value() == null && fixedManualBorrowable.value() == null) {
            throw new IOException("Bybit currency data missing manual borrowability fields for " + asset);
        }

        // When neither currency nor coin is present, the built DTO uses the requested asset as its
        // currency.
        FieldValue currency = firstText(entry, "currency", "coin");
        // The minimum and the maximum each take the first alias that parses; each stays null until
        // scale turns it into zero.
        FieldValue minBorrowAmount = firstDecimal(entry,
                "minBorrowAmount",
                "minBorrowingAmount",
                "minLoanAmount",
                "minLoan",
                "borrowMin",
                "minimumBorrowingAmount");
        FieldValue maxBorrowAmount = firstDecimal(entry,
                "maxBorrowingAmount",
                "maxBorrowableAmount",
                "maxLoan",
                "availableToBorrow",
                "remainAmount");

        FieldValue borrowStep = firstDecimal(entry,
                "borrowStep",
                "loanStep",
                "amountStep",
                "step",
                "qtyStep",
                "borrowPrecisionStep");

        FieldValue borrowPrecision = firstInteger(entry,
                "borrowPrecision",
                "precision",
                "qtyScale",
                "amountScale");

        // Without an explicit step, derive it from the precision (e.g. 4 -> 0.0001)
        BigDecimal derivedStep = (BigDecimal) borrowStep.value();
        if (derivedStep == null && borrowPrecision.value() != null) {
            derivedStep = BigDecimal.ONE.movePointLeft((Integer) borrowPrecision.value());
        }

        Map<String, String> fieldAudit = new LinkedHashMap<>();

        if (currency.value() != null) {
            fieldAudit.put("currency", currency.field());
        }
        if (flexibleManualBorrowable.value() != null) {
            fieldAudit.put("flexibleManualBorrowable", flexibleManualBorrowable.field());
        }
        if (fixedManualBorrowable.value() != null) {
            fieldAudit.put("fixedManualBorrowable", fixedManualBorrowable.field());
        }
        if (minBorrowAmount.value() != null) {
            fieldAudit.put("minBorrowAmount", minBorrowAmount.field());
        }
        if (maxBorrowAmount.value() != null) {
            fieldAudit.put("maxBorrowAmount", maxBorrowAmount.field());
        }
        // When the step was derived, the audit names the precision field as its source, so
        // borrowStep stays traceable even though no step field existed.
        if (borrowStep.value() != null) {
            fieldAudit.put("borrowStep", borrowStep.field());
        } else if (borrowPrecision.value() != null) {
            fieldAudit.put("borrowStep", borrowPrecision.field());
        }

        // Boolean.TRUE.equals maps a null flag to false, so only an explicit true, or text 1, y or
        // yes, makes a flag true.
        return BybitSpotMarginCurrencyDataDto.builder()
                .currency(currency.value() == null ? asset : (String) currency.value())
                .flexibleManualBorrowable(Boolean.TRUE.equals(flexibleManualBorrowable.value()))
                .fixedManualBorrowable(Boolean.TRUE.equals(fixedManualBorrowable.value()))
                .minBorrowAmount(scale((BigDecimal) minBorrowAmount.value()))
                .maxBorrowAmount(scale((BigDecimal) maxBorrowAmount.value()))
                .borrowStep(scale(derivedStep))
                .rawSourceVersion("v5/spot-margin-trade/currency-data")
                .fieldAudit(fieldAudit)
                .build();
    }

    /**
     * Uses a narrower alias list than mapMaxBorrowable and requires maxLoan, throwing when none of
     * the three aliases parses. It produces the DTO shape that toBorrowRules consumes, with the
     * amount scaled to eight places.
     */
    public BybitSpotMarginMaxBorrowableDto mapSpotMarginMaxBorrowable(String asset, JsonNode response) throws IOException {
        ensureSuccess(response);
        JsonNode entry = firstResultEntry(response.path("result"), asset);

        FieldValue maxLoan = firstDecimal(entry,
                "maxLoan",
                "maxBorrowableAmount",
                "maxBorrowingAmount");
        if (maxLoan.value() == null) {
            throw new IOException("Bybit max borrowable payload missing maxLoan for " + asset);
        }

        FieldValue currency = firstText(entry, "currency", "coin");
        Map<String, String> fieldAudit = new LinkedHashMap<>();
        if (currency.value() != null) {
            fieldAudit.put("currency", currency.field());
        }
        fieldAudit.put("maxLoan", maxLoan.field());

        return BybitSpotMarginMaxBorrowableDto.builder()
                .currency(currency.value() == null ? asset : (String) currency.value())
                .maxLoan(scale((BigDecimal) maxLoan.value()))
                .rawSourceVersion("v5/spot-margin-trade/max-borrowable")
                .fieldAudit(fieldAudit)
                .build();
    }

    /**
     * No field is required here: if neither borrowable nor manualBorrowable parses, borrowable
     * stays null rather than false, so unknown remains distinct from not borrowable.
     */
    public BybitSpotMarginCoinStateDto mapCoinState(String asset, JsonNode response) throws IOException {
        ensureSuccess(response);
        JsonNode entry = firstResultEntry(response.path("result"), asset);

        FieldValue currency = firstText(entry, "currency", "coin");
        FieldValue borrowable = firstBoolean(entry, "borrowable", "manualBorrowable");

        Map<String, String> fieldAudit = new LinkedHashMap<>();
        if (currency.value() != null) {
            fieldAudit.put("currency", currency.field());
        }
        if (borrowable.value() != null) {
            fieldAudit.put("borrowable", borrowable.field());
        }

        return BybitSpotMarginCoinStateDto.builder()
                .currency(currency.value() == null ? asset : (String) currency.value())
                .borrowable((Boolean) borrowable.value())
                .rawSourceVersion("v5/spot-margin-trade/coinstate")
                .fieldAudit(fieldAudit)
                .build();
    }

    /**
     * Unlike the asset lookups, the entry is not matched by currency: an array result uses its
     * first element and any other result is read directly. At least one limit must parse; the
     * other becomes 0.00000000, as does a null requestQty or requestPrice.
     */
    public SpotBorrowCheckResult mapSpotBorrowCheck(String symbol,
                                                    String side,
                                                    BigDecimal requestQty,
                                                    BigDecimal requestPrice,
                                                    JsonNode response) throws IOException {
        ensureSuccess(response);
        JsonNode result = response.path("result");
        JsonNode entry = result.isArray() && result.size() > 0 ? result.get(0) : result;

        FieldValue maxTradeQty = firstDecimal(entry,
                "maxTradeQty",
                "spotMaxTradeQty",
                "maxOrderQty",
                "maxQty");
        FieldValue maxTradeAmount = firstDecimal(entry,
                "maxTradeAmount",
                "spotMaxTradeAmount",
                "maxTradeAmt",
                "maxOrderAmt",
                "maxAmount");

        if (maxTradeQty.value() == null && maxTradeAmount.value() == null) {
            throw new IOException("Bybit spot borrow check missing maxTradeQty/maxTradeAmount");
        }

        Map<String, String> fieldAudit = new LinkedHashMap<>();
        if (maxTradeQty.value() != null) {
            fieldAudit.put("maxTradeQty", maxTradeQty.field());
        }
        if (maxTradeAmount.value() != null) {
            fieldAudit.put("maxTradeAmount", maxTradeAmount.field());
        }
        fieldAudit.put("retCode", response.path("retCode").asText());

        return SpotBorrowCheckResult.builder()
                .symbol(symbol)
                .side(side)
                .requestQty(scale(requestQty))
                .requestPrice(scale(requestPrice))
                .maxTradeQty(scale((BigDecimal) maxTradeQty.value()))
                .maxTradeAmount(scale((BigDecimal) maxTradeAmount.value()))
                .rawSourceVersion("v5/order/spot-borrow-check")
                .truthLevel(TruthLevel.EXCHANGE_CONFIRMED)
                .fieldAudit(fieldAudit)
                .build();
    }

    /**
     * Only the success check is required; when no id alias is present, transactionReference is
     * null and the audit map stays empty. The quantity is the caller's requested amount after
     * scaling, not a value read from the response.
     */
    public BybitBorrowResponseDto mapBorrow(JsonNode response, String asset, BigDecimal quantity) throws IOException {
        ensureSuccess(response);
        JsonNode result = response.path("result");
        FieldValue txRef = firstText(result, "borrowId", "transactionId", "transactId");

        Map<String, String> fieldAudit = new LinkedHashMap<>();
        if (txRef.value() != null) {
            fieldAudit.put("transactionReference", txRef.field());
        }

        return BybitBorrowResponseDto.builder()
                .transactionReference((String) txRef.value())
                .asset(asset)
                .quantity(scale(quantity))
                .rawSourceVersion("v5/spot-margin-trade/borrow")
                .fieldAudit(fieldAudit)
                .build();
    }

    /**
     * Same flow as mapBorrow, except that repayId is tried before the generic transaction id
     * aliases.
     */
    public BybitRepayResponseDto mapRepay(JsonNode response, String asset, BigDecimal quantity) throws IOException {
        ensureSuccess(response);
        JsonNode result = response.path("result");
        FieldValue txRef = firstText(result, "repayId", "transactionId", "transactId");

        Map<String, String> fieldAudit = new LinkedHashMap<>();
        if (txRef.value() != null) {
            fieldAudit.put("transactionReference", txRef.field());
        }

        return BybitRepayResponseDto.builder()
                .transactionReference((String) txRef.value())
                .asset(asset)
                .quantity(scale(quantity))
                .rawSourceVersion("v5/spot-margin-trade/repay")
                .fieldAudit(fieldAudit)
                .build();
    }

    /**
     * Borrowing counts as available only when margin is enabled and either side has a positive
     * limit. For example, enabled with base 0 and quote 5 gives true, while disabled gives false
     * whatever the limits. Both amounts must be non-null, which holds for DTOs from
     * mapMaxBorrowable.
     */
    public MarginAvailabilitySnapshot toAvailabilitySnapshot(BybitSpotMarginStateDto state,
                                                             BybitMaxBorrowableAmountDto baseAmount,
                                                             BybitMaxBorrowableAmountDto quoteAmount) {
        boolean borrowingAvailable = baseAmount.getMaxBorrowableAmount().compareTo(BigDecimal.ZERO) > 0
                || quoteAmount.getMaxBorrowableAmount().compareTo(BigDecimal.ZERO) > 0;

        Map<String, String> fieldAudit = new LinkedHashMap<>();
        // The state audit is copied first; the base and quote entries are stored under separate
        // keys because both DTOs use the same maxBorrowableAmount key and would otherwise
        // overwrite each other.
        fieldAudit.putAll(state.getFieldAudit());
        fieldAudit.put("baseMaxBorrowable", baseAmount.getFieldAudit().get("maxBorrowableAmount"));
        fieldAudit.put("quoteMaxBorrowable", quoteAmount.getFieldAudit().get("maxBorrowableAmount"));

        return MarginAvailabilitySnapshot.builder()
                .marginEnabled(state.isMarginEnabled())
                .borrowingAvailable(state.isMarginEnabled() && borrowingAvailable)
                .maxBorrowableBase(scale(baseAmount.getMaxBorrowableAmount()))
                .maxBorrowableQuote(scale(quoteAmount.getMaxBorrowableAmount()))
                .truthLevel(TruthLevel.EXCHANGE_CONFIRMED)
                .rawSourceVersion(state.getRawSourceVersion() + "|" + baseAmount.getRawSourceVersion() + "|" + quoteAmount.getRawSourceVersion())
                .reason(state.isMarginEnabled()
                        ? (borrowingAvailable
                        ? "Bybit state and max borrowable endpoints confirm borrowing availability"
                        : "Bybit confirms spot margin but reports zero borrowable balance")
                        : "Bybit spot margin state reports margin disabled")
                .fieldAudit(fieldAudit)
                .build();
    }

    /**
     * Either DTO may be null, and missing values fall back to zero, so BorrowRules always receives
     * numbers. The maximum comes from maxLoan first; for example, a maxLoan of 0 with a currency
     * data maximum of 500 yields 0.00000000, and with both DTOs null it is zero.
     */
    public BorrowRules toBorrowRules(String asset,
                                     BybitSpotMarginCurrencyDataDto currencyData,
                                     BybitSpotMarginMaxBorrowableDto maxBorrowable,
                                     TruthLevel truthLevel,
                                     String sourceSuffix) {
        Map<String, String> fieldAudit = new LinkedHashMap<>();
        if (currencyData != null && currencyData.getFieldAudit() != null) {
            fieldAudit.putAll(currencyData.getFieldAudit());
        }
        // The max-borrowable audit is merged second, so its currency entry replaces the one from
        // currency data when both exist.
        if (maxBorrowable != null && maxBorrowable.getFieldAudit() != null) {
            fieldAudit.putAll(maxBorrowable.getFieldAudit());
        }

        BigDecimal minimum = currencyData == null ? BigDecimal.ZERO : scale(currencyData.getMinBorrowAmount());
        BigDecimal maximum = maxBorrowable == null ? (currencyData == null ? BigDecimal.ZERO : scale(currencyData.getMaxBorrowAmount())) : scale(maxBorrowable.getMaxLoan());
        // Fall back to the currency data limit when the max borrowable endpoint reports nothing
        if (maxBorrowable != null && maxBorrowable.getMaxLoan() == null && currencyData != null) {
            maximum = scale(currencyData.getMaxBorrowAmount());
        }
        BigDecimal borrowStep = currencyData == null ? BigDecimal.ZERO : scale(currencyData.getBorrowStep());
        // A suffix such as cached gives BYBIT_SPOT_MARGIN|cached; a null or blank suffix leaves
        // the base source unchanged.
        String source = "BYBIT_SPOT_MARGIN";
        if (sourceSuffix != null && !sourceSuffix.isBlank()) {
            source = source + "|" + sourceSuffix;
        }
        return BorrowRules.builder()
                .asset(asset)
                .minBorrow(minimum)
                .maxBorrow(maximum)
                .borrowStep(borrowStep)
                .truthLevel(truthLevel)
                .source(source)
                .fieldAudit(fieldAudit)
                .build();
    }

    /**
     * The result is always marked confirmed, since a borrow DTO from mapBorrow only exists after
     * ensureSuccess passed; the reason lowercases the action, so BORROW gives Bybit confirmed
     * borrow.
     */
    public MarginLifecycleResult toLifecycleResult(String action, BybitBorrowResponseDto dto) {
        return MarginLifecycleResult.builder()
                .action(action)
                .asset(dto.getAsset())
                .quantity(dto.getQuantity())
                .confirmed(true)
                .failed(false)
                .status("CONFIRMED")
                .reason("Bybit confirmed " + action.toLowerCase())
                .transactionReference(dto.getTransactionReference())
                .truthLevel(TruthLevel.EXCHANGE_CONFIRMED)
                .build();
    }

    /**
     * Same mapping as the borrow overload, taking asset, quantity and transaction reference from
     * the repay DTO.
     */
    public MarginLifecycleResult toLifecycleResult(String action, BybitRepayResponseDto dto) {
        return MarginLifecycleResult.builder()
                .action(action)
                .asset(dto.getAsset())
                .quantity(dto.getQuantity())
                .confirmed(true)
                .failed(false)
                .status("CONFIRMED")
                .reason("Bybit confirmed " + action.toLowerCase())
                .transactionReference(dto.getTransactionReference())
                .truthLevel(TruthLevel.EXCHANGE_CONFIRMED)
                .build();
    }

    /**
     * A null response or any retCode other than 0 throws. A missing retCode reads as -1 and so
     * also fails, and a missing retMsg is reported as unknown.
     */
    private void ensureSuccess(JsonNode response) throws IOException {
        if (response == null) {
            throw new IOException("Bybit API response unavailable");
        }
        if (response.path("retCode").asInt(-1) != 0) {
            throw new IOException("Bybit API error: " + response.path("retMsg").asText("unknown"));
        }
    }

    /**
     * Each alias is tried in order: native int or long nodes are read directly, otherwise the text
     * is parsed. Text that does not parse, such as 2.5, moves on to the next alias. When none
     * match, the result carries UNKNOWN and a null value.
     */
    private FieldValue firstInteger(JsonNode node, String... fields) {
        for (String field : fields) {
            JsonNode value = node.path(field);
            if (value.isInt() || value.isLong()) {
                return new FieldValue(field, value.asInt());
            }
            String text = value.asText(null);
            if (text != null && !text.isBlank()) {
                try {
                    return new FieldValue(field, Integer.parseInt(text));
                } catch (NumberFormatException ignored) {
                    // continue
                }
            }
        }
        return new FieldValue("UNKNOWN", null);
    }

    /**
     * Every node is read as text, so numeric and string JSON values both parse, e.g. 12.5 and
     * "12.5" give the same BigDecimal. Blank text and non-numeric text are skipped, the latter
     * through the caught exception.
     */
    private FieldValue firstDecimal(JsonNode node, String... fields) {
        for (String field : fields) {
            String text = node.path(field).asText(null);
            if (text != null && !text.isBlank()) {
                try {
                    return new FieldValue(field, new BigDecimal(text));
                } catch (NumberFormatException ignored) {
                    // continue
                }
            }
        }
        return new FieldValue("UNKNOWN", null);
    }

    /**
     * JSON booleans are taken as they are. Otherwise the text 1, true, y or yes maps to true and
     * 0, false, n or no maps to false, with the words compared case-insensitively. Any other text,
     * such as 2, moves on to the next alias, and a numeric node 1 counts as true because its text
     * is 1.
     */
    private FieldValue firstBoolean(JsonNode node, String... fields) {
        for (String field : fields) {
            JsonNode value = node.path(field);
            if (value.isBoolean()) {
                return new FieldValue(field, value.asBoolean());
            }
            String text = value.asText(null);
            if (text != null && !text.isBlank()) {
                if ("1".equals(text) || "true".equalsIgnoreCase(text) || "y".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text)) {
                    return new FieldValue(field, true);
                }
                if ("0".equals(text) || "false".equalsIgnoreCase(text) || "n".equalsIgnoreCase(text) || "no".equalsIgnoreCase(text)) {
                    return new FieldValue(field, false);
                }
            }
        }
        return new FieldValue("UNKNOWN", null);
    }

    /**
     * The first alias with non-blank text wins, with no further validation of its content.
     */
    private FieldValue firstText(JsonNode node, String... fields) {
        for (String field : fields) {
            String text = node.path(field).asText(null);
            if (text != null && !text.isBlank()) {
                return new FieldValue(field, text);
            }
        }
        return new FieldValue("UNKNOWN", null);
    }

    /**
     * Every amount passes through here, so outputs share eight decimal places and null becomes
     * 0.00000000 instead of staying null.
     */
    private BigDecimal scale(BigDecimal value) {
        return value == null
                ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP)
                : value.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * In an array, the entry whose currency, or coin when currency is absent, equals the asset
     * ignoring case is chosen; with no match the first element is used. An empty array is returned
     * as is, so field lookups find nothing and required fields throw. An object with a list array
     * is searched recursively; any other object is itself the entry. A missing or null result is
     * returned unchanged.
     */
    private JsonNode firstResultEntry(JsonNode result, String asset) {
        if (result == null || result.isMissingNode() || result.isNull()) {
            return result;
        }
        if (result.isArray()) {
            for (JsonNode entry : result) {
                String currency = entry.path("currency").asText(entry.path("coin").asText(""));
                if (asset.equalsIgnoreCase(currency)) {
                    return entry;
                }
            }
            return result.size() > 0 ? result.path(0) : result;
        }
        JsonNode list = result.path("list");
        if (list.isArray()) {
            return firstResultEntry(list, asset);
        }
        return result;
    }

    /**
     * Pairs the alias that supplied a value with the parsed value; when nothing parsed, the field
     * is UNKNOWN and the value is null, so callers test value rather than field.
     */
    private record FieldValue(String field, Object value) {
    }
}
