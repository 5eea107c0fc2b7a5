/*
 * Overall batch result, chosen by the engine from its status gate or from the mix of per-item
 * statuses.
 */
package com.quameno.smarttrade.research.batchpaper;

/**
 * BatchPaperAutomationStatus describe la finalización supervisada del lote PAPER.
 * No representa ejecución broker ni orquestación de fondos.
 */
public enum BatchPaperAutomationStatus {
    COMPLETED,
    PARTIALLY_COMPLETED,
    BLOCKED,
    FAILED,
    EMPTY
}
