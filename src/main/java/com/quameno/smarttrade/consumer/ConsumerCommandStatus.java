/*
 * Outcome of a consumer command: success, nothing to report, or failure.
 */
package com.quameno.smarttrade.consumer;

public enum ConsumerCommandStatus {
    SUCCESS,
    EMPTY,
    FAILED
}
