/*
 * Possible AI judgements of trade timing, from early through exhausted, plus unclear.
 */
package com.quameno.smarttrade.brain.ai;

public enum AITimingAssessment {
    EARLY,
    VALID,
    LATE,
    EXHAUSTED,
    UNCLEAR
}
