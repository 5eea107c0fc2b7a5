/*
 * Immutable record of one finished descriptor evaluation: the decision, an optional trade signal,
 * the explanation text and the directory its artifacts were written to.
 */
package com.quameno.smarttrade.core.strategy;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

public record DescriptorRuntimeEvaluation(
        String evaluationId,
        String strategyId,
        String adapterType,
        StrategyDecision decision,
        Optional<TradeSignal> tradeSignal,
        String explanation,
        Path outputDirectory,
        Instant generatedAt
) {
    public DescriptorRuntimeEvaluation {
        // A null signal is turned into an empty Optional, so signalProduced never throws.
        tradeSignal = tradeSignal == null ? Optional.empty() : tradeSignal;
    }

    public boolean signalProduced() {
        return tradeSignal.isPresent();
    }
}
