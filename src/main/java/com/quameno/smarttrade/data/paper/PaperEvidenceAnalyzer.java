/*
 * Builds a PaperEvidenceAnalysis from the paper artifacts a query selects.
 */
package com.quameno.smarttrade.data.paper;

public interface PaperEvidenceAnalyzer {
    PaperEvidenceAnalysis analyze(PaperArtifactQuery query);
}
