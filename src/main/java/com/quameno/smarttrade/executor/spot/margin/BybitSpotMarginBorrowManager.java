/*
 * Checks whether a coin can be borrowed on Bybit spot margin, works out borrow limits and step
 * sizes, and carries out borrow and no-convert repay requests. assessBorrowReadiness calls the
 * margin-state, currency-data, max-borrowable and coinstate endpoints in that order, stops at the
 * first gate that fails, and gathers each DTO's field audit into one ordered map. The two
 * getBorrowReadiness overrides turn that result into the provider-neutral BorrowReadinessResult
 * and may add a per-order spot borrow check. Borrow and repay both go through executeLifecycle,
 * which turns IOException into a failed result. The only shared state is the immutable client,
 * mapper and bound symbol.
 */
package com.quameno.smarttrade.executor.spot.margin;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameno.smarttrade.executor.client.BybitEndpointFailureException;
import com.quameno.smarttrade.executor.client.BybitRestClient;
import com.quameno.smarttrade.executor.exchange.ExchangeExecutionFloorPolicy;
import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.executor.model.MarginLifecycleResult;
import com.quameno.smarttrade.executor.model.SpotBorrowCheckResult;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.risk.BorrowReadinessProvider;
import com.quameno.smarttrade.risk.BorrowReadinessResult;
import com.quameno.smarttrade.risk.BorrowReadinessStatus;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bybit spot margin borrow subsystem.
 *
 * <p>Responsibilities:
 *
 * <ul>
 *   <li>account readiness via spot-margin state, currency capability and borrow quota</li>
 *   <li>borrow capacity limits via max-borrowable / spot-borrow-check</li>
 *   <li>repayment capacity via repayment-available-amount, falling back to wallet balance</li>
 *   <li>borrowing via account/borrow</li>
 *   <li>repaying via no-convert-repay</li>
 * </ul>
 */
public class BybitSpotMarginBorrowManager implements BorrowReadinessProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(BybitSpotMarginBorrowManager.class);

    private final BybitRestClient restClient;
    private final BybitSpotMarginMapper mapper;
    /**
     * Instrument this manager is bound to. It is used only for the floor-policy minimum borrow and
     * as a log field; the symbol parameter of the six-argument getBorrowReadiness is separate from
     * it.
     */
    private final String symbol;

    public BybitSpotMarginBorrowManager(BybitRestClient restClient, BybitSpotMarginMapper mapper, String symbol) {
        this.restClient = restClient;
        this.mapper = mapper;
        this.symbol = symbol;
    }

    /**
     * Overloads without a traceId pass the literal "none", which isAnonymousTrace treats as no
     * trace wherever the client offers both traced and untraced variants.
     */
    public BybitSpotMarginStateDto getSpotMarginStatus() throws IOException {
        return getSpotMarginStatus("none");
    }

    public BybitSpotMarginStateDto getSpotMarginStatus(String traceId) throws IOException {
        return mapper.mapState(restClient.getSpotMarginState(traceId));
    }

    public BybitSpotMarginCurrencyDataDto getCurrencyBorrowCapability(String coin) throws IOException {
        return getCurrencyBorrowCapability(coin, "none");
    }

    public BybitSpotMarginCurrencyDataDto getCurrencyBorrowCapability(String coin, String traceId) throws IOException {
        return mapper.mapCurrencyData(coin, restClient.getSpotMarginCurrencyData(coin, traceId));
    }

    public BigDecimal getMaxBorrowable(String coin) throws IOException {
        return getMaxBorrowable(coin, "none");
    }

    /**
     * Only maxLoan is returned; the field audit on the mapped DTO is dropped here, unlike in
     * assessBorrowReadiness.
     */
    public BigDecimal getMaxBorrowable(String coin, String traceId) throws IOException {
        return mapper.mapSpotMarginMaxBorrowable(coin, restClient.getSpotMarginMaxBorrowable(coin, traceId)).getMaxLoan();
    }

    public BybitSpotMarginBorrowReadiness assessBorrowReadiness(String coin) {
        return assessBorrowReadiness(coin, "none");
    }

    /**
     * Gates run in a fixed order: margin enabled, coin manually borrowable, then positive
     * effective maximum borrow. Each early stop returns ready=false with an EXCHANGE_CONFIRMED
     * truth level, because the exchange itself answered. An exception from any request leaves the
     * remaining gates unchecked.
     */
    public BybitSpotMarginBorrowReadiness assessBorrowReadiness(String coin, String traceId) {
        // Insertion order follows the call order (state, currency, max-borrowable, coinstate), and
        // a later putAll overwrites any duplicate key from an earlier DTO.
        Map<String, String> fieldAudit = new LinkedHashMap<>();
        try {
            BybitSpotMarginStateDto state = getSpotMarginStatus(traceId);
            fieldAudit.putAll(state.getFieldAudit());
            // A disabled margin mode stops before any coin-level request is sent, so the result
            // carries zero max borrowable and no rules.
            if (!state.isMarginEnabled()) {
                return readiness(coin, BybitSpotMarginBorrowReadinessStatus.SPOT_MARGIN_DISABLED, false,
                        "Bybit spot margin state reports spotMarginMode=" + state.getSpotMarginMode(),
                        null, null, null, null, BigDecimal.ZERO, null, TruthLevel.EXCHANGE_CONFIRMED,
                        state, null, null, fieldAudit);
            }
            BybitSpotMarginCurrencyDataDto currencyData = getCurrencyBorrowCapability(coin, traceId);
            fieldAudit.putAll(currencyData.getFieldAudit());
            // Coin state is still fetched on this path for diagnostics only; maybeGetCoinState
            // returns null instead of throwing, so it cannot turn this answer into an error.
            if (!currencyData.isManualBorrowable()) {
                return readiness(coin, BybitSpotMarginBorrowReadinessStatus.COIN_NOT_BORROWABLE, false,
                        "Bybit currency-data reports neither flexibleManualBorrowable nor fixedManualBorrowable for " + coin,
                        null, null, null, null, BigDecimal.ZERO, null, TruthLevel.EXCHANGE_CONFIRMED,
                        state, currencyData, maybeGetCoinState(coin, traceId), fieldAudit);
            }
            // The mapped DTO is kept whole rather than going through getMaxBorrowable, because
            // borrowRules and the field audit both need more than maxLoan.
            BybitSpotMarginMaxBorrowableDto maxBorrowable = mapper.mapSpotMarginMaxBorrowable(
                    coin,
                    restClient.getSpotMarginMaxBorrowable(coin, traceId));
            fieldAudit.putAll(maxBorrowable.getFieldAudit());
            BorrowRules rules = borrowRules(coin, currencyData, maxBorrowable);
            // Coinstate is optional: a failure yields null, readiness continues, and only a
            // non-null result adds audit fields.
            BybitSpotMarginCoinStateDto coinState = maybeGetCoinState(coin, traceId);
            if (coinState != null) {
                fieldAudit.putAll(coinState.getFieldAudit());
            }
            // The quota gate uses the effective maximum from the derived rules, not the raw
            // maxLoan, and treats zero or negative as no quota.
            if (rules.effectiveMaximumBorrow().compareTo(BigDecimal.ZERO) <= 0) {
                return readiness(coin, BybitSpotMarginBorrowReadinessStatus.NO_BORROW_QUOTA, false,
                        "Bybit max-borrowable reports maxLoan<=0 for " + coin,
                        null, null, null, null, rules.effectiveMaximumBorrow(), rules, TruthLevel.EXCHANGE_CONFIRMED,
                        state, currencyData, coinState, fieldAudit);
            }
            return readiness(coin, BybitSpotMarginBorrowReadinessStatus.READY, true,
                    "Bybit confirms spot margin readiness for " + coin,
                    null, null, null, null, rules.effectiveMaximumBorrow(), rules, TruthLevel.EXCHANGE_CONFIRMED,
                    state, currencyData, coinState, fieldAudit);
        } catch (BybitEndpointFailureException endpointFailure) {
            // Endpoint failures are handled before the general IOException branch so that
            // endpoint, HTTP status, retCode and retMsg reach the result.
            return readinessFromEndpointFailure(coin, endpointFailure);
        } catch (IOException exception) {
            // For other IOExceptions the message text decides between UNSUPPORTED_CONFIGURATION
            // and API_ERROR. The audit collected up to the failure is kept, but no state DTOs are
            // attached and the truth level is UNKNOWN.
            return readiness(coin, unsupportedConfiguration(exception)
                            ? BybitSpotMarginBorrowReadinessStatus.UNSUPPORTED_CONFIGURATION
                            : BybitSpotMarginBorrowReadinessStatus.API_ERROR,
                    false, exception.getMessage(), null, null, null, null, BigDecimal.ZERO, null,
                    TruthLevel.UNKNOWN, null, null, null, fieldAudit);
        }
    }

    @Override
    public BorrowReadinessResult getBorrowReadiness(String coin, String traceId) {
        BybitSpotMarginBorrowReadiness readiness = assessBorrowReadiness(coin, traceId);
        if (readiness == null) {
            return BorrowReadinessResult.builder()
                    .coin(coin)
                    .status(BorrowReadinessStatus.STATUS_UNAVAILABLE)
                    .ready(false)
                    .reason("spot margin borrow status unavailable")
                    .truthLevel(TruthLevel.UNKNOWN)
                    .build();
        }
        // Copies the scalar fields and rules; the margin state, currency capability, coin state
        // and field audit held on the Bybit-specific result are not passed on.
        return BorrowReadinessResult.builder()
                .coin(readiness.getCoin())
                .status(mapStatus(readiness.getStatus()))
                .ready(readiness.isReady())
                .reason(readiness.getReason())
                .failingEndpoint(readiness.getFailingEndpoint())
                .httpStatusCode(readiness.getHttpStatusCode())
                .retCode(readiness.getRetCode())
                .retMsg(readiness.getRetMsg())
                .maxBorrowable(readiness.getMaxBorrowable())
                .borrowRules(readiness.getBorrowRules())
                .truthLevel(readiness.getTruthLevel())
                .build();
    }

    @Override
    public BorrowReadinessResult getBorrowReadiness(String coin,
                                                    String traceId,
                                                    String symbol,
                                                    com.quameno.smarttrade.model.SignalType side,
                                                    BigDecimal requestedQty,
                                                    BigDecimal referencePrice) {
        // Starts from the interface's default result for the same arguments; everything below only
        // adds borrow-check data to it.
        BorrowReadinessResult base = BorrowReadinessProvider.super.getBorrowReadiness(
                coin,
                traceId,
                symbol,
                side,
                requestedQty,
                referencePrice);
        // The spot borrow check runs only for a ready base with a known symbol and a BUY or SELL
        // side; any other case returns the base untouched, null included.
        if (base == null || !base.isReady() || symbol == null || side == null || side == com.quameno.smarttrade.model.SignalType.NONE) {
            return base;
        }
        try {
            // Only BUY and SELL can reach here, so the side is always "Buy" or "Sell".
            String exchangeSide = bybitSide(side);
            SpotBorrowCheckResult borrowCheck = mapper.mapSpotBorrowCheck(
                    symbol,
                    exchangeSide,
                    requestedQty,
                    referencePrice,
                    restClient.getSpotBorrowCheck(symbol, exchangeSide, requestedQty, referencePrice, traceId));
            // Adds trade-size limits and the raw check to the readiness result without changing
            // ready, status or reason.
            return base.toBuilder()
                    .maxTradeQty(borrowCheck.getMaxTradeQty())
                    .maxTradeAmount(borrowCheck.getMaxTradeAmount())
                    .borrowCheckSourceVersion(borrowCheck.getRawSourceVersion())
                    .borrowCheckResult(borrowCheck)
                    .build();
        } catch (IOException exception) {
            // A failed check leaves readiness as it was and only marks the source version with
            // REQUEST_ERROR, so consumers can tell the check did not complete; the max trade
            // fields keep whatever the base had.
            return base.toBuilder()
                    .borrowCheckSourceVersion("v5/order/spot-borrow-check|REQUEST_ERROR")
                    .build();
        }
    }

    /**
     * Maps the internal side to Bybit's capitalised side text. Any other constant falls through to
     * its enum name, and null gives an empty string.
     */
    private String bybitSide(com.quameno.smarttrade.model.SignalType side) {
        if (side == com.quameno.smarttrade.model.SignalType.BUY) {
            return "Buy";
        }
        if (side == com.quameno.smarttrade.model.SignalType.SELL) {
            return "Sell";
        }
        return side == null ? "" : side.name();
    }

    /**
     * Public variant that sends its own currency-data and max-borrowable requests. On IOException
     * it returns rules with zero max and step, the floor-policy minimum, UNKNOWN truth and the
     * exception message under borrowRulesIssue.
     */
    public BorrowRules borrowRules(String coin, String traceId) {
        try {
            BybitSpotMarginCurrencyDataDto currencyData = getCurrencyBorrowCapability(coin, traceId);
            BybitSpotMarginMaxBorrowableDto maxBorrowable = mapper.mapSpotMarginMaxBorrowable(
                    coin,
                    restClient.getSpotMarginMaxBorrowable(coin, traceId));
            return borrowRules(coin, currencyData, maxBorrowable);
        } catch (IOException exception) {
            return BorrowRules.builder()
                    .asset(coin)
                    .minBorrow(ExchangeExecutionFloorPolicy.minimumBorrowForAsset(symbol, coin))
                    .maxBorrow(BigDecimal.ZERO)
                    .borrowStep(BigDecimal.ZERO)
                    .truthLevel(TruthLevel.UNKNOWN)
                    .source("BYBIT_SPOT_MARGIN|FALLBACK_ERROR")
                    .fieldAudit(Map.of("borrowRulesIssue", String.valueOf(exception.getMessage())))
                    .build();
        }
    }

    public MarginLifecycleResult borrow(String coin, BigDecimal amount) {
        return borrow(coin, amount, "none");
    }

    /**
     * The request is wrapped as a lambda so executeLifecycle can own the error handling. An
     * anonymous trace selects the client overload that takes no traceId.
     */
    public MarginLifecycleResult borrow(String coin, BigDecimal amount, String traceId) {
        return executeLifecycle(
                "BORROW",
                coin,
                amount,
                traceId,
                () -> isAnonymousTrace(traceId)
                        ? restClient.borrowAccount(accountPayload(coin, amount))
                        : restClient.borrowAccount(accountPayload(coin, amount), traceId)
        );
    }

    public BigDecimal getRepayableAmount(String coin) throws IOException {
        return getRepayableAmount(coin, "none");
    }

    /**
     * Tries the repayment-available endpoint first. Only a positive amount is returned from there,
     * scaled to 8 places; a zero result, a non-zero retCode or a request error all fall through to
     * the wallet-balance estimate.
     */
    public BigDecimal getRepayableAmount(String coin, String traceId) throws IOException {
        try {
            JsonNode response = restClient.getSpotMarginRepaymentAvailableAmount(coin, traceId);
            // A non-zero or missing retCode becomes an IOException, which the catch below logs and
            // turns into the fallback path.
            ensureSuccess(response);
            BigDecimal repayable = repaymentAvailableAmount(response.path("result"), coin);
            if (repayable.compareTo(BigDecimal.ZERO) > 0) {
                return repayable.setScale(8, RoundingMode.HALF_UP);
            }
        } catch (IOException exception) {
            LOGGER.warn(
                    "module=bybit_spot_margin_borrow action=repayment_available_amount_fallback data={{traceId={},symbol={},coin={},reason={}}}",
                    traceId,
                    symbol,
                    coin,
                    exception.getMessage());
        }

        // Fall back to the wallet balance, capped by the outstanding liability (borrow plus interest).
        JsonNode response = isAnonymousTrace(traceId)
                ? restClient.getSigned("/v5/account/wallet-balance", "accountType=UNIFIED")
                : restClient.getSigned("/v5/account/wallet-balance", "accountType=UNIFIED", traceId);
        // Errors in the fallback are not caught here and reach the caller as IOException.
        ensureSuccess(response);
        // Only the first account in the list is read; a missing path yields a missing node, so the
        // loop below is skipped and both amounts stay zero.
        JsonNode coins = response.path("result").path("list").path(0).path("coin");
        BigDecimal wallet = BigDecimal.ZERO;
        BigDecimal liability = BigDecimal.ZERO;
        if (coins.isArray()) {
            for (JsonNode coinNode : coins) {
                // Coin match is case-insensitive, and only the first matching entry is used.
                if (coin.equalsIgnoreCase(coinNode.path("coin").asText(""))) {
                    wallet = decimal(coinNode.path("walletBalance").asText(null));
                    // Liability is the spot borrow, or the first non-blank alternative borrow
                    // field, plus the first non-blank interest field.
                    liability = decimalSpotBorrow(
                            coinNode,
                            "borrowAmount",
                            "borrowed",
                            "borrowedAmount",
                            "liability")
                            .add(decimalAny(coinNode, "interest", "interestAmount", "accruedInterest"));
                    break;
                }
            }
        }
        // Repayable is capped by both what is held and what is owed: wallet 5 with borrow 3 and
        // interest 0.01 gives min(5, 3.01) = 3.01000000. No matching coin gives 0.00000000.
        return wallet.min(liability).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * A non-blank spotBorrow wins even when it is "0"; the alternative keys are read only when
     * spotBorrow is absent or blank.
     */
    private BigDecimal decimalSpotBorrow(JsonNode coinNode, String... fallbackKeys) {
        String spotBorrow = coinNode == null ? null : coinNode.path("spotBorrow").asText(null);
        if (spotBorrow != null && !spotBorrow.isBlank()) {
            return decimal(spotBorrow);
        }
        return decimalAny(coinNode, fallbackKeys);
    }

    /**
     * Any exception, a non-array list or no matching entry all count as not enabled. The first
     * entry whose currency (or, lacking that, coin) matches decides the answer.
     */
    public boolean isCollateralEnabled(String coin, String traceId) {
        try {
            JsonNode response = restClient.getAccountCollateralInfo(coin, traceId);
            ensureSuccess(response);
            JsonNode list = response.path("result").path("list");
            if (!list.isArray()) {
                return false;
            }
            for (JsonNode item : list) {
                String currency = item.path("currency").asText(item.path("coin").asText(""));
                if (!coin.equalsIgnoreCase(currency)) {
                    continue;
                }
                return boolAny(
                        item,
                        "collateralSwitch",
                        "isCollateral",
                        "isCollateralCoin",
                        "marginCollateral",
                        "borrowable");
            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    public MarginLifecycleResult repayWithoutConversion(String coin, BigDecimal amount) {
        return repayWithoutConversion(coin, amount, "none");
    }

    /**
     * Uses the shared lifecycle wrapper; the payload adds a FLEXIBLE repayment type to the
     * borrow-style coin and amount.
     */
    public MarginLifecycleResult repayWithoutConversion(String coin, BigDecimal amount, String traceId) {
        return executeLifecycle(
                "REPAY",
                coin,
                amount,
                traceId,
                () -> isAnonymousTrace(traceId)
                        ? restClient.noConvertRepayAccount(repayPayload(coin, amount))
                        : restClient.noConvertRepayAccount(repayPayload(coin, amount), traceId)
        );
    }

    /**
     * Best-effort fetch that never propagates IOException. Each outcome is logged under its own
     * action name (success, endpoint failure or other error), and any failure returns null.
     */
    private BybitSpotMarginCoinStateDto maybeGetCoinState(String coin, String traceId) {
        try {
            BybitSpotMarginCoinStateDto dto = mapper.mapCoinState(coin, restClient.getSpotMarginCoinState(coin, traceId));
            logStructured(
                    "coinstate_success",
                    traceId,
                    "/v5/spot-margin-trade/coinstate",
                    "currency=" + coin,
                    null,
                    null,
                    null,
                    null,
                    coin);
            return dto;
        } catch (BybitEndpointFailureException endpointFailure) {
            logStructured(
                    "coinstate_failure",
                    traceId,
                    endpointFailure.getEndpoint(),
                    "currency=" + coin,
                    endpointFailure.getStatusCode(),
                    endpointFailure.getRetCode(),
                    endpointFailure.getRetMsg(),
                    endpointFailure.getRawBodySnippet(),
                    coin);
            return null;
        } catch (IOException exception) {
            logStructured(
                    "coinstate_ignored",
                    traceId,
                    "/v5/spot-margin-trade/coinstate",
                    "currency=" + coin,
                    null,
                    null,
                    exception.getMessage(),
                    null,
                    coin);
            return null;
        }
    }

    /**
     * The action string picks the mapper: exactly "BORROW" maps a borrow response, and anything
     * else is mapped as a repay. An IOException from the request or from mapping gives a FAILED,
     * unconfirmed result with the amount scaled to 8 places (null becomes zero).
     */
    private MarginLifecycleResult executeLifecycle(String action,
                                                   String coin,
                                                   BigDecimal amount,
                                                   String traceId,
                                                   ThrowingSupplier<JsonNode> request) {
        try {
            JsonNode response = request.get();
            if ("BORROW".equals(action)) {
                BybitBorrowResponseDto borrow = mapper.mapBorrow(response, coin, amount);
                return mapper.toLifecycleResult(action, borrow);
            }
            BybitRepayResponseDto repay = mapper.mapRepay(response, coin, amount);
            return mapper.toLifecycleResult(action, repay);
        } catch (IOException exception) {
            return MarginLifecycleResult.builder()
                    .action(action)
                    .asset(coin)
                    .quantity(scale(amount))
                    .confirmed(false)
                    .failed(true)
                    .status("FAILED")
                    .reason(exception.getMessage())
                    .truthLevel(TruthLevel.UNKNOWN)
                    .build();
        }
    }

    /**
     * HTTP 404 maps to ENDPOINT_NOT_FOUND and every other status to API_ERROR. The audit gathered
     * before the failure is not passed in; an empty immutable map is used instead.
     */
    private BybitSpotMarginBorrowReadiness readinessFromEndpointFailure(String coin,
                                                                        BybitEndpointFailureException endpointFailure) {
        return readiness(
                coin,
                Integer.valueOf(404).equals(endpointFailure.getStatusCode())
                        ? BybitSpotMarginBorrowReadinessStatus.ENDPOINT_NOT_FOUND
                        : BybitSpotMarginBorrowReadinessStatus.API_ERROR,
                false,
                "Borrow readiness failed for " + coin + " on " + endpointFailure.getEndpoint()
                        + ": HTTP " + endpointFailure.getStatusCode(),
                endpointFailure.getEndpoint(),
                endpointFailure.getStatusCode(),
                endpointFailure.getRetCode(),
                endpointFailure.getRetMsg(),
                BigDecimal.ZERO,
                null,
                TruthLevel.UNKNOWN,
                null,
                null,
                null,
                Map.of());
    }

    /**
     * Single construction point for readiness results, so every outcome is logged once. The log
     * line always writes traceId=none whatever trace the call used.
     */
    private BybitSpotMarginBorrowReadiness readiness(String coin,
                                                     BybitSpotMarginBorrowReadinessStatus status,
                                                     boolean ready,
                                                     String reason,
                                                     String failingEndpoint,
                                                     Integer httpStatusCode,
                                                     Integer retCode,
                                                     String retMsg,
                                                     BigDecimal maxBorrowable,
                                                     BorrowRules borrowRules,
                                                     TruthLevel truthLevel,
                                                     BybitSpotMarginStateDto state,
                                                     BybitSpotMarginCurrencyDataDto currencyData,
                                                     BybitSpotMarginCoinStateDto coinState,
                                                     Map<String, String> fieldAudit) {
        LOGGER.info(
                "module=borrow_manager action=readiness_assessed data={{traceId=none,symbol={},coin={},status={},ready={},reason={},endpoint={},httpStatus={},maxBorrowable={}}}",
                symbol,
                coin,
                status,
                ready,
                reason,
                failingEndpoint,
                httpStatusCode,
                maxBorrowable);
        // maxBorrowable is normalised to 8 decimal places, with null stored as 0.00000000.
        return BybitSpotMarginBorrowReadiness.builder()
                .coin(coin)
                .status(status)
                .ready(ready)
                .reason(reason)
                .failingEndpoint(failingEndpoint)
                .httpStatusCode(httpStatusCode)
                .retCode(retCode)
                .retMsg(retMsg)
                .maxBorrowable(scale(maxBorrowable))
                .borrowRules(borrowRules)
                .truthLevel(truthLevel)
                .spotMarginStatus(state)
                .currencyCapability(currencyData)
                .coinState(coinState)
                .fieldAudit(fieldAudit)
                .build();
    }

    /**
     * Builds rules from exchange data, then fills any missing minimum or step from policy. The
     * source string gets a suffix naming which fallback applied.
     */
    private BorrowRules borrowRules(String coin,
                                    BybitSpotMarginCurrencyDataDto currencyData,
                                    BybitSpotMarginMaxBorrowableDto maxBorrowable) {
        BorrowRules parsed = mapper.toBorrowRules(
                coin,
                currencyData,
                maxBorrowable,
                TruthLevel.EXCHANGE_CONFIRMED,
                "READINESS");
        BigDecimal fallbackMinimum = ExchangeExecutionFloorPolicy.minimumBorrowForAsset(symbol, coin);
        // The fallback step is computed before the checks and is used by both fallback branches.
        // It equals the parsed step whenever that step is positive.
        BigDecimal fallbackStep = inferredBorrowStep(parsed.getBorrowStep(), parsed.getMinBorrow(), coin);

        // A missing or non-positive minimum replaces both minimum and step. The step is then
        // derived from the floor-policy minimum, because the parsed minimum is unusable.
        if (parsed.getMinBorrow() == null || parsed.getMinBorrow().compareTo(BigDecimal.ZERO) <= 0) {
            return parsed.toBuilder()
                    .minBorrow(fallbackMinimum)
                    .borrowStep(fallbackStep)
                    .source(parsed.getSource() + "|FALLBACK_MIN_POLICY|FALLBACK_STEP_POLICY")
                    .build();
        }
        // Reached only with a valid minimum, so here the step is derived from that exchange
        // minimum.
        if (parsed.getBorrowStep() == null || parsed.getBorrowStep().compareTo(BigDecimal.ZERO) <= 0) {
            return parsed.toBuilder()
                    .borrowStep(fallbackStep)
                    .source(parsed.getSource() + "|FALLBACK_STEP_POLICY")
                    .build();
        }
        return parsed;
    }

    /**
     * The step is one unit in the last decimal place of the minimum: 0.001 has scale 3, giving
     * 0.00100000. A minimum of 10 strips to 1E+1 with scale -1, clamped to 0, giving 1.00000000.
     * With no positive minimum from either source the step is 0.00000000.
     */
    private BigDecimal inferredBorrowStep(BigDecimal parsedStep, BigDecimal minimum, String coin) {
        if (parsedStep != null && parsedStep.compareTo(BigDecimal.ZERO) > 0) {
            return parsedStep;
        }
        BigDecimal fallbackMinimum = minimum != null && minimum.compareTo(BigDecimal.ZERO) > 0
                ? minimum
                : ExchangeExecutionFloorPolicy.minimumBorrowForAsset(symbol, coin);
        if (fallbackMinimum != null && fallbackMinimum.compareTo(BigDecimal.ZERO) > 0) {
            int scale = Math.max(0, fallbackMinimum.stripTrailingZeros().scale());
            return BigDecimal.ONE.movePointLeft(scale).setScale(8, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * One-to-one mapping onto the provider-neutral statuses, with null treated as unavailable. The
     * switch has no default, so any constant added to the Bybit enum needs a case here.
     */
    private BorrowReadinessStatus mapStatus(BybitSpotMarginBorrowReadinessStatus status) {
        if (status == null) {
            return BorrowReadinessStatus.STATUS_UNAVAILABLE;
        }
        return switch (status) {
            case READY -> BorrowReadinessStatus.READY;
            case SPOT_MARGIN_DISABLED -> BorrowReadinessStatus.SPOT_MARGIN_DISABLED;
            case COIN_NOT_BORROWABLE -> BorrowReadinessStatus.COIN_NOT_BORROWABLE;
            case NO_BORROW_QUOTA -> BorrowReadinessStatus.NO_BORROW_QUOTA;
            case ENDPOINT_NOT_FOUND -> BorrowReadinessStatus.ENDPOINT_NOT_FOUND;
            case API_ERROR -> BorrowReadinessStatus.API_ERROR;
            case UNSUPPORTED_CONFIGURATION -> BorrowReadinessStatus.UNSUPPORTED_CONFIGURATION;
        };
    }

    /**
     * Key=value log format shared by the coinstate calls; the method is always written as GET,
     * since only GET requests are logged through it.
     */
    private void logStructured(String action,
                               String traceId,
                               String path,
                               String querySummary,
                               Integer httpStatus,
                               Integer retCode,
                               String retMsg,
                               String bodySnippet,
                               String coin) {
        LOGGER.info(
                "module=bybit_spot_margin_borrow action={} data={{traceId={},symbol={},coin={},method=GET,path={},querySummary={},httpStatus={},retCode={},retMsg={},bodySnippet={}}}",
                action,
                traceId,
                symbol,
                coin,
                path,
                querySummary,
                httpStatus,
                retCode,
                retMsg,
                bodySnippet);
    }

    /**
     * Matches exact substrings of the exception message. Any change to that wording turns these
     * cases into API_ERROR; a null message never counts as unsupported.
     */
    private boolean unsupportedConfiguration(IOException exception) {
        String message = exception == null ? "" : exception.getMessage();
        return message != null
                && (message.contains("missing spotMarginMode")
                || message.contains("missing manual borrowability fields")
                || message.contains("missing maxLoan"));
    }

    /**
     * Amount is scaled to 8 places with HALF_UP and sent as plain text so it never appears in
     * exponent form: 1E-5 is sent as "0.00001000". A null amount is sent as "0.00000000".
     */
    private Map<String, Object> accountPayload(String coin, BigDecimal amount) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("coin", coin);
        payload.put("amount", scale(amount).toPlainString());
        return payload;
    }

    /**
     * Reuses the borrow payload, so the coin and amount formatting match between borrow and repay.
     */
    private Map<String, Object> repayPayload(String coin, BigDecimal amount) {
        Map<String, Object> payload = accountPayload(coin, amount);
        payload.put("repaymentType", "FLEXIBLE");
        return payload;
    }

    /**
     * A missing or non-numeric retCode reads as -1 and fails, so only an explicit 0 passes. A
     * missing retMsg is reported as "unknown".
     */
    private void ensureSuccess(JsonNode response) throws IOException {
        if (response.path("retCode").asInt(-1) != 0) {
            throw new IOException("Bybit API error: " + response.path("retMsg").asText("unknown"));
        }
    }

    /**
     * Null or blank becomes zero; non-numeric text raises the unchecked NumberFormatException,
     * which the IOException handlers above do not catch.
     */
    private BigDecimal decimal(String value) {
        if (value == null || value.isBlank()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value);
    }

    /**
     * The first key with non-blank text wins, even if it is "0", so later keys are never consulted
     * once one is present. When none is present the result is zero.
     */
    private BigDecimal decimalAny(JsonNode node, String... keys) {
        for (String key : keys) {
            String value = node.path(key).asText(null);
            if (value != null && !value.isBlank()) {
                return new BigDecimal(value);
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Top-level amount fields are tried first and used only if positive. Otherwise the list is
     * scanned for the first positive amount on an entry for this coin.
     */
    private BigDecimal repaymentAvailableAmount(JsonNode result, String coin) {
        BigDecimal direct = decimalAny(
                result,
                "lossLessRepaymentAmount",
                "repaymentAvailableAmount",
                "availableAmount",
                "amount");
        if (direct.compareTo(BigDecimal.ZERO) > 0) {
            return direct;
        }
        JsonNode list = result.path("list");
        if (list.isArray()) {
            for (JsonNode item : list) {
                String currency = item.path("currency").asText(item.path("coin").asText(""));
                // Entries with no currency or coin label are accepted as matches; only entries
                // labelled with a different coin are skipped.
                if (currency != null && !currency.isBlank() && !coin.equalsIgnoreCase(currency)) {
                    continue;
                }
                BigDecimal amount = decimalAny(
                        item,
                        "lossLessRepaymentAmount",
                        "repaymentAvailableAmount",
                        "availableAmount",
                        "amount");
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    return amount;
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Keys are tried in order until one has a value it can decide. "1", "true" or "yes" give true,
     * and "0", "false" or "no" give false, all case-insensitive. Other text such as "2" moves on
     * to the next key, and no decidable key gives false.
     */
    private boolean boolAny(JsonNode node, String... keys) {
        if (node == null) {
            return false;
        }
        for (String key : keys) {
            JsonNode value = node.path(key);
            if (value.isMissingNode() || value.isNull()) {
                continue;
            }
            if (value.isBoolean()) {
                return value.asBoolean();
            }
            String text = value.asText("");
            if ("1".equals(text) || "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text)) {
                return true;
            }
            if ("0".equals(text) || "false".equalsIgnoreCase(text) || "no".equalsIgnoreCase(text)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Normalises every amount to 8 decimals with HALF_UP, so 0.123456785 becomes 0.12345679 and
     * null becomes 0.00000000.
     */
    private BigDecimal scale(BigDecimal value) {
        return value == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : value.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Null, blank and "none" (any case) all count as no trace.
     */
    private boolean isAnonymousTrace(String traceId) {
        return traceId == null || traceId.isBlank() || "none".equalsIgnoreCase(traceId);
    }

    /**
     * Needed because java.util.function.Supplier cannot throw the checked IOException that client
     * requests declare.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws IOException;
    }

}
