/*
 * Stage labels a lab artifact can carry, from draft through to promotion recommended.
 */
package com.quameno.smarttrade.lab.artifact;

public enum LabArtifactStatus {
    DRAFT,
    GENERATED,
    INSUFFICIENT_EVIDENCE,
    CANDIDATE,
    DO_NOT_PROMOTE,
    PROMOTION_RECOMMENDED
}
