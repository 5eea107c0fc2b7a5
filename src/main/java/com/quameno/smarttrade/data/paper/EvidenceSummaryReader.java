/*
 * Read contract for summary artifacts: readAll returns every stored artifact, and query returns
 * those the filter accepts.
 */
package com.quameno.smarttrade.data.paper;

import java.util.List;

/**
 * Read side for durable paper evidence summary artifacts.
 */
public interface EvidenceSummaryReader {

    List<EvidenceSummaryArtifact> readAll();

    List<EvidenceSummaryArtifact> query(EvidenceSummaryQuery query);
}
