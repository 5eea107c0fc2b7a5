/*
 * Called once per batch item that passes the lookup and package checks; a null return becomes a
 * BLOCKED item, and an exception a FAILED one.
 */
package com.quameno.smarttrade.research.batchpaper;

import com.quameno.smarttrade.lab.paper.PaperAutomationRequest;
import com.quameno.smarttrade.research.version.ResearchVersionArtifact;

/**
 * BatchPaperAutomationRequestFactory convierte una Research Version en una solicitud PAPER.
 * La factoría debe usar PaperSignalMode.PAPER y no autorizar broker execution.
 */
@FunctionalInterface
public interface BatchPaperAutomationRequestFactory {
    PaperAutomationRequest create(ResearchVersionArtifact version);
}
