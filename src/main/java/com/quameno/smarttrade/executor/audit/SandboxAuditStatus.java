/*
 * Audit status of an entry, separate from any trading execution status; SandboxAuditEntry.from
 * always assigns RECORDED.
 */
package com.quameno.smarttrade.executor.audit;

/**
 * Statut d'audit sandbox.
 *
 * Les statuts ne representent pas un execution status trading. Ils servent
 * uniquement a tracer qu'une decision a ete enregistree avec les preuves
 * securitaires minimales attendues.
 *
 * - no trading execution here
 * - no Bybit Adapter
 * - no Live execution
 */
public enum SandboxAuditStatus {
    RECORDED,
    REJECTED
}
