/*
 * SUCCESS when at least one artifact was summarised, EMPTY when the totals were both zero.
 */
package com.quameno.smarttrade.data.paper;

public enum PaperEvidenceSummaryGenerationStatus {
    SUCCESS,
    EMPTY
}
