package com.quameno.smarttrade.executor.boundary;

/**
 * Statut de preparation de la frontiere executor.
 *
 * Ces statuts restent volontairement sans execution reelle :
 * ils signalent seulement si une requete peut etre prete ou doit etre rejetee.
 *
 * - no trading execution
 * - no trading exchange
 */
public enum ExecutorBoundaryStatus {
    PREPARED,
    REJECTED
}
