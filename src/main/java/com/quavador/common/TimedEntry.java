/*
 * Holds an immutable pair of an event name and its timestamp for the timing log.
 */
package com.quavador.common;

/**
 * A named moment of the timing log of {@link TSStatistics}.
 */
public final class TimedEntry {
    private final String name;
    private final long timestamp;

    public TimedEntry(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
