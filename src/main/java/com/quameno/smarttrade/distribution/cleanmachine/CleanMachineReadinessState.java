/*
 * Overall outcome of the clean-machine check; ArchiveBuilder and ArchiveExtractor go on only when
 * it is READY.
 */
package com.quameno.smarttrade.distribution.cleanmachine;

public enum CleanMachineReadinessState {
    READY,
    NOT_READY
}
