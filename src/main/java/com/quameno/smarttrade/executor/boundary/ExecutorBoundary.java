/*
 * Contract for executor boundaries: prepare turns an ExecutorRequest into an
 * ExecutorBoundaryResult with status PREPARED or REJECTED. BybitExecutorBoundary reports problems
 * as blockers rather than exceptions.
 */
package com.quameno.smarttrade.executor.boundary;

/**
 * Frontiere d'entree du Smart Trade Executor.
 *
 * Cette interface valide et prepare une future execution sans declencher
 * d'adapter, d'ordre trading ou de live trade.
 *
 * This boundary validates and prepares a future execution request.
 * It does not execute orders, invoke exchange adapters, modify strategies
 * or access Strategy Laboratory internals.
 *
 * - no trading execution here
 * - no Bybit Adapter
 * - no Live execution
 */
public interface ExecutorBoundary {

    ExecutorBoundaryResult prepare(ExecutorRequest request);

}
