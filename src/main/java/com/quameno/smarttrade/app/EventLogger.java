/*
 * Keeps a bounded, in-memory log of timestamped events in arrival order. Each method is
 * synchronized on the instance, so logging and reading can happen from different threads. Readers
 * get new lists, so later logging does not change lists already returned.
 */
package com.quameno.smarttrade.app;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class EventLogger {

    private final int capacity;
    private final Deque<EventLogEntry> events = new ArrayDeque<>();

    public EventLogger(int capacity) {
        // Requests below 10 are raised to 10.
        this.capacity = Math.max(10, capacity);
    }

    public synchronized void log(EventType type, String message) {
        // Drop the oldest entry once the buffer is full
        if (events.size() >= capacity) {
            events.removeFirst();
        }
        events.addLast(EventLogEntry.builder()
                .timestamp(Instant.now())
                .type(type)
                .message(message)
                .build());
    }

    /**
     * A negative limit counts as zero and returns an empty list. With 5 entries, recent(3) gives
     * the newest 3, oldest first.
     */
    public synchronized List<EventLogEntry> recent(int limit) {
        int effectiveLimit = Math.max(0, limit);
        List<EventLogEntry> snapshot = new ArrayList<>(events);
        int fromIndex = Math.max(0, snapshot.size() - effectiveLimit);
        return new ArrayList<>(snapshot.subList(fromIndex, snapshot.size()));
    }

    /**
     * Filters before applying the limit, so it returns the newest matching entries. Passing no
     * types gives an empty list; repeating a type makes Set.of throw.
     */
    public synchronized List<EventLogEntry> recentByTypes(int limit, EventType... eventTypes) {
        Set<EventType> allowed = Set.of(eventTypes);
        List<EventLogEntry> filtered = events.stream()
                .filter(entry -> allowed.contains(entry.getType()))
                .collect(Collectors.toCollection(ArrayList::new));
        int effectiveLimit = Math.max(0, limit);
        int fromIndex = Math.max(0, filtered.size() - effectiveLimit);
        return new ArrayList<>(filtered.subList(fromIndex, filtered.size()));
    }
}
