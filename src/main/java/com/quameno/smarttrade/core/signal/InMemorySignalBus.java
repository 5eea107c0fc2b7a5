/*
 * Keeps every published signal in memory and hands it synchronously to each registered consumer,
 * in registration order, on the caller's thread.
 */
package com.quameno.smarttrade.core.signal;

import com.quameno.smarttrade.core.strategy.TradeSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class InMemorySignalBus implements SignalBus {

    private final List<SignalConsumer> consumers = new ArrayList<>();
    private final List<TradeSignal> publishedSignals = new ArrayList<>();

    /**
     * Consumers are appended, so registering the same one twice delivers each signal to it twice;
     * returns this so registrations can be chained.
     */
    @Override
    public SignalBus register(SignalConsumer consumer) {
        consumers.add(Objects.requireNonNull(consumer, "consumer must not be null"));
        return this;
    }

    @Override
    public void publish(TradeSignal signal) {
        TradeSignal checkedSignal = Objects.requireNonNull(signal, "signal must not be null");
        // The signal is stored before dispatch, so it stays in the history even if a consumer
        // throws and the remaining consumers are skipped.
        publishedSignals.add(checkedSignal);

        for (SignalConsumer consumer : consumers) {
            consumer.accept(checkedSignal);
        }
    }

    public List<TradeSignal> publishedSignals() {
        return List.copyOf(publishedSignals);
    }

    public int consumerCount() {
        return consumers.size();
    }
}
