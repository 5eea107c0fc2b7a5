/*
 * Write-and-load contract for summary artifacts: append adds one artifact, and loadAll returns all
 * stored ones.
 */
package com.quameno.smarttrade.data.paper;

import java.util.List;

/**
 * Append/read abstraction for paper evidence summary artifacts.
 */
public interface EvidenceSummaryStore {

    void append(EvidenceSummaryArtifact artifact);

    List<EvidenceSummaryArtifact> loadAll();
}
