/*
 * Loads, caches and normalizes the trading rules for the configured Bybit symbol and category,
 * such as quantity and price steps, limits, precisions and minimum notional. refreshRules fetches
 * instruments-info, parses the first listed instrument with parse, then runs sanitize, which fills
 * safe defaults for spot instruments. currentRules serves the cache and re-fetches once the
 * configured interval has passed, and requireRules adds a forced fetch when the cache is empty. On
 * any fetch or parse failure, fallbackRules keeps the last cached rules, or for spot builds
 * permissive defaults, so callers get rules whenever a spot symbol is configured.
 */
package com.quameno.smarttrade.executor.exchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.client.BybitRestClient;
import com.quameno.smarttrade.executor.spot.SymbolResolver;
import com.quameno.smarttrade.executor.spot.SymbolSpec;
import com.quameno.smarttrade.memory.log.AgentLogger;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class BybitExchangeRuleService implements ExchangeRuleService {
    private final BybitRestClient restClient;
    private final AgentConfig config;
    private final AgentLogger logger;
    private final Clock clock;
    /**
     * Volatile because currentRules reads these fields without taking the lock that refreshRules
     * holds.
     */
    private volatile ExchangeInstrumentRules cachedRules;
    /**
     * Starts at EPOCH, so the first age check in currentRules always counts the cache as stale.
     */
    private volatile Instant cachedAt = Instant.EPOCH;

    public BybitExchangeRuleService(BybitRestClient restClient, AgentConfig config, AgentLogger logger) {
        this(restClient, config, logger, Clock.systemUTC());
    }

    /**
     * Package-private so a fixed Clock can be supplied to control cache expiry.
     */
    BybitExchangeRuleService(BybitRestClient restClient, AgentConfig config, AgentLogger logger, Clock clock) {
        this.restClient = restClient;
        this.config = config;
        this.logger = logger;
        this.clock = clock;
    }

    @Override
    public Optional<ExchangeInstrumentRules> currentRules() {
        // An empty cache is not fetched here; only requireRules or an explicit refreshRules call
        // fills it.
        if (cachedRules == null) {
            return Optional.empty();
        }
        // A refresh that fails still leaves cachedRules non-null via fallbackRules, so the
        // sanitize below always sees the best available rules.
        if (Duration.between(cachedAt, clock.instant()).toMillis() >= config.getExchangeRulesRefreshIntervalMillis()) {
            refreshRules();
        }
        // Sanitizing again is idempotent for already-sanitized rules, and writing the result back
        // keeps the cache normalized.
        ExchangeInstrumentRules sanitized;
        synchronized (this) {
            sanitized = sanitize(cachedRules);
            cachedRules = sanitized;
        }
        logger.infoEvent("exchange_rules", "EXCHANGE_RULES_CACHE_HIT", null, java.util.Map.of(
                "symbol", sanitized == null ? config.getSymbol() : sanitized.getSymbol(),
                "category", sanitized == null ? config.getBybitCategory() : sanitized.getCategory()
        ));
        return Optional.ofNullable(sanitized);
    }

    @Override
    public ExchangeInstrumentRules requireRules() throws IOException {
        Optional<ExchangeInstrumentRules> current = currentRules();
        if (current.isPresent()) {
            return current.get();
        }
        Optional<ExchangeInstrumentRules> refreshed = refreshRules();
        if (refreshed.isPresent()) {
            return refreshed.get();
        }
        throw new IOException("Missing exchange rules for " + config.getSymbol());
    }

    @Override
    public Optional<ExchangeInstrumentRules> refreshRules() {
        // Serializes concurrent refreshes, so two callers never fetch and overwrite the cache at
        // the same time.
        synchronized (this) {
            try {
                String query = "category=" + config.getBybitCategory() + "&symbol=" + config.getSymbol();
                JsonNode response = restClient.getPublic("/v5/market/instruments-info", query);
                // A missing retCode reads as -1, so a malformed response is treated as an API
                // error.
                if (response.path("retCode").asInt(-1) != 0) {
                    throw new IOException("Bybit instruments-info error: " + response.path("retMsg").asText("unknown"));
                }
                JsonNode items = response.path("result").path("list");
                if (!items.isArray() || items.isEmpty()) {
                    logger.warnEvent("exchange_rules", "EXCHANGE_RULES_INVALID", null, query);
                    // An empty list leaves cachedAt unchanged, so the stale cache is retried on
                    // the next currentRules call.
                    return fallbackRules();
                }
                ExchangeInstrumentRules parsed = sanitize(parse(items.get(0)));
                this.cachedRules = parsed;
                this.cachedAt = clock.instant();
                logger.infoEvent("exchange_rules", "EXCHANGE_RULES_LOADED", null, parsed);
                return Optional.of(parsed);
            } catch (Exception exception) {
                logger.errorEvent("exchange_rules", "EXCHANGE_RULES_INVALID", null, config.getSymbol(), exception);
                return fallbackRules();
            }
        }
    }

    /**
     * Reads one instrument entry, taking fields from the lotSizeFilter, priceFilter and
     * leverageFilter sub-objects, and uses configured values and the resolved symbol's assets
     * where text fields are blank.
     */
    ExchangeInstrumentRules parse(JsonNode item) {
        JsonNode lotSize = item.path("lotSizeFilter");
        JsonNode priceFilter = item.path("priceFilter");
        JsonNode leverageFilter = item.path("leverageFilter");
        String category = text(item, "category", config.getBybitCategory());
        SymbolSpec symbolSpec = SymbolResolver.resolve(text(item, "symbol", config.getSymbol()));
        String baseCoin = text(item, "baseCoin", symbolSpec.getBaseAsset());
        String quoteCoin = text(item, "quoteCoin", symbolSpec.getQuoteAsset());
        BigDecimal minOrderQty = decimal(lotSize, "minOrderQty");
        BigDecimal qtyStep = decimal(lotSize, "qtyStep");
        BigDecimal maxOrderQty = decimal(lotSize, "maxOrderQty");
        BigDecimal tickSize = decimal(priceFilter, "tickSize");
        // Minimum notional is looked up in order: lotSizeFilter minOrderAmt, then lotSizeFilter
        // minNotionalValue, then minNotionalValue on the instrument itself.
        BigDecimal minNotionalValue = firstDecimal(lotSize, "minOrderAmt", lotSize, "minNotionalValue");
        if (minNotionalValue == null) {
            minNotionalValue = decimal(item, "minNotionalValue");
        }
        // Spot gets the same defaults that sanitize applies, so zero or negative limits never
        // reach the builder. For example, a qtyStep of "0" is replaced by minOrderQty.
        if ("spot".equalsIgnoreCase(category)) {
            if (minOrderQty == null || minOrderQty.compareTo(BigDecimal.ZERO) <= 0) {
                minOrderQty = new BigDecimal("0.000001");
            }
            if (qtyStep == null || qtyStep.compareTo(BigDecimal.ZERO) <= 0) {
                qtyStep = minOrderQty;
            }
            if (maxOrderQty == null || maxOrderQty.compareTo(BigDecimal.ZERO) <= 0) {
                maxOrderQty = new BigDecimal("999999999");
            }
            if (tickSize == null || tickSize.compareTo(BigDecimal.ZERO) <= 0) {
                tickSize = new BigDecimal("0.0001");
            }
            if (minNotionalValue == null || minNotionalValue.compareTo(BigDecimal.ZERO) < 0) {
                minNotionalValue = BigDecimal.ZERO;
            }
        }
        return ExchangeInstrumentRules.builder()
                .symbol(text(item, "symbol"))
                .category(category)
                .contractType(text(item, "contractType", text(item, "symbolType", null)))
                .baseCoin(baseCoin)
                .quoteCoin(quoteCoin)
                .basePrecision(firstInteger(lotSize, "basePrecision", item, "basePrecision"))
                .quotePrecision(firstInteger(lotSize, "quotePrecision", item, "quotePrecision"))
                .priceScale(integer(item, "priceScale"))
                .minOrderQty(minOrderQty)
                .qtyStep(qtyStep)
                .maxOrderQty(maxOrderQty)
                .tickSize(tickSize)
                .minPrice(decimal(priceFilter, "minPrice"))
                .maxPrice(decimal(priceFilter, "maxPrice"))
                .minLeverage(decimal(leverageFilter, "minLeverage"))
                .maxLeverage(decimal(leverageFilter, "maxLeverage"))
                .leverageStep(decimal(leverageFilter, "leverageStep"))
                .minNotionalValue(minNotionalValue)
                .lotSizeFilter(textMap(lotSize))
                .priceFilter(textMap(priceFilter))
                .build();
    }

    /**
     * Prefers the last cached rules. Otherwise, for spot only, builds rules holding just symbol
     * and category and lets sanitize fill every limit. Stamping cachedAt keeps these defaults
     * until the next refresh interval.
     */
    private Optional<ExchangeInstrumentRules> fallbackRules() {
        ExchangeInstrumentRules sanitized = sanitize(cachedRules);
        if (sanitized != null) {
            cachedRules = sanitized;
            return Optional.of(sanitized);
        }
        if (isSpotLikeCategory(config.getBybitCategory())) {
            ExchangeInstrumentRules permissiveSpot = sanitize(ExchangeInstrumentRules.builder()
                    .symbol(config.getSymbol())
                    .category(config.getBybitCategory())
                    .build());
            cachedRules = permissiveSpot;
            cachedAt = clock.instant();
            logger.warnEvent("exchange_rules", "refresh_fallback_spot_defaults", null, permissiveSpot);
            return Optional.of(permissiveSpot);
        }
        return Optional.empty();
    }

    /**
     * Returns non-spot rules unchanged and returns null for null input. For spot it rebuilds the
     * rules with positive limits, a non-negative minimum notional, coin names and precisions that
     * are all filled in.
     */
    private ExchangeInstrumentRules sanitize(ExchangeInstrumentRules rules) {
        if (rules == null) {
            return null;
        }
        // A blank category counts as the configured one, so rules built without a category are
        // still sanitized as spot when the config says spot.
        String category = text(rules.getCategory(), config.getBybitCategory());
        if (!isSpotLikeCategory(category)) {
            return rules;
        }
        BigDecimal minOrderQty = positive(rules.getMinOrderQty(), new BigDecimal("0.000001"));
        BigDecimal qtyStep = positive(rules.getQtyStep(), minOrderQty);
        BigDecimal maxOrderQty = positive(rules.getMaxOrderQty(), new BigDecimal("999999999"));
        BigDecimal tickSize = positive(rules.getTickSize(), new BigDecimal("0.0001"));
        BigDecimal minNotionalValue = nonNegative(rules.getMinNotionalValue(), BigDecimal.ZERO);
        SymbolSpec symbolSpec = SymbolResolver.resolve(text(rules.getSymbol(), config.getSymbol()));
        String baseCoin = text(rules.getBaseCoin(), symbolSpec.getBaseAsset());
        String quoteCoin = text(rules.getQuoteCoin(), symbolSpec.getQuoteAsset());
        // Base precision is never smaller than the decimal places of qtyStep. For example, a
        // basePrecision of 4 with qtyStep 0.000001 (scale 6) becomes 6, and a missing value gives
        // max(8, 6) = 8.
        int basePrecision = rules.getBasePrecision() != null && rules.getBasePrecision() >= 0
                ? Math.max(rules.getBasePrecision(), qtyStep.scale())
                : Math.max(8, qtyStep.scale());
        int quotePrecision = rules.getQuotePrecision() != null && rules.getQuotePrecision() >= 0
                ? rules.getQuotePrecision()
                : defaultQuotePrecision(quoteCoin);
        // With no priceScale, the decimal places of tickSize are used, so 0.01 gives 2. Math.max
        // keeps a negative scale, such as 1E+1, at 0.
        int priceScale = rules.getPriceScale() != null && rules.getPriceScale() >= 0
                ? rules.getPriceScale()
                : Math.max(0, tickSize.scale());
        return ExchangeInstrumentRules.builder()
                .symbol(text(rules.getSymbol(), config.getSymbol()))
                .category(category)
                .contractType(rules.getContractType())
                .baseCoin(baseCoin)
                .quoteCoin(quoteCoin)
                .basePrecision(basePrecision)
                .quotePrecision(quotePrecision)
                .priceScale(priceScale)
                .minOrderQty(minOrderQty)
                .qtyStep(qtyStep)
                .maxOrderQty(maxOrderQty)
                .tickSize(tickSize)
                .minPrice(rules.getMinPrice())
                .maxPrice(rules.getMaxPrice())
                .minLeverage(rules.getMinLeverage())
                .maxLeverage(rules.getMaxLeverage())
                .leverageStep(rules.getLeverageStep())
                .minNotionalValue(minNotionalValue)
                .lotSizeFilter(rules.getLotSizeFilter())
                .priceFilter(rules.getPriceFilter())
                .build();
    }

    private boolean isSpotLikeCategory(String category) {
        return category != null && "spot".equalsIgnoreCase(category);
    }

    private BigDecimal positive(BigDecimal value, BigDecimal fallback) {
        return value != null && value.compareTo(BigDecimal.ZERO) > 0 ? value : fallback;
    }

    private BigDecimal nonNegative(BigDecimal value, BigDecimal fallback) {
        return value != null && value.compareTo(BigDecimal.ZERO) >= 0 ? value : fallback;
    }

    /**
     * The fallback field is read only when the primary is absent or blank. An explicit zero still
     * counts as present.
     */
    private BigDecimal firstDecimal(JsonNode primaryNode, String primaryField, JsonNode fallbackNode, String fallbackField) {
        BigDecimal primary = decimal(primaryNode, primaryField);
        return primary != null ? primary : decimal(fallbackNode, fallbackField);
    }

    private Integer firstInteger(JsonNode primaryNode, String primaryField, JsonNode fallbackNode, String fallbackField) {
        Integer primary = integer(primaryNode, primaryField);
        return primary != null ? primary : integer(fallbackNode, fallbackField);
    }

    /**
     * Null or missing nodes and blank or absent fields give null. Non-numeric text throws
     * NumberFormatException.
     */
    private BigDecimal decimal(JsonNode node, String field) {
        if (node == null || node.isMissingNode()) {
            return null;
        }
        String value = node.path(field).asText(null);
        if (value != null && !value.isBlank()) {
            return new BigDecimal(value);
        } else {
            return null;
        }
    }

    private Integer integer(JsonNode node, String field) {
        if (node == null || node.isMissingNode()) {
            return null;
        }
        String value = node.path(field).asText(null);
        if (value != null && !value.isBlank()) {
            BigDecimal numeric = new BigDecimal(value);
            // A whole-number string such as "8" is returned directly. Values with trailing zeros,
            // such as "8.0", are stripped to 8 below.
            if (numeric.scale() <= 0) {
                return numeric.intValueExact();
            }
            BigDecimal normalized = numeric.stripTrailingZeros();
            // Fractional values below one (e.g. "0.01") are read as a number of decimal places
            if (normalized.scale() > 0 && normalized.compareTo(BigDecimal.ONE) < 0) {
                return normalized.scale();
            }
            // A fractional value of one or more that is not whole, such as "1.5", makes
            // intValueExact throw ArithmeticException.
            return normalized.intValueExact();
        } else {
            return null;
        }
    }

    /**
     * Copies each field of a JSON object as text, keeping the field order. A non-object gives an
     * empty immutable map.
     */
    private Map<String, String> textMap(JsonNode node) {
        if (node == null || node.isMissingNode() || !node.isObject()) {
            return Map.of();
        }
        Map<String, String> values = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            values.put(field.getKey(), field.getValue().asText(""));
        }
        return values;
    }

    private String text(JsonNode node, String field) {
        return text(node, field, null);
    }

    private String text(JsonNode node, String field, String fallback) {
        // A missing field yields the null default from asText, so both absent and blank values
        // fall through to fallback.
        String value = node.path(field).asText(null);
        return value != null && !value.isBlank() ? value : fallback;
    }

    private String text(String value, String fallback) {
        return value != null && !value.isBlank() ? value : fallback;
    }

    /**
     * USDT, USDC and USD quotes default to 2 decimal places, and any other or null quote coin
     * defaults to 8.
     */
    private int defaultQuotePrecision(String quoteCoin) {
        if (quoteCoin != null && ("USDT".equalsIgnoreCase(quoteCoin) || "USDC".equalsIgnoreCase(quoteCoin) || "USD".equalsIgnoreCase(quoteCoin))) {
            return 2;
        }
        return 8;
    }
}
