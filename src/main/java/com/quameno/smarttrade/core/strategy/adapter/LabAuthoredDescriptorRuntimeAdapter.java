/*
 * Runtime adapter that turns a Lab-authored descriptor into a paper-only decision. evaluate reads
 * parameters through DescriptorParameterReader and runs a fixed chain of checks. Missing inputs, a
 * different adapter type or a live-enabled descriptor produce errors, while missing paper
 * approval, no indicators or unknown indicator ids produce NO_TRADE. Only when all checks pass
 * does the descriptor's side choose between opening long, opening short or no trade. Every
 * non-error result goes through decision(), which attaches the same metadata shape.
 */
package com.quameno.smarttrade.core.strategy.adapter;

import com.quameno.smarttrade.core.strategy.DescriptorParameterReader;
import com.quameno.smarttrade.core.strategy.IndicatorRegistry;
import com.quameno.smarttrade.core.strategy.StrategyDecision;
import com.quameno.smarttrade.core.strategy.StrategyDecisionType;
import com.quameno.smarttrade.core.strategy.StrategyRuntimeAdapter;
import com.quameno.smarttrade.core.strategy.StrategyRuntimeContext;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Conservative descriptor-driven adapter for Lab-authored Paper decisions. */
public final class LabAuthoredDescriptorRuntimeAdapter implements StrategyRuntimeAdapter {

    public static final String ADAPTER_TYPE = "LAB_AUTHORED_DESCRIPTOR";
    private final DescriptorParameterReader parameterReader;
    private final IndicatorRegistry indicatorRegistry;

    public LabAuthoredDescriptorRuntimeAdapter() {
        this(new DescriptorParameterReader(), new IndicatorRegistry());
    }

    public LabAuthoredDescriptorRuntimeAdapter(
            DescriptorParameterReader parameterReader,
            IndicatorRegistry indicatorRegistry
    ) {
        this.parameterReader = Objects.requireNonNull(parameterReader, "parameterReader must not be null");
        this.indicatorRegistry = Objects.requireNonNull(indicatorRegistry, "indicatorRegistry must not be null");
    }

    @Override
    public String adapterType() {
        return ADAPTER_TYPE;
    }

    @Override
    public StrategyDecision evaluate(StrategyDescriptor descriptor, StrategyRuntimeContext context) {
        if (descriptor == null) {
            return StrategyDecision.error(null, ADAPTER_TYPE, "Strategy descriptor is missing");
        }
        if (context == null) {
            return StrategyDecision.error(descriptor.id(), ADAPTER_TYPE, "Runtime context is missing");
        }

        // The adapter type is taken from the parsed parameters, not from the raw runtime map.
        DescriptorParameterReader.DescriptorRuntimeParameters parameters = parameterReader.read(descriptor);
        if (!ADAPTER_TYPE.equals(parameters.adapterType())) {
            return StrategyDecision.error(descriptor.id(), ADAPTER_TYPE,
                    "Strategy descriptor is not configured for adapter " + ADAPTER_TYPE);
        }
        // This runs before the paper-approval check, so a live-enabled descriptor is always an
        // error, even when it is not paper approved.
        if (parameters.liveEnabled()) {
            return StrategyDecision.error(descriptor.id(), ADAPTER_TYPE,
                    "Live-enabled descriptors are rejected by Paper runtime intelligence");
        }
        if (!parameters.paperApproved()) {
            return decision(StrategyDecisionType.NO_TRADE, descriptor, parameters, context,
                    "Descriptor is not approved for Paper promotion");
        }
        if (parameters.indicators().isEmpty()) {
            return decision(StrategyDecisionType.NO_TRADE, descriptor, parameters, context,
                    "Descriptor has no indicators to evaluate");
        }

        // Every indicator id is looked up and all misses are collected, so the reason names each
        // unknown id, for example "Unknown indicators: a,b".
        List<String> unknownIndicators = parameters.indicators().stream()
                .map(DescriptorParameterReader.IndicatorParameter::indicatorId)
                .filter(indicatorId -> indicatorRegistry.find(indicatorId).isEmpty())
                .toList();
        if (!unknownIndicators.isEmpty()) {
            return decision(StrategyDecisionType.NO_TRADE, descriptor, parameters, context,
                    "Unknown indicators: " + String.join(",", unknownIndicators));
        }

        // The decision type depends only on the descriptor's side. The context feeds metadata
        // alone, so market data never changes which type is returned.
        StrategyDecisionType type = decisionType(parameters.side());
        if (type == StrategyDecisionType.NO_TRADE) {
            return decision(type, descriptor, parameters, context,
                    "Descriptor side does not request BUY or SELL Paper decision");
        }
        return decision(type, descriptor, parameters, context,
                "Lab descriptor approved for Paper generated " + type.name() + " from "
                        + parameters.side() + " side");
    }

    private StrategyDecision decision(
            StrategyDecisionType type,
            StrategyDescriptor descriptor,
            DescriptorParameterReader.DescriptorRuntimeParameters parameters,
            StrategyRuntimeContext context,
            String reason
    ) {
        // Insertion-ordered map. It starts with fixed flags recording paper mode and that no order
        // was sent, followed by descriptor parameters and a few market fields.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("paperMode", true);
        metadata.put("live", false);
        metadata.put("orderSent", false);
        metadata.put("exchangeAdapterInvoked", false);
        metadata.put("adapterType", ADAPTER_TYPE);
        metadata.put("symbol", parameters.symbol());
        metadata.put("timeframe", parameters.timeframe());
        metadata.put("side", parameters.side());
        metadata.put("tradingMode", parameters.tradingMode());
        metadata.put("paperApproved", parameters.paperApproved());
        metadata.put("paperPromotionStatus", parameters.paperPromotionStatus());
        metadata.put("indicatorCount", parameters.indicators().size());
        metadata.put("indicatorIds", parameters.indicators().stream().map(DescriptorParameterReader.IndicatorParameter::indicatorId).toList());
        // Missing market keys fall back to "UNKNOWN", 0 and 0, so these three entries are always
        // present. An empty context gives candleCount 0 and latestClose 0.
        metadata.put("marketTrendDirection", context.market().getOrDefault("trendDirection", "UNKNOWN"));
        metadata.put("candleCount", context.market().getOrDefault("candleCount", 0));
        metadata.put("latestClose", context.market().getOrDefault("latestClose", 0));
        return new StrategyDecision(type, descriptor.id(), ADAPTER_TYPE, reason, metadata);
    }

    private StrategyDecisionType decisionType(String side) {
        // Matching is case-insensitive, so "buy" or "Long" opens long and "sell" or "SHORT" opens
        // short. Null becomes an empty string and, like "FLAT" or an untrimmed " BUY", gives
        // NO_TRADE.
        return switch (side == null ? "" : side.toUpperCase(Locale.ROOT)) {
            case "BUY", "LONG" -> StrategyDecisionType.OPEN_LONG;
            case "SELL", "SHORT" -> StrategyDecisionType.OPEN_SHORT;
            default -> StrategyDecisionType.NO_TRADE;
        };
    }
}
