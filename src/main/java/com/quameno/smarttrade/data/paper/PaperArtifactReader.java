/*
 * Contract for listing stored paper signal and runtime artifacts, either all of them or only those
 * a PaperArtifactQuery accepts.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.core.signal.PaperRuntimeArtifact;
import com.quameno.smarttrade.core.signal.PaperSignalArtifact;

import java.util.List;

public interface PaperArtifactReader {
    List<PaperSignalArtifact> listSignalArtifacts();

    List<PaperSignalArtifact> listSignalArtifacts(PaperArtifactQuery query);

    List<PaperRuntimeArtifact> listRuntimeArtifacts();

    List<PaperRuntimeArtifact> listRuntimeArtifacts(PaperArtifactQuery query);
}
