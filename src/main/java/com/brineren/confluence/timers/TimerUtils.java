package com.brineren.confluence.timers;

import java.time.Duration;
import java.time.Instant;

/**
 * Measures how long jobs take.
 */
public class TimerUtils {

    private TimerUtils() {
    }

    /** The milliseconds from the start until now. */
    public static Long getDuration(Instant startedAt) {
        return Duration.between(startedAt, Instant.now()).toMillis();
    }
}
