/*
 * Lifecycle states a manifest can record; bootstrap declarations start ACTIVE.
 */
package com.quameno.smarttrade.data.manifest;

public enum DatasetLifecycleState {
    ACTIVE,
    SEALED,
    ARCHIVED
}
