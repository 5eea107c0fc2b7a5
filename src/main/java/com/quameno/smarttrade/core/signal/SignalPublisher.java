/*
 * Entry point through which trade signals are handed out.
 */
package com.quameno.smarttrade.core.signal;

import com.quameno.smarttrade.core.strategy.TradeSignal;

public interface SignalPublisher {

    void publish(TradeSignal signal);
}
