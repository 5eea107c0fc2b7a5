/*
 * Sends public and HMAC-signed requests to the Bybit V5 REST API over OkHttp and returns the
 * parsed JSON trees. Every signed call goes through executeSigned. It checks a time-based circuit
 * breaker and the credentials, then stamps the request with local time plus a stored server-clock
 * offset and signs it. On a timestamp rejection it resyncs that offset through syncServerTime and
 * tries once more without further retries. Atomic fields hold the offset, a count of consecutive
 * transient failures, the breaker deadline and reason, and the last error. exchangeHealth reads
 * them into a snapshot and resetExchangeCircuitBreaker clears them.
 */
package com.quameno.smarttrade.executor.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.config.AgentConfig;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BybitRestClient implements ExchangeHealthProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(BybitRestClient.class);
	private static final MediaType JSON = MediaType.get("application/json");
	/**
	 * Length of the refusal window after the breaker trips; each trip sets the deadline to the
	 * current time plus this value.
	 */
	private static final long DEFAULT_BREAKER_COOLDOWN_MILLIS = 30_000L;

	private final OkHttpClient httpClient;
	private final ObjectMapper objectMapper;
	private final AgentConfig config;
	/**
	 * Added to System.currentTimeMillis() for every signed timestamp; it stays zero until
	 * syncServerTime succeeds, so earlier requests use the raw local clock.
	 */
	private final AtomicLong serverTimeOffsetMillis = new AtomicLong(0L);
	/**
	 * Local clock reading taken at the last successful sync, with zero meaning never synced; it is
	 * only reported through exchangeHealth.
	 */
	private final AtomicLong lastServerTimeSyncEpochMillis = new AtomicLong(0L);
	/**
	 * Cleared by a successful signed call or a manual reset, but not when the cooldown expires.
	 * After a trip, the next transient failure is still at or above the threshold and reopens the
	 * breaker at once.
	 */
	private final AtomicInteger consecutiveTransientFailures = new AtomicInteger(0);
	/**
	 * Zero or less means closed; a positive value is the epoch millis until which signed calls are
	 * refused.
	 */
	private final AtomicLong circuitOpenUntilEpochMillis = new AtomicLong(0L);
	/**
	 * Takes the values NONE, TIMEOUT_THRESHOLD, RECOVERED or MANUAL_RESET as set in this class.
	 */
	private final AtomicReference<String> circuitBreakerReason = new AtomicReference<>("NONE");
	/**
	 * Holds the latest failure message or a marker, and returns to NONE after a success or reset.
	 */
	private final AtomicReference<String> lastError = new AtomicReference<>("NONE");

	public BybitRestClient(OkHttpClient httpClient, ObjectMapper objectMapper, AgentConfig config) {
		this.httpClient = httpClient;
		this.objectMapper = objectMapper;
		this.config = config;
	}

	/**
	 * Overloads without a trace id pass the literal "none", which then shows up in the log lines.
	 */
	public JsonNode postSigned(String path, String jsonPayload) throws IOException {
		return postSigned(path, jsonPayload, "none");
	}

	public JsonNode postSigned(String path, String jsonPayload, String traceId) throws IOException {
		return executeSigned("POST", path, jsonPayload, true, traceId);
	}

	public JsonNode getSigned(String path, String queryString) throws IOException {
		return getSigned(path, queryString, "none");
	}

	public JsonNode getSigned(String path, String queryString, String traceId) throws IOException {
		// A null query becomes empty, so both the signed string and the URL carry no query part.
		return executeSigned("GET", path, queryString == null ? "" : queryString, true, traceId);
	}

	/**
	 * Returns the HMAC-SHA256 of the payload keyed by the secret as lowercase hex, two characters
	 * per byte, so 64 characters for the 32-byte digest. The checked exceptions are rethrown
	 * unchecked.
	 */
	private String sign(String payload, String secret) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] signature = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder(signature.length * 2);
			for (byte value : signature) {
				builder.append(String.format("%02x", value));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException | InvalidKeyException exception) {
			throw new IllegalStateException("Failed to sign Bybit request", exception);
		}
	}

	/**
	 * Unsigned GET with no breaker check, credentials or failure tracking, so it still runs while
	 * the breaker is open. A null or blank query gives a URL with no "?". A non-2xx status throws
	 * an IOException whose message starts "Bybit HTTP <code>", which isTransient can match.
	 */
	public JsonNode getPublic(String path, String queryString) throws IOException {
		String url = queryString == null || queryString.isBlank() ? config.getBybitBaseUrl() + path : config.getBybitBaseUrl() + path + "?" + queryString;
		Request request = new Request.Builder().url(url).get().build();
		LOGGER.info("Sending public Bybit GET request path={} query={}", path, queryString);
		try (Response response = httpClient.newCall(request).execute()) {
			String body = response.body() == null ? "" : response.body().string();
			LOGGER.debug("Bybit public GET raw response path={} query={} body={}", path, queryString, body);
			if (!response.isSuccessful()) {
				throw new IOException("Bybit HTTP " + response.code() + ": " + body);
			}
			JsonNode parsed = objectMapper.readTree(body);
			LOGGER.debug("Bybit public GET parsed response path={} query={} parsed={}", path, queryString, parsed);
			return parsed;
		}
	}

	/**
	 * Stores server minus local time. For example, server 10500 and local 10000 store 500, so
	 * later signed timestamps are pushed 500 ms ahead. The local reading is taken after the
	 * response arrives.
	 */
	public long syncServerTime() throws IOException {
		JsonNode response = getPublic("/v5/market/time", "");
		JsonNode result = response.path("result");
		long serverMillis = parseServerMillis(result);
		// parseServerMillis returns 0 when none of its fields is present, which is treated as no
		// answer.
		if (serverMillis <= 0L) {
			throw new IOException("Bybit server time unavailable");
		}
		long localMillis = System.currentTimeMillis();
		long offset = serverMillis - localMillis;
		serverTimeOffsetMillis.set(offset);
		lastServerTimeSyncEpochMillis.set(localMillis);
		LOGGER.info("module=bybit_rest action=server_time_sync data={{serverMillis={},localMillis={},offsetMillis={}}}", serverMillis, localMillis, offset);
		return offset;
	}

	@Override
	public ExchangeHealthSnapshot exchangeHealth() {
		// Read once so that degraded, blocked and open agree; the call also closes an expired
		// breaker as a side effect.
		boolean breakerOpen = isCircuitBreakerOpen();
		// Any transient failure marks the exchange as degraded, but execution is blocked only
		// while the breaker is open.
		return ExchangeHealthSnapshot.builder()
				.degraded(breakerOpen || consecutiveTransientFailures.get() > 0)
				.executionBlocked(breakerOpen)
				.circuitBreakerOpen(breakerOpen)
				.circuitBreakerReason(circuitBreakerReason.get())
				.consecutiveTransientFailures(consecutiveTransientFailures.get())
				.serverTimeOffsetMillis(serverTimeOffsetMillis.get())
				.lastServerTimeSyncEpochMillis(lastServerTimeSyncEpochMillis.get())
				.lastError(lastError.get())
				.build();
	}

	@Override
	public void resetExchangeCircuitBreaker() {
		consecutiveTransientFailures.set(0);
		circuitOpenUntilEpochMillis.set(0L);
		// MANUAL_RESET rather than NONE lets a snapshot show that the breaker was cleared by hand.
		circuitBreakerReason.set("MANUAL_RESET");
		lastError.set("NONE");
	}

	public JsonNode getInstrumentsInfo(String category, String symbol) throws IOException {
		// Category and symbol are put into the query unencoded, exactly as given.
		return getPublic("/v5/market/instruments-info", "category=" + category + "&symbol=" + symbol);
	}

	public JsonNode setLeverage(Map<String, Object> payload) throws IOException {
		// writeJson turns the map into the body; a serialization error surfaces as
		// IllegalStateException instead of IOException.
		return postSigned("/v5/position/set-leverage", writeJson(payload));
	}

	public JsonNode createOrder(Map<String, Object> payload) throws IOException {
		return postSigned("/v5/order/create", writeJson(payload));
	}

	public JsonNode cancelOrder(Map<String, Object> payload) throws IOException {
		return postSigned("/v5/order/cancel", writeJson(payload));
	}

	public JsonNode getPosition(String queryString) throws IOException {
		// The query is forwarded as given and is both signed and sent verbatim, so callers must
		// supply it already encoded.
		return getSigned("/v5/position/list", queryString);
	}

	public JsonNode getOrderStatus(String queryString) throws IOException {
		return getSigned("/v5/order/realtime", queryString);
	}

	public JsonNode getSpotMarginState() throws IOException {
		return getSpotMarginState("none");
	}

	public JsonNode getSpotMarginState(String traceId) throws IOException {
		return getSigned("/v5/spot-margin-trade/state", "", traceId);
	}

	public JsonNode getMaxBorrowableAmount(String currency) throws IOException {
		return getMaxBorrowableAmount(currency, "none");
	}

	public JsonNode getMaxBorrowableAmount(String currency, String traceId) throws IOException {
		return getSpotMarginMaxBorrowable(currency, traceId);
	}

	public JsonNode getSpotMarginMaxBorrowable(String currency) throws IOException {
		return getSpotMarginMaxBorrowable(currency, "none");
	}

	public JsonNode getSpotMarginMaxBorrowable(String currency, String traceId) throws IOException {
		// Only the currency value is URL-encoded, and that encoded text is what gets signed.
		return getSigned("/v5/spot-margin-trade/max-borrowable", "currency=" + URLEncoder.encode(currency, StandardCharsets.UTF_8), traceId);
	}

	public JsonNode borrowSpotMargin(Map<String, Object> payload) throws IOException {
		return borrowSpotMargin(payload, "none");
	}

	public JsonNode borrowSpotMargin(Map<String, Object> payload, String traceId) throws IOException {
		return postSigned("/v5/spot-margin-trade/borrow", writeJson(payload), traceId);
	}

	public JsonNode repaySpotMargin(Map<String, Object> payload) throws IOException {
		return repaySpotMargin(payload, "none");
	}

	public JsonNode repaySpotMargin(Map<String, Object> payload, String traceId) throws IOException {
		return postSigned("/v5/spot-margin-trade/repay", writeJson(payload), traceId);
	}

	public JsonNode getSpotMarginCurrencyData(String currency, String traceId) throws IOException {
		return getSigned("/v5/spot-margin-trade/currency-data", "currency=" + URLEncoder.encode(currency, StandardCharsets.UTF_8), traceId);
	}

	public JsonNode getSpotMarginCurrencyData(String currency) throws IOException {
		return getSpotMarginCurrencyData(currency, "none");
	}

	public JsonNode getSpotMarginCoinState(String currency, String traceId) throws IOException {
		return getSigned("/v5/spot-margin-trade/coinstate", "currency=" + URLEncoder.encode(currency, StandardCharsets.UTF_8), traceId);
	}

	public JsonNode getSpotMarginCoinState(String currency) throws IOException {
		return getSpotMarginCoinState(currency, "none");
	}

	/**
	 * Optional filters are left out rather than sent empty: a blank side, or a qty or price that
	 * is null, zero or negative, is omitted.
	 */
	public JsonNode getSpotBorrowCheck(String symbol, String side, BigDecimal qty, BigDecimal price, String traceId) throws IOException {
		StringBuilder query = new StringBuilder();
		query.append("category=spot");
		query.append("&symbol=").append(URLEncoder.encode(symbol, StandardCharsets.UTF_8));
		if (side != null && !side.isBlank()) {
			query.append("&side=").append(URLEncoder.encode(side, StandardCharsets.UTF_8));
		}
		if (qty != null && qty.compareTo(BigDecimal.ZERO) > 0) {
			// stripTrailingZeros then toPlainString turns 1.500 into "1.5" and keeps 100 as "100"
			// rather than "1E+2".
			query.append("&qty=").append(URLEncoder.encode(qty.stripTrailingZeros().toPlainString(), StandardCharsets.UTF_8));
		}
		if (price != null && price.compareTo(BigDecimal.ZERO) > 0) {
			query.append("&price=").append(URLEncoder.encode(price.stripTrailingZeros().toPlainString(), StandardCharsets.UTF_8));
		}
		return getSigned("/v5/order/spot-borrow-check", query.toString(), traceId);
	}

	public JsonNode getSpotMarginRepaymentAvailableAmount(String currency, String traceId) throws IOException {
		return getSigned("/v5/spot-margin-trade/repayment-available-amount", "currency=" + URLEncoder.encode(currency, StandardCharsets.UTF_8), traceId);
	}

	public JsonNode borrowAccount(Map<String, Object> payload, String traceId) throws IOException {
		return postSigned("/v5/account/borrow", writeJson(payload), traceId);
	}

	public JsonNode borrowAccount(Map<String, Object> payload) throws IOException {
		return borrowAccount(payload, "none");
	}

	public JsonNode repayAccount(Map<String, Object> payload, String traceId) throws IOException {
		return postSigned("/v5/account/repay", writeJson(payload), traceId);
	}

	public JsonNode repayAccount(Map<String, Object> payload) throws IOException {
		return repayAccount(payload, "none");
	}

	public JsonNode noConvertRepayAccount(Map<String, Object> payload, String traceId) throws IOException {
		return postSigned("/v5/account/no-convert-repay", writeJson(payload), traceId);
	}

	public JsonNode noConvertRepayAccount(Map<String, Object> payload) throws IOException {
		return noConvertRepayAccount(payload, "none");
	}

	public JsonNode getAccountCollateralInfo(String currency, String traceId) throws IOException {
		// A null or blank currency sends no query at all, so the URL gets no "?".
		String query = (currency == null || currency.isBlank()) ? "" : "currency=" + URLEncoder.encode(currency, StandardCharsets.UTF_8);
		return getSigned("/v5/account/collateral-info", query, traceId);
	}

	/**
	 * Returns null for a null or missing node, or for a field that is missing or blank.
	 * Non-numeric text throws NumberFormatException from the BigDecimal constructor.
	 */
	public BigDecimal decimalValue(JsonNode node, String field) {
		if (node == null || node.isMissingNode()) {
			return null;
		}
		String value = node.path(field).asText(null);
		if (value == null || value.isBlank()) {
			return null;
		}
		return new BigDecimal(value);
	}

	private String writeJson(Map<String, Object> payload) {
		try {
			return objectMapper.writeValueAsString(payload);
		} catch (IOException exception) {
			throw new IllegalStateException("Failed to serialize Bybit payload", exception);
		}
	}

	/**
	 * Core of every signed call. allowTimestampRetry is true on the first attempt and false on the
	 * resync retry. The method returns the parsed body of any 2xx response, including responses
	 * whose retCode reports an error other than a timestamp one.
	 */
	private JsonNode executeSigned(String method, String path, String payloadOrQuery, boolean allowTimestampRetry, String traceId) throws IOException {
		// Both checks throw before any network call. A missing credential sets lastError but is
		// not passed to trackFailure, so it never counts towards the breaker.
		ensureExecutionAllowed(path);
		ensureCredentialsConfigured(method, path);
		// Offset-corrected time; it must also be the value sent in X-BAPI-TIMESTAMP, since it is
		// part of the signed string.
		long timestamp = System.currentTimeMillis() + serverTimeOffsetMillis.get();
		String normalizedPayload = payloadOrQuery == null ? "" : payloadOrQuery;
		// Bybit V5 signs timestamp + api key + recv window + query string or JSON body
		String signaturePayload = timestamp + config.getBybitApiKey() + config.getBybitRecvWindow() + normalizedPayload;
		String signature = sign(signaturePayload, config.getBybitApiSecret());
		// For GET, the exact string that was signed becomes the URL query; for POST it goes only
		// into the body.
		String url = "GET".equals(method) && !normalizedPayload.isBlank() ? config.getBybitBaseUrl() + path + "?" + normalizedPayload : config.getBybitBaseUrl() + path;
		Request.Builder builder = new Request.Builder()
				.url(url)
				.addHeader("X-BAPI-API-KEY", config.getBybitApiKey())
				.addHeader("X-BAPI-TIMESTAMP", String.valueOf(timestamp))
				.addHeader("X-BAPI-RECV-WINDOW", String.valueOf(config.getBybitRecvWindow()))
				.addHeader("X-BAPI-SIGN", signature);
		if ("POST".equals(method)) {
			builder.post(RequestBody.create(normalizedPayload, JSON)).addHeader("Content-Type", "application/json");
		} else {
			builder.get();
		}
		Request request = builder.build();
		String host = safeHost(url);
		LOGGER.info("module=bybit_rest action=request_send data={{traceId={},method={},path={},host={},baseUrl={},mode=signed,queryOrPayloadSummary={}}}",
				traceId, method, path, host, config.getBybitBaseUrl(), summarizePayload(normalizedPayload));
		boolean retried = false;
		try (Response response = httpClient.newCall(request).execute()) {
			String body = response.body() == null ? "" : response.body().string();
			LOGGER.debug("Bybit {} raw response path={} body={}", method, path, body);
			// Non-2xx responses are turned into an endpoint exception carrying the status, retCode
			// and retMsg parsed from the body where possible.
			if (!response.isSuccessful()) {
				BybitEndpointFailureException exception = endpointFailure(method, path, response.code(), body);
				LOGGER.error("module=bybit_rest action=request_failure data={{traceId={},method={},path={},host={},baseUrl={},queryOrPayloadSummary={},httpStatus={},retCode={},retMsg={},bodySnippet={}}}",
						traceId, method, path, host, config.getBybitBaseUrl(), summarizePayload(normalizedPayload), exception.getStatusCode(), exception.getRetCode(), exception.getRetMsg(), exception.getRawBodySnippet());
				trackFailure(exception);
				throw exception;
			}
			// A 2xx body with a non-timestamp error retCode still reaches trackSuccess and resets
			// the failure count.
			JsonNode parsed = objectMapper.readTree(body);
			// On a timestamp rejection, resync the server clock offset and retry once
			if (allowTimestampRetry && isTimestampError(parsed)) {
				LOGGER.warn("module=bybit_rest action=timestamp_resync data={{path={},retCode={},retMsg={}}}", path, parsed.path("retCode").asInt(-1), parsed.path("retMsg").asText("unknown"));
				syncServerTime();
				retried = true;
				// Passing false keeps this call from resyncing again on its own. The resync itself
				// uses getPublic, so its failure propagates as an IOException.
				return executeSigned(method, path, normalizedPayload, false, traceId);
			}
			trackSuccess();
			LOGGER.info("module=bybit_rest action=request_success data={{traceId={},method={},path={},host={},baseUrl={},retCode={},retMsg={}}}", traceId, method, path, host, config.getBybitBaseUrl(), parsed.path("retCode").asInt(-1), parsed.path("retMsg").asText("OK"));
			return parsed;
		} catch (IOException exception) {
			// A failure of the single retry was already tracked by that call and is not retried
			// again. The exception thrown for a non-2xx status was tracked before it was thrown;
			// any other IOException updates lastError here and may count as transient.
			if (retried) {
				throw exception;
			}
			if (!(exception instanceof BybitEndpointFailureException)) {
				trackFailure(exception);
			}
			if (allowTimestampRetry && isTimestampFailure(exception)) {
				LOGGER.warn("module=bybit_rest action=timestamp_retry_io data={{traceId={},path={},message={}}}", traceId, path, exception.getMessage());
				syncServerTime();
				return executeSigned(method, path, normalizedPayload, false, traceId);
			}
			throw exception;
		}
	}

	private void ensureCredentialsConfigured(String method, String path) throws IOException {
		if (config.getBybitApiKey() != null && !config.getBybitApiKey().isBlank()
				&& config.getBybitApiSecret() != null && !config.getBybitApiSecret().isBlank()) {
			return;
		}
		lastError.set("BYBIT_CREDENTIALS_MISSING");
		// The message names the environment variables expected to supply the key and the secret.
		throw new IOException("Bybit credentials missing for signed request " + method + " " + path
				+ ". Configure SMARTTRADE_BYBIT_API_KEY and SMARTTRADE_BYBIT_API_SECRET in the environment; plaintext keys in config/agent_config.json are ignored.");
	}

	private void ensureExecutionAllowed(String path) throws IOException {
		if (isCircuitBreakerOpen()) {
			throw new IOException("Exchange circuit breaker open for path=" + path + " reason=" + circuitBreakerReason.get());
		}
	}

	/**
	 * Lazily closes the breaker: the first check after the deadline resets it to zero, sets the
	 * reason to RECOVERED and reports closed.
	 */
	private boolean isCircuitBreakerOpen() {
		long openUntil = circuitOpenUntilEpochMillis.get();
		if (openUntil <= 0L) {
			return false;
		}
		if (System.currentTimeMillis() >= openUntil) {
			// compareAndSet leaves untouched a newer deadline set by a concurrent trip.
			if (circuitOpenUntilEpochMillis.compareAndSet(openUntil, 0L)) {
				circuitBreakerReason.set("RECOVERED");
			}
			return false;
		}
		return true;
	}

	private void trackSuccess() {
		consecutiveTransientFailures.set(0);
		lastError.set("NONE");
	}

	/**
	 * Always records the message, falling back to the class name, but counts only transient
	 * failures.
	 */
	private void trackFailure(IOException exception) {
		String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
		lastError.set(message);
		if (!isTransient(message)) {
			return;
		}
		int failures = consecutiveTransientFailures.incrementAndGet();
		// The threshold is never below 2. With a configured maximum of 3, the third consecutive
		// transient failure opens the breaker; a setting of 0 or 1 behaves like 2.
		if (failures >= Math.max(2, config.getMaxConsecutiveExecutionFailures())) {
			circuitOpenUntilEpochMillis.set(System.currentTimeMillis() + DEFAULT_BREAKER_COOLDOWN_MILLIS);
			circuitBreakerReason.set("TIMEOUT_THRESHOLD");
			LOGGER.error("module=bybit_rest action=circuit_open data={{failures={},reason={},until={}}}", failures, circuitBreakerReason.get(), Instant.ofEpochMilli(circuitOpenUntilEpochMillis.get()));
		} else {
			LOGGER.warn("module=bybit_rest action=transient_failure data={{failures={},message={}}}", failures, message);
		}
	}

	private boolean isTimestampError(JsonNode parsed) {
		int retCode = parsed.path("retCode").asInt(0);
		String retMsg = parsed.path("retMsg").asText("");
		// Two specific retCodes count as timestamp errors; otherwise retMsg is wrapped in an
		// IOException only to reuse the keyword check on it.
		return retCode == 10002 || retCode == 10006 || isTimestampFailure(new IOException(retMsg));
	}

	private boolean isTimestampFailure(IOException exception) {
		return isTimestampFailure(exception.getMessage());
	}

	private boolean isTimestampFailure(String message) {
		if (message == null) {
			return false;
		}
		// Uses the default locale and a plain substring match, so any message that mentions
		// "expired" also triggers a resync.
		String normalized = message.toLowerCase();
		return normalized.contains("timestamp")
				|| normalized.contains("recv_window")
				|| normalized.contains("expired")
				|| normalized.contains("request time exceeds");
	}

	private boolean isTransient(String message) {
		if (message == null) {
			return false;
		}
		String normalized = message.toLowerCase();
		// Substring matching on the lowercased message. For example "Bybit HTTP 503: ..." becomes
		// "bybit http 503: ..." and counts, while a 400 does not.
		return normalized.contains("timeout")
				|| normalized.contains("tempor")
				|| normalized.contains("connection reset")
				|| normalized.contains("connection refused")
				|| normalized.contains("broken pipe")
				|| normalized.contains("unreachable")
				|| normalized.contains("http 429")
				|| normalized.contains("http 502")
				|| normalized.contains("http 503")
				|| normalized.contains("http 504");
	}

	/**
	 * Tries time, then timeNano, then timeSecond. For example, a timeNano of "2500000000" gives
	 * 2500 ms and a timeSecond of "5" gives 5000 ms. Non-numeric text throws
	 * NumberFormatException.
	 */
	private long parseServerMillis(JsonNode result) {
		String millisText = result.path("time").asText(null);
		if (millisText != null && !millisText.isBlank()) {
			return Long.parseLong(millisText);
		}
		String nanoText = result.path("timeNano").asText(null);
		if (nanoText != null && !nanoText.isBlank()) {
			return Long.parseLong(nanoText) / 1_000_000L;
		}
		String secondText = result.path("timeSecond").asText(null);
		if (secondText != null && !secondText.isBlank()) {
			return Long.parseLong(secondText) * 1_000L;
		}
		return 0L;
	}

	/**
	 * Masks the configured key and secret, then cuts anything over 180 characters to its first 180
	 * plus "...". Empty input logs as "{}".
	 */
	private String summarizePayload(String raw) {
		if (raw == null || raw.isBlank()) {
			return "{}";
		}
		String sanitized = maskSensitive(raw, config.getBybitApiKey());
		sanitized = maskSensitive(sanitized, config.getBybitApiSecret());
		return sanitized.length() > 180 ? sanitized.substring(0, 180) + "..." : sanitized;
	}

	private String maskSensitive(String raw, String sensitiveValue) {
		if (raw == null || raw.isBlank() || sensitiveValue == null || sensitiveValue.isBlank()) {
			return raw;
		}
		// replace swaps every occurrence, not only the first.
		return raw.replace(sensitiveValue, "***");
	}

	/**
	 * retCode and retMsg stay null when the body is empty or not JSON, or when the field is
	 * absent.
	 */
	private BybitEndpointFailureException endpointFailure(String method, String path, int httpStatus, String body) {
		JsonNode parsed = parseFailureBody(body);
		Integer retCode = parsed == null || parsed.path("retCode").isMissingNode() ? null : parsed.path("retCode").asInt();
		String retMsg = parsed == null ? null : parsed.path("retMsg").asText(null);
		return new BybitEndpointFailureException(method, path, httpStatus, retCode, retMsg, summarizePayload(body));
	}

	private JsonNode parseFailureBody(String body) {
		if (body == null || body.isBlank()) {
			return null;
		}
		try {
			return objectMapper.readTree(body);
		} catch (IOException ignored) {
			return null;
		}
	}

	/**
	 * Used only for logging. A malformed URL gives "unknown", and a URL with no authority gives
	 * the null that URI.getHost returns.
	 */
	private String safeHost(String url) {
		try {
			return URI.create(url).getHost();
		} catch (IllegalArgumentException exception) {
			return "unknown";
		}
	}
}
