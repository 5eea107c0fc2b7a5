/*
 * Status tag that decides which parent and lineage-depth rules apply to a research version.
 */
package com.quameno.smarttrade.research.version;

public enum ResearchVersionStatus {

    DRAFT,

    DERIVED,

    ROOT
}
