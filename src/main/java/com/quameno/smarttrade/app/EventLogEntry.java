/*
 * Holds one immutable, builder-made console event: when it happened, its type and its message.
 */
package com.quameno.smarttrade.app;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class EventLogEntry {
    Instant timestamp;
    EventType type;
    String message;
}
