/*
 * One rejected signal: the stage that rejected it, its side and strength, and a text reason.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;

public record RejectionEvent(
        RejectionStage stage,
        SignalType side,
        SignalStrength strength,
        String reason
) {
}
