/*
 * Single-method callback that receives each trade signal from a publisher.
 */
package com.quameno.smarttrade.core.signal;

import com.quameno.smarttrade.core.strategy.TradeSignal;

@FunctionalInterface
public interface SignalConsumer {

    void accept(TradeSignal signal);
}
