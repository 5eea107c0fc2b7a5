/*
 * Sleeps for the given milliseconds. On interruption it restores the thread's interrupt flag
 * before rethrowing unchecked, so code further up the stack can still detect the interrupt.
 */
package com.quameno.smarttrade.util;

public final class SleepUtil {
    private SleepUtil() {
    }

    public static void sleep(long delayMillis) {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Trading agent interrupted during sleep", interruptedException);
        }
    }
}
