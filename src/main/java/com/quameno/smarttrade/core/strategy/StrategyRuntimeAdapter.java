/*
 * Contract for runtime adapters: adapterType is the key the registry matches against the
 * descriptor's runtime.adapter, and evaluate produces a decision from a descriptor and a context.
 */
package com.quameno.smarttrade.core.strategy;

import com.quameno.smarttrade.data.strategy.StrategyDescriptor;

public interface StrategyRuntimeAdapter {
    String adapterType();

    StrategyDecision evaluate(StrategyDescriptor descriptor, StrategyRuntimeContext context);
}
