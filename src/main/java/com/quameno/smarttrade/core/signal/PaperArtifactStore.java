/*
 * Persistence port for signal and runtime artifacts; the paper consumer and runtime call it only
 * when they were given a non-null store.
 */
package com.quameno.smarttrade.core.signal;

import java.util.List;

public interface PaperArtifactStore {

    void saveSignalArtifact(PaperSignalArtifact artifact);

    void saveRuntimeArtifact(PaperRuntimeArtifact artifact);

    List<PaperSignalArtifact> loadSignalArtifacts();

    List<PaperRuntimeArtifact> loadRuntimeArtifacts();
}
