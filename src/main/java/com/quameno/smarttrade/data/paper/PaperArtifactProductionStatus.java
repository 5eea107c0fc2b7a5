/*
 * Result states for a production run; only success exists.
 */
package com.quameno.smarttrade.data.paper;

public enum PaperArtifactProductionStatus {
    SUCCESS
}
