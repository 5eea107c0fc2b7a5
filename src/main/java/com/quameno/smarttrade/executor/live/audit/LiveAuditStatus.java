/*
 * Single status stamped on every entry built through LiveAuditEntry.from.
 */
package com.quameno.smarttrade.executor.live.audit;

public enum LiveAuditStatus {
    RECORDED
}
