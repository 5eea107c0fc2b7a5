/*
 * Reads a Bybit unified account and the spot margin state of one configured trading pair, and
 * sends spot margin borrow and repay requests. The account snapshot comes from a single
 * wallet-balance call, scaled to eight decimals. Margin availability comes from three probes: the
 * margin state and the maximum borrowable amounts of the base and quote assets. Each probe turns
 * its own failure into a classified result instead of throwing, and marginAvailabilitySnapshot
 * merges the three into one classification, truth level, reason and field audit. Borrow and repay
 * defer their client call into a shared wrapper that maps the response or turns an IOException
 * into a failed result.
 */
package com.quameno.smarttrade.executor.spot;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.client.BybitEndpointFailureException;
import com.quameno.smarttrade.executor.client.BybitRestClient;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.BorrowingStatusClassification;
import com.quameno.smarttrade.executor.model.MarginAvailabilitySnapshot;
import com.quameno.smarttrade.executor.model.MarginLifecycleResult;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.executor.spot.margin.BybitBorrowResponseDto;
import com.quameno.smarttrade.executor.spot.margin.BybitMaxBorrowableAmountDto;
import com.quameno.smarttrade.executor.spot.margin.BybitRepayResponseDto;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginMapper;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginStateDto;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bybit spot account abstraction.
 *
 * Contract:
 * - Uses Bybit UNIFIED wallet-balance endpoint.
 * - Exposes available/total/used quote asset balance.
 * - Exposes base/quote asset balances, borrowed amounts and interest.
 * - Reports spot margin borrowing availability and runs borrow/repay calls.
 */
public class SpotAccountService {

    /**
     * Used only by logBorrowingDiagnostics.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SpotAccountService.class);

    private final BybitRestClient restClient;
    /**
     * Resolved once in the constructor, so every balance lookup and margin probe uses the same
     * base and quote asset pair for the life of this instance.
     */
    private final SymbolSpec symbolSpec;
    private final BybitSpotMarginMapper spotMarginMapper;

    public SpotAccountService(BybitRestClient restClient,
                              AgentConfig config) {
        // Supplies a default mapper; the three-argument constructor lets callers pass their own
        // mapper instead.
        this(restClient, config, new BybitSpotMarginMapper());
    }

    public SpotAccountService(BybitRestClient restClient,
                              AgentConfig config,
                              BybitSpotMarginMapper spotMarginMapper) {
        this.restClient = restClient;
        this.symbolSpec = SymbolResolver.resolve(config.getSymbol());
        this.spotMarginMapper = spotMarginMapper;
    }

    /**
     * Throws IOException when the exchange returns a non-zero retCode; the caller's open order
     * count is copied into the snapshot unchanged.
     */
    public AccountSnapshot getAccountSnapshot(int openOrdersCount) throws IOException {
        JsonNode response = restClient.getSigned("/v5/account/wallet-balance", "accountType=UNIFIED");
        ensureSuccess(response);

        // Only the first account in result.list is read; a missing path yields a node that is not
        // an array, so readCoin returns zero balances.
        JsonNode coins = response.path("result")
                .path("list")
                .path(0)
                .path("coin");

        CoinBalance base = readCoin(coins, symbolSpec.getBaseAsset());
        CoinBalance quote = readCoin(coins, symbolSpec.getQuoteAsset());

        BigDecimal availableBalance = quote.free();
        // Total is free plus locked, which equals the larger of wallet and locked: wallet 100 and
        // locked 30 give free 70 and total 100, while wallet 100 and locked 120 give free 0 and
        // total 120.
        BigDecimal totalBalance = quote.total();

        // Unrealized PnL is always zero here, and used margin is the quote asset's locked amount.
        return AccountSnapshot.builder()
                .totalBalance(totalBalance.setScale(8, RoundingMode.HALF_UP))
                .availableBalance(availableBalance.setScale(8, RoundingMode.HALF_UP))
                .usedMargin(quote.locked().setScale(8, RoundingMode.HALF_UP))
                .unrealizedPnl(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .baseAsset(symbolSpec.getBaseAsset())
                .quoteAsset(symbolSpec.getQuoteAsset())
                .baseFree(base.free().setScale(8, RoundingMode.HALF_UP))
                .baseLocked(base.locked().setScale(8, RoundingMode.HALF_UP))
                .baseBorrowed(base.borrowed().setScale(8, RoundingMode.HALF_UP))
                .baseInterest(base.interest().setScale(8, RoundingMode.HALF_UP))
                .quoteFree(quote.free().setScale(8, RoundingMode.HALF_UP))
                .quoteLocked(quote.locked().setScale(8, RoundingMode.HALF_UP))
                .quoteBorrowed(quote.borrowed().setScale(8, RoundingMode.HALF_UP))
                .quoteInterest(quote.interest().setScale(8, RoundingMode.HALF_UP))
                .openOrdersCount(openOrdersCount)
                .source("BYBIT_SPOT")
                .build();
    }

    public BorrowingStatus borrowingStatus() {
        return borrowingStatus("none");
    }

    /**
     * Makes the same three exchange calls as marginAvailabilitySnapshot and reshapes the result
     * into a status string plus per-probe details.
     */
    public BorrowingStatus borrowingStatus(String traceId) {
        MarginAvailabilitySnapshot snapshot = marginAvailabilitySnapshot(traceId);
        BorrowingStatusClassification classification = snapshot.resolvedClassification();
        boolean supported = snapshot.isMarginEnabled();
        boolean available = snapshot.isBorrowingAvailable();

        // Only a confirmed-enabled classification looks at availability, so the status is
        // AVAILABLE only when the exchange confirmed margin and reported a positive borrowable
        // amount for base or quote.
        String status = switch (classification) {
            case CONFIRMED_ENABLED -> available ? "AVAILABLE" : "UNAVAILABLE";
            case CONFIRMED_DISABLED -> "DISABLED";
            case INCONCLUSIVE -> "INCONCLUSIVE";
            case ERROR -> "ERROR";
        };

        // Confirmed is true only when the snapshot truth level is EXCHANGE_CONFIRMED, and the
        // source field carries the same truth level as its enum name.
        return BorrowingStatus.builder()
                .supported(supported)
                .available(available)
                .confirmed(snapshot.getTruthLevel() == TruthLevel.EXCHANGE_CONFIRMED)
                .classification(classification)
                .stateClassification(snapshot.getStateClassification())
                .baseClassification(snapshot.getBaseClassification())
                .quoteClassification(snapshot.getQuoteClassification())
                .status(status)
                .source(snapshot.getTruthLevel().name())
                .reason(snapshot.getReason())
                .stateReason(snapshot.getStateReason())
                .baseReason(snapshot.getBaseReason())
                .quoteReason(snapshot.getQuoteReason())
                .maxBorrowableBase(snapshot.getMaxBorrowableBase())
                .maxBorrowableQuote(snapshot.getMaxBorrowableQuote())
                .truthLevel(snapshot.getTruthLevel())
                .rawSourceVersion(snapshot.getRawSourceVersion())
                .fieldAudit(snapshot.getFieldAudit())
                .build();
    }

    /**
     * The no-argument overloads pass "none", which isAnonymousTrace treats as no trace, so the
     * client is called without a trace id.
     */
    public MarginAvailabilitySnapshot marginAvailabilitySnapshot() {
        return marginAvailabilitySnapshot("none");
    }

    /**
     * The three probes run in order: state, then base, then quote. None of them throws, so this
     * method always returns a snapshot.
     */
    public MarginAvailabilitySnapshot marginAvailabilitySnapshot(String traceId) {
        StateProbe state = fetchMarginState(traceId);
        BorrowAmountProbe base = fetchMaxBorrowable(symbolSpec.getBaseAsset(), traceId);
        BorrowAmountProbe quote = fetchMaxBorrowable(symbolSpec.getQuoteAsset(), traceId);

        // Insertion order keeps state entries first, then base, then quote; a later probe with the
        // same key would overwrite an earlier one.
        Map<String, String> fieldAudit = new LinkedHashMap<>();
        fieldAudit.putAll(state.fieldAudit());
        fieldAudit.putAll(base.fieldAudit());
        fieldAudit.putAll(quote.fieldAudit());

        boolean anyError = state.classification() == BorrowingStatusClassification.ERROR
                || base.classification() == BorrowingStatusClassification.ERROR
                || quote.classification() == BorrowingStatusClassification.ERROR;
        boolean anyInconclusive = state.classification() == BorrowingStatusClassification.INCONCLUSIVE
                || base.classification() == BorrowingStatusClassification.INCONCLUSIVE
                || quote.classification() == BorrowingStatusClassification.INCONCLUSIVE;

        BorrowingStatusClassification classification;
        TruthLevel truthLevel;
        // An explicit disabled answer from the state probe wins over any error or inconclusive
        // result from the borrowable probes. A null marginEnabled means the state probe failed or
        // the exchange gave no answer.
        if (Boolean.FALSE.equals(state.marginEnabled())) {
            classification = BorrowingStatusClassification.CONFIRMED_DISABLED;
            truthLevel = TruthLevel.EXCHANGE_CONFIRMED;
        } else if (Boolean.TRUE.equals(state.marginEnabled()) && !anyError && !anyInconclusive) {
            classification = BorrowingStatusClassification.CONFIRMED_ENABLED;
            truthLevel = TruthLevel.EXCHANGE_CONFIRMED;
        } else if (anyError) {
            classification = BorrowingStatusClassification.ERROR;
            truthLevel = TruthLevel.UNKNOWN;
        } else {
            classification = BorrowingStatusClassification.INCONCLUSIVE;
            truthLevel = TruthLevel.BEST_EFFORT;
        }

        // Failed probes report an amount of zero, so availability here rests only on probes that
        // returned a positive amount, e.g. base 0 and quote 25 counts as available.
        boolean borrowingAvailable = base.amount().compareTo(BigDecimal.ZERO) > 0
                || quote.amount().compareTo(BigDecimal.ZERO) > 0;

        String reason = switch (classification) {
            case CONFIRMED_ENABLED -> borrowingAvailable
                    ? "Bybit confirmed spot margin and reported borrowable capacity"
                    : "Bybit confirmed spot margin but reported zero borrowable balance";
            case CONFIRMED_DISABLED -> "Bybit spot margin state reports margin disabled";
            // Only non-blank probe reasons are appended, each labelled with its probe; the
            // inconclusive reason lists state first, while the error reason lists base, quote,
            // then state.
            case INCONCLUSIVE -> joinReasons(
                    "Bybit spot margin response is partial or inconclusive",
                    labeledReason("state", state.reason()),
                    labeledReason(symbolSpec.getBaseAsset(), base.reason()),
                    labeledReason(symbolSpec.getQuoteAsset(), quote.reason()));
            case ERROR -> joinReasons(
                    "Unable to confirm borrowing availability from Bybit",
                    labeledReason(symbolSpec.getBaseAsset(), base.reason()),
                    labeledReason(symbolSpec.getQuoteAsset(), quote.reason()),
                    labeledReason("state", state.reason()));
        };

        // Margin enabled is reported true only for an explicit TRUE, and borrowing is never
        // reported available when margin is confirmed disabled, even if a probe returned a
        // positive amount.
        return MarginAvailabilitySnapshot.builder()
                .marginEnabled(Boolean.TRUE.equals(state.marginEnabled()))
                .borrowingAvailable(classification != BorrowingStatusClassification.CONFIRMED_DISABLED && borrowingAvailable)
                .maxBorrowableBase(base.amount())
                .maxBorrowableQuote(quote.amount())
                .classification(classification)
                .stateClassification(state.classification())
                .baseClassification(base.classification())
                .quoteClassification(quote.classification())
                .truthLevel(truthLevel)
                .rawSourceVersion(String.join("|", state.rawSourceVersion(), base.rawSourceVersion(), quote.rawSourceVersion()))
                .reason(reason)
                .stateReason(state.reason())
                .baseReason(base.reason())
                .quoteReason(quote.reason())
                .fieldAudit(fieldAudit)
                .build();
    }

    public MarginLifecycleResult borrow(String asset, BigDecimal quantity) {
        return borrow(asset, quantity, "none");
    }

    /**
     * The client call sits in a lambda so it runs inside executeMarginLifecycle's try block, where
     * an IOException becomes a FAILED result instead of escaping. An anonymous trace id selects
     * the client overload without a trace argument.
     */
    public MarginLifecycleResult borrow(String asset, BigDecimal quantity, String traceId) {
        return executeMarginLifecycle(
                "BORROW",
                asset,
                quantity,
                () -> isAnonymousTrace(traceId)
                        ? restClient.borrowSpotMargin(marginPayload(asset, quantity))
                        : restClient.borrowSpotMargin(marginPayload(asset, quantity), traceId));
    }

    public MarginLifecycleResult repay(String asset, BigDecimal quantity) {
        return repay(asset, quantity, "none");
    }

    /**
     * Same deferred pattern as borrow; the action label "REPAY" makes the wrapper use the repay
     * mapper.
     */
    public MarginLifecycleResult repay(String asset, BigDecimal quantity, String traceId) {
        return executeMarginLifecycle(
                "REPAY",
                asset,
                quantity,
                () -> isAnonymousTrace(traceId)
                        ? restClient.repaySpotMargin(marginPayload(asset, quantity))
                        : restClient.repaySpotMargin(marginPayload(asset, quantity), traceId));
    }

    /**
     * Assets match case-insensitively and the first matching entry wins; an asset missing from the
     * list gets all-zero balances rather than an error.
     */
    private CoinBalance readCoin(JsonNode coins, String asset) {
        if (!coins.isArray()) {
            return new CoinBalance(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        }

        for (JsonNode coin : coins) {
            if (asset.equalsIgnoreCase(coin.path("coin").asText())) {
                // Missing or blank fields count as zero, but a non-numeric string makes the
                // BigDecimal constructor throw NumberFormatException, which is not caught here.
                BigDecimal wallet = decimal(coin.path("walletBalance").asText(null));
                BigDecimal locked = decimal(coin.path("locked").asText(null));
                BigDecimal borrowed = decimalSpotBorrow(coin, "borrowAmount", "borrowed", "borrowedAmount", "liability");
                BigDecimal interest = decimalAny(coin, "interest", "interestAmount", "accruedInterest");
                // Free is clamped at zero, so locked above the wallet balance never gives a
                // negative free amount.
                BigDecimal free = wallet.subtract(locked).max(BigDecimal.ZERO);
                return new CoinBalance(free, locked, borrowed, interest);
            }
        }

        return new CoinBalance(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    /**
     * spotBorrow is preferred when it is present and non-blank; otherwise the fallback keys are
     * tried in the order given and the first non-blank value is used.
     */
    private BigDecimal decimalSpotBorrow(JsonNode coin, String... fallbackKeys) {
        String spotBorrow = coin == null ? null : coin.path("spotBorrow").asText(null);
        if (spotBorrow != null && !spotBorrow.isBlank()) {
            return decimal(spotBorrow);
        }
        return decimalAny(coin, fallbackKeys);
    }

    private BigDecimal decimal(String value) {
        if (value == null || value.isBlank()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value);
    }

    /**
     * Returns the first key with a non-blank text value, or zero when every key is missing or
     * blank, or the node is null.
     */
    private BigDecimal decimalAny(JsonNode node, String... keys) {
        if (node == null) {
            return BigDecimal.ZERO;
        }
        for (String key : keys) {
            String value = node.path(key).asText(null);
            if (value != null && !value.isBlank()) {
                return new BigDecimal(value);
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Only IOException is caught; runtime exceptions from the supplier or the mapper propagate to
     * the caller. Any action other than "BORROW" goes through the repay mapping.
     */
    private MarginLifecycleResult executeMarginLifecycle(String action,
                                                         String asset,
                                                         BigDecimal quantity,
                                                         ThrowingSupplier<JsonNode> supplier) {
        try {
            JsonNode response = supplier.get();
            if ("BORROW".equals(action)) {
                BybitBorrowResponseDto borrow = spotMarginMapper.mapBorrow(response, asset, quantity);
                return spotMarginMapper.toLifecycleResult(action, borrow);
            }
            BybitRepayResponseDto repay = spotMarginMapper.mapRepay(response, asset, quantity);
            return spotMarginMapper.toLifecycleResult(action, repay);
        } catch (IOException e) {
            // The failure result keeps the requested asset and quantity, with a null quantity
            // recorded as zero, and uses the exception message as its reason.
            return MarginLifecycleResult.builder()
                    .action(action)
                    .asset(asset)
                    .quantity(quantity == null ? BigDecimal.ZERO : quantity.setScale(8, RoundingMode.HALF_UP))
                    .confirmed(false)
                    .failed(true)
                    .status("FAILED")
                    .reason(e.getMessage())
                    .truthLevel(TruthLevel.UNKNOWN)
                    .build();
        }
    }

    /**
     * Keys keep insertion order. The quantity is rounded half-up to eight decimals and written in
     * plain notation, so 0.123456789 becomes "0.12345679" and 1E-8 becomes "0.00000001".
     */
    private Map<String, Object> marginPayload(String asset, BigDecimal quantity) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("currency", asset);
        payload.put("qty", quantity.setScale(8, RoundingMode.HALF_UP).toPlainString());
        return payload;
    }

    private void ensureSuccess(JsonNode response) throws IOException {
        // A missing retCode reads as -1 and so counts as an error; a missing retMsg is reported as
        // "unknown".
        if (response.path("retCode").asInt(-1) != 0) {
            throw new IOException("Bybit API error: " + response.path("retMsg").asText("unknown"));
        }
    }

    /**
     * On success the probe classification records that the state was read, while the exchange's
     * own answer is carried in marginEnabled. On failure marginEnabled is null, which the
     * aggregator treats as unknown.
     */
    private StateProbe fetchMarginState(String traceId) {
        try {
            JsonNode stateResponse = isAnonymousTrace(traceId)
                    ? restClient.getSpotMarginState()
                    : restClient.getSpotMarginState(traceId);
            BybitSpotMarginStateDto state = spotMarginMapper.mapState(stateResponse);
            return new StateProbe(
                    state.isMarginEnabled(),
                    BorrowingStatusClassification.CONFIRMED_ENABLED,
                    null,
                    state.getRawSourceVersion(),
                    new LinkedHashMap<>(state.getFieldAudit()));
        } catch (IOException e) {
            // Only messages naming a missing spotMarginMode or missing amount are treated as
            // partial data; every other IOException counts as an error.
            BorrowingStatusClassification classification = isInconclusivePayload(e)
                    ? BorrowingStatusClassification.INCONCLUSIVE
                    : BorrowingStatusClassification.ERROR;
            Map<String, String> fieldAudit = new LinkedHashMap<>();
            String reason = describeProbeFailure("state", "GET", "/v5/spot-margin-trade/state", traceId, e);
            fieldAudit.put("stateIssue", reason);
            // The fixed endpoint path stands in for the raw source version, since no payload
            // version was read.
            return new StateProbe(null, classification, reason, "v5/spot-margin-trade/state", fieldAudit);
        }
    }

    private BorrowAmountProbe fetchMaxBorrowable(String asset, String traceId) {
        try {
            JsonNode response = isAnonymousTrace(traceId)
                    ? restClient.getSpotMarginMaxBorrowable(asset)
                    : restClient.getSpotMarginMaxBorrowable(asset, traceId);
            // A null response is turned into an IOException so it takes the same catch path; its
            // message does not contain the inconclusive markers, so it is classified as ERROR.
            if (response == null) {
                throw new IOException("Bybit max borrowable payload unavailable for " + asset);
            }
            BybitMaxBorrowableAmountDto dto = spotMarginMapper.mapMaxBorrowable(asset, response);
            Map<String, String> fieldAudit = new LinkedHashMap<>();
            // Only the maxBorrowableAmount entry of the mapper's audit is kept, stored under the
            // base or quote key, e.g. "baseMaxBorrowable".
            fieldAudit.put(
                    fieldAuditKeyForBorrowAsset(asset),
                    dto.getFieldAudit().get("maxBorrowableAmount"));
            return new BorrowAmountProbe(asset, dto.getMaxBorrowableAmount(), BorrowingStatusClassification.CONFIRMED_ENABLED, null, dto.getRawSourceVersion(), fieldAudit);
        } catch (IOException e) {
            BorrowingStatusClassification classification = isInconclusivePayload(e)
                    ? BorrowingStatusClassification.INCONCLUSIVE
                    : BorrowingStatusClassification.ERROR;
            Map<String, String> fieldAudit = new LinkedHashMap<>();
            String reason = describeProbeFailure(asset, "GET", "/v5/spot-margin-trade/max-borrowable", traceId, e);
            // The failure entry adds "Issue" to the asset key, e.g. "quoteMaxBorrowableIssue", so
            // it never collides with a success entry from the same asset.
            fieldAudit.put(fieldAuditKeyForBorrowAsset(asset) + "Issue", reason);
            // A failed amount probe reports zero at scale 8, which keeps borrowingAvailable false
            // for that asset.
            return new BorrowAmountProbe(
                    asset,
                    BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP),
                    classification,
                    reason,
                    "v5/spot-margin-trade/max-borrowable",
                    fieldAudit);
        }
    }

    /**
     * A null exception or null message gives false, so that failure is classified as an error.
     */
    private boolean isInconclusivePayload(IOException exception) {
        String message = exception == null ? "" : exception.getMessage();
        return message != null && (message.contains("missing spotMarginMode")
                || message.contains("missing amount"));
    }

    /**
     * Base is checked before quote; an asset outside the configured pair falls back to its
     * lower-cased name, e.g. "ETH" becomes "ethMaxBorrowable".
     */
    private String fieldAuditKeyForBorrowAsset(String asset) {
        if (symbolSpec.getBaseAsset().equalsIgnoreCase(asset)) {
            return "baseMaxBorrowable";
        }
        if (symbolSpec.getQuoteAsset().equalsIgnoreCase(asset)) {
            return "quoteMaxBorrowable";
        }
        return asset.toLowerCase() + "MaxBorrowable";
    }

    /**
     * The first kept reason follows ": " and later ones follow " | ", e.g. prefix P with reasons
     * null, "a", "b" gives "P: a | b"; with no kept reasons the prefix is returned alone.
     */
    private String joinReasons(String prefix, String... reasons) {
        StringBuilder builder = new StringBuilder(prefix);
        boolean appended = false;
        for (String reason : reasons) {
            if (reason == null || reason.isBlank()) {
                continue;
            }
            builder.append(appended ? " | " : ": ").append(reason);
            appended = true;
        }
        return builder.toString();
    }

    /**
     * Each call makes all three exchange probes again just to log, and the placeholders are filled
     * in the order of the argument list.
     */
    public void logBorrowingDiagnostics(String traceId, String phase) {
        MarginAvailabilitySnapshot snapshot = marginAvailabilitySnapshot(traceId);
        LOGGER.info("module=spot_margin action=borrow_status data={{traceId={},phase={},classification={},truthLevel={},stateClassification={},stateReason={},baseClassification={},baseReason={},baseMaxBorrowable={},quoteClassification={},quoteReason={},quoteMaxBorrowable={}}}",
                traceId,
                phase,
                snapshot.resolvedClassification(),
                snapshot.getTruthLevel(),
                snapshot.getStateClassification(),
                snapshot.getStateReason(),
                snapshot.getBaseClassification(),
                snapshot.getBaseReason(),
                snapshot.getMaxBorrowableBase(),
                snapshot.getQuoteClassification(),
                snapshot.getQuoteReason(),
                snapshot.getMaxBorrowableQuote());
    }

    private String describeProbeFailure(String assetLabel,
                                        String method,
                                        String fallbackEndpoint,
                                        String traceId,
                                        IOException exception) {
        // Endpoint and method from the exception are used when present, falling back to the given
        // values, e.g. "Borrow readiness failed for BTC on /v5/spot-margin-trade/max-borrowable:
        // method=GET HTTP 500". Optional parts are appended only when non-blank.
        if (exception instanceof BybitEndpointFailureException endpointFailure) {
            String endpoint = endpointFailure.getEndpoint() == null
                    ? fallbackEndpoint
                    : endpointFailure.getEndpoint();
            StringBuilder builder = new StringBuilder("Borrow readiness failed for ")
                    .append(assetLabel)
                    .append(" on ")
                    .append(endpoint)
                    .append(": method=")
                    .append(endpointFailure.getMethod() == null || endpointFailure.getMethod().isBlank()
                            ? method
                            : endpointFailure.getMethod())
                    .append(" HTTP ")
                    .append(endpointFailure.getStatusCode() == null ? "unknown" : endpointFailure.getStatusCode());
            if (endpointFailure.getRetCode() != null) {
                builder.append(" retCode=").append(endpointFailure.getRetCode());
            }
            if (endpointFailure.getRetMsg() != null && !endpointFailure.getRetMsg().isBlank()) {
                builder.append(" retMsg=").append(endpointFailure.getRetMsg());
            }
            if (endpointFailure.getRawBodySnippet() != null && !endpointFailure.getRawBodySnippet().isBlank()) {
                builder.append(" body=").append(endpointFailure.getRawBodySnippet());
            }
            if (!isAnonymousTrace(traceId)) {
                builder.append(" traceId=").append(traceId);
            }
            return builder.toString();
        }

        // For other IOExceptions the plain message is used; a null exception reads as "unknown",
        // and a real trace id is appended.
        String message = exception == null ? "unknown" : exception.getMessage();
        if (isAnonymousTrace(traceId)) {
            return message;
        }
        return message + " traceId=" + traceId;
    }

    private String labeledReason(String label, String reason) {
        if (reason == null || reason.isBlank()) {
            return null;
        }
        return label + "=" + reason;
    }

    /**
     * Null, blank or any casing of "none" counts as no trace, so the untraced client overloads are
     * used and no trace id is added to reasons.
     */
    private boolean isAnonymousTrace(String traceId) {
        return traceId == null || traceId.isBlank() || "none".equalsIgnoreCase(traceId);
    }

    /**
     * Holds one coin's balances after parsing; free has already been clamped at zero.
     */
    private record CoinBalance(
            BigDecimal free,
            BigDecimal locked,
            BigDecimal borrowed,
            BigDecimal interest
    ) {
        BigDecimal total() {
            return free.add(locked);
        }
    }

    /**
     * A null marginEnabled means the state could not be read; classification describes how the
     * probe ended, not the margin setting.
     */
    private record StateProbe(Boolean marginEnabled, BorrowingStatusClassification classification, String reason, String rawSourceVersion, Map<String, String> fieldAudit) {
    }

    /**
     * On failure amount is zero and reason describes the failed request; on success reason is
     * null.
     */
    private record BorrowAmountProbe(String asset, BigDecimal amount, BorrowingStatusClassification classification, String reason, String rawSourceVersion, Map<String, String> fieldAudit) {
    }

    /**
     * Lets the borrow and repay lambdas throw IOException, so executeMarginLifecycle can catch it
     * around the deferred call.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws IOException;
    }
}
