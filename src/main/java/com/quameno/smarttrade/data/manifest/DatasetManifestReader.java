/*
 * Read side for manifests: all records, a filtered list, or one dataset's current manifest.
 */
package com.quameno.smarttrade.data.manifest;

import java.util.List;
import java.util.Optional;

public interface DatasetManifestReader {

    List<DatasetManifestArtifact> readAll();

    List<DatasetManifestArtifact> query(DatasetManifestQuery query);

    Optional<DatasetManifestArtifact> current(String datasetId);
}
