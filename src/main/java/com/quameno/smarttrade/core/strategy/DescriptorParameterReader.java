/*
 * Flattens a loaded strategy descriptor's loosely typed section maps into one typed, immutable
 * parameter record. read pulls strings and flags out of the market, runtime and promotion sections
 * through text and bool, so a missing key, a wrong type or a blank value becomes an empty string
 * or false rather than an error. Indicator entries are copied out of the entry section's list with
 * only their string keys kept. The class holds no fields, so one instance can serve any number of
 * descriptors.
 */
package com.quameno.smarttrade.core.strategy;

import com.quameno.smarttrade.data.strategy.StrategyDescriptor;
import com.quameno.smarttrade.data.strategy.StrategyStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class DescriptorParameterReader {
    public DescriptorRuntimeParameters read(StrategyDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor must not be null");
        Map<String, Object> market = descriptor.market();
        Map<String, Object> runtime = descriptor.runtime();
        Map<String, Object> promotion = descriptor.promotion();
        Map<String, Object> entry = descriptor.entry();

        // The entry section's "indicators" value need not be a list; anything else, including
        // absence, yields an empty indicator list.
        List<IndicatorParameter> indicators = indicators(entry.get("indicators"));

        return new DescriptorRuntimeParameters(
                descriptor.id(),
                descriptor.status(),
                text(market.get("symbol")),
                text(market.get("timeframe")),
                text(market.get("side")),
                text(market.get("tradingMode")),
                text(runtime.get("adapter")),
                bool(runtime.get("enabled")),
                bool(runtime.get("liveEnabled")),
                bool(runtime.get("humanReviewRequired")),
                paperApproved(descriptor),
                text(promotion.get("paperPromotionStatus")),
                indicators
        );
    }

    /**
     * Paper approval needs status APPROVED plus at least one of three markers:
     * promotion.approvedForPaper true, metadata.paperApproved true, or a trimmed
     * promotion.paperPromotionStatus equal to APPROVED_FOR_PAPER. Example: an APPROVED descriptor
     * whose only marker is paperPromotionStatus " APPROVED_FOR_PAPER " gives true, while any other
     * status gives false whatever the flags say.
     */
    private boolean paperApproved(StrategyDescriptor descriptor) {
        Map<String, Object> promotion = descriptor.promotion();
        Map<String, Object> metadata = descriptor.metadata();
        return descriptor.status() == StrategyStatus.APPROVED
                && (bool(promotion.get("approvedForPaper"))
                || bool(metadata.get("paperApproved"))
                || "APPROVED_FOR_PAPER".equals(text(promotion.get("paperPromotionStatus"))));
    }

    private List<IndicatorParameter> indicators(Object value) {
        if (!(value instanceof List<?> values)) {
            return List.of();
        }
        List<IndicatorParameter> indicators = new ArrayList<>();
        for (Object item : values) {
            // Elements that are not maps are skipped, so the result can be shorter than the source
            // list.
            if (item instanceof Map<?, ?> raw) {
                // Keys that are not strings are dropped, and the LinkedHashMap keeps the remaining
                // keys in source order.
                Map<String, Object> map = new LinkedHashMap<>();
                raw.forEach((key, itemValue) -> {
                    if (key instanceof String textKey) {
                        map.put(textKey, itemValue);
                    }
                });
                Object paramsObject = map.get("params");
                // A params value that is absent or not a map becomes an empty map.
                Map<String, Object> params = paramsObject instanceof Map<?, ?> rawParams
                        ? stringMap(rawParams)
                        : Map.of();
                indicators.add(new IndicatorParameter(
                        text(map.get("indicatorId")),
                        text(map.get("runtimeAdapter")),
                        params
                ));
            }
        }
        return List.copyOf(indicators);
    }

    /**
     * Filters a raw map down to its string keys; Map.copyOf then refuses null values, so a params
     * entry holding null throws NullPointerException.
     */
    private Map<String, Object> stringMap(Map<?, ?> raw) {
        Map<String, Object> values = new LinkedHashMap<>();
        raw.forEach((key, value) -> {
            if (key instanceof String textKey) {
                values.put(textKey, value);
            }
        });
        return Map.copyOf(values);
    }

    private String text(Object value) {
        // Returns the trimmed string, or "" for null, non-string or blank input; for example "
        // BTCUSDT " becomes "BTCUSDT" and the number 42 becomes "".
        return value instanceof String text && !text.isBlank() ? text.trim() : "";
    }

    private boolean bool(Object value) {
        // Only an actual Boolean true counts; the string "true" or a null gives false.
        return value instanceof Boolean bool && bool;
    }

    public record DescriptorRuntimeParameters(
            String strategyId,
            StrategyStatus status,
            String symbol,
            String timeframe,
            String side,
            String tradingMode,
            String adapterType,
            boolean runtimeEnabled,
            boolean liveEnabled,
            boolean humanReviewRequired,
            boolean paperApproved,
            String paperPromotionStatus,
            List<IndicatorParameter> indicators
    ) {
        /**
         * A null indicator list becomes empty, and the copy makes the stored list unmodifiable.
         */
        public DescriptorRuntimeParameters {
            indicators = indicators == null ? List.of() : List.copyOf(indicators);
        }
    }

    public record IndicatorParameter(
            String indicatorId,
            String runtimeAdapter,
            Map<String, Object> params
    ) {
        public IndicatorParameter {
            // A null params map becomes empty; Map.copyOf also rejects null keys and values.
            params = params == null ? Map.of() : Map.copyOf(params);
        }
    }
}
