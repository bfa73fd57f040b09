package com.sap.smp.client.usage;

import java.util.Date;
import java.util.UUID;

/**
 * Measures the time from its creation until {@link #stop()}, in milliseconds.
 */
public class Timer {

    private final String id = UUID.randomUUID().toString();
    private final String key;
    private final Date start;
    private long duration;
    /** The Usage counter when the timer was made: a later destroy of the store changes it. */
    private final long usageCounterSnapshot = Usage.getInstance().getUsageCounter().get();

    public Timer(String key) {
        this(key, new Date());
    }

    /**
     * Lets a subclass pass an earlier start, such as a stored session's.
     */
    protected Timer(String key, Date start) {
        this.key = key;
        this.start = start;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Date getStart() {
        return start;
    }

    public long getDuration() {
        return duration;
    }

    long getUsageCounterSnapshot() {
        return usageCounterSnapshot;
    }

    public void stop() {
        // Measured from start, so calling stop again gives a longer value; before any stop it is
        // 0. Example: start at 1000 ms and stop at 4500 ms give 3500.
        duration = new Date().getTime() - start.getTime();
    }
}
