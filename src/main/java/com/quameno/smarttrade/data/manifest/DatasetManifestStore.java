/*
 * Write side for manifests: takes one manifest per call.
 */
package com.quameno.smarttrade.data.manifest;

public interface DatasetManifestStore {

    void append(DatasetManifestArtifact artifact);
}
