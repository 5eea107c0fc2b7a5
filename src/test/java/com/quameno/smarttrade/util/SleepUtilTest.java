/*
 * Test of SleepUtil.sleep: it waits the given time, and an interrupted sleep is rethrown unchecked
 * with the thread's interrupt flag restored.
 */
package com.quameno.smarttrade.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SleepUtilTest {

    @Test
    void sleepsAndRestoresTheInterruptFlag() {
        long start = System.nanoTime();
        SleepUtil.sleep(20);
        assertTrue(System.nanoTime() - start >= 20_000_000L);

        Thread.currentThread().interrupt();
        assertThrows(IllegalStateException.class, () -> SleepUtil.sleep(1_000));
        assertTrue(Thread.interrupted());
    }
}
