/*
 * A publisher that also accepts consumers to receive what it publishes.
 */
package com.quameno.smarttrade.core.signal;

public interface SignalBus extends SignalPublisher {

    SignalBus register(SignalConsumer consumer);
}
