/*
 * Lets callers read exchange health and manually clear the circuit breaker.
 */
package com.quameno.smarttrade.executor.client;

public interface ExchangeHealthProvider {
	ExchangeHealthSnapshot exchangeHealth();
	void resetExchangeCircuitBreaker();
}
