/*
 * Turns an adapter's decision into a paper trade signal when the descriptor is APPROVED and the
 * decision belongs to it. Unapproved descriptors, ERROR decisions, mismatched strategy ids and a
 * missing symbol all give an empty result rather than an exception.
 */
package com.quameno.smarttrade.core.strategy;

import com.quameno.smarttrade.data.strategy.StrategyDescriptor;
import com.quameno.smarttrade.data.strategy.StrategyStatus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class StrategyDecisionSignalMapper {
    public Optional<TradeSignal> map(
            StrategyDescriptor descriptor,
            StrategyRuntimeContext context,
            StrategyDecision decision
    ) {
        Objects.requireNonNull(descriptor, "descriptor must not be null");
        Objects.requireNonNull(context, "context must not be null");
        Objects.requireNonNull(decision, "decision must not be null");

        // ERROR is filtered out here, so the ERROR branch in actionFor cannot be reached through
        // map.
        if (descriptor.status() != StrategyStatus.APPROVED
                || decision.type() == StrategyDecisionType.ERROR
                || mismatchedStrategyId(descriptor, decision)) {
            return Optional.empty();
        }

        String symbol = text(descriptor.market().get("symbol"));
        // null means the symbol was absent, not a string or blank; timeframe is not checked and
        // may be null in the signal.
        if (symbol == null) {
            return Optional.empty();
        }

        // The decision's metadata is copied first, so these three keys overwrite any adapter
        // entries with the same names.
        Map<String, Object> metadata = new LinkedHashMap<>(decision.metadata());
        metadata.put("adapterType", decision.adapterType());
        metadata.put("decisionType", decision.type().name());
        metadata.put("descriptorVersion", descriptor.version());
        return Optional.of(new TradeSignal(
                descriptor.id(),
                symbol,
                text(descriptor.market().get("timeframe")),
                actionFor(decision.type()),
                decision.reason(),
                decision.type().name(),
                context.evaluatedAt(),
                metadata
        ));
    }

    private TradeSignalAction actionFor(StrategyDecisionType type) {
        return switch (type) {
            case OPEN_LONG -> TradeSignalAction.BUY;
            case OPEN_SHORT -> TradeSignalAction.SELL;
            case CLOSE_POSITION -> TradeSignalAction.CLOSE_POSITION;
            // OBSERVE_ONLY and NO_TRADE still produce a signal, with action HOLD.
            case OBSERVE_ONLY, NO_TRADE -> TradeSignalAction.HOLD;
            case ERROR -> throw new IllegalArgumentException("ERROR decisions do not produce trade signals");
        };
    }

    private String text(Object value) {
        return value instanceof String text && !text.isBlank()
                ? text.trim()
                : null;
    }

    private boolean mismatchedStrategyId(StrategyDescriptor descriptor, StrategyDecision decision) {
        // A decision without a strategyId is accepted, and ids otherwise must match exactly, case
        // included.
        return decision.strategyId() != null && !descriptor.id().equals(decision.strategyId());
    }
}
