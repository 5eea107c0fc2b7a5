/*
 * Adapter that only confirms a descriptor names VWAP_DISTANCE_GUARD as its runtime adapter, then
 * returns an observe-only decision. It never reads the runtime context. The descriptor's enabled,
 * liveEnabled and humanReviewRequired values are copied into metadata unchecked.
 */
package com.quameno.smarttrade.core.strategy.adapter;

import com.quameno.smarttrade.core.strategy.StrategyDecision;
import com.quameno.smarttrade.core.strategy.StrategyRuntimeAdapter;
import com.quameno.smarttrade.core.strategy.StrategyRuntimeContext;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Safety adapter that recognizes descriptors explicitly mapped to {@code VWAP_DISTANCE_GUARD}
 * and answers with an observe-only decision. It does not open, close, size, or send any trade.
 */
public class VwapDistanceGuardRuntimeAdapter implements StrategyRuntimeAdapter {

    public static final String ADAPTER_TYPE = "VWAP_DISTANCE_GUARD";

    @Override
    public String adapterType() {
        return ADAPTER_TYPE;
    }

    @Override
    public StrategyDecision evaluate(StrategyDescriptor descriptor, StrategyRuntimeContext context) {
        if (descriptor == null) {
            return StrategyDecision.error(null, ADAPTER_TYPE, "Strategy descriptor is missing");
        }
        Object configuredAdapter = descriptor.runtime().get("adapter");
        // This is an exact, case-sensitive match on the raw runtime.adapter value. Non-string,
        // missing or differently cased values produce an error decision.
        if (!(configuredAdapter instanceof String adapter) || !ADAPTER_TYPE.equals(adapter)) {
            return StrategyDecision.error(descriptor.id(), ADAPTER_TYPE,
                    "Strategy descriptor is not configured for adapter " + ADAPTER_TYPE);
        }
        Map<String, Object> metadata = new LinkedHashMap<>();
        // Missing runtime keys are stored as null values, because LinkedHashMap accepts them.
        metadata.put("runtimeEnabled", descriptor.runtime().get("enabled"));
        metadata.put("liveEnabled", descriptor.runtime().get("liveEnabled"));
        metadata.put("humanReviewRequired", descriptor.runtime().get("humanReviewRequired"));
        return StrategyDecision.observeOnly(
                descriptor.id(),
                ADAPTER_TYPE,
                "Estratégia reconhecida pelo adapter VWAP_DISTANCE_GUARD; runtime permanece em modo observação e não abre trades.",
                metadata
        );
    }
}
