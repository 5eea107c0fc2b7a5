/*
 * Roles a dataset can play; bootstrap declarations use CANONICAL.
 */
package com.quameno.smarttrade.data.manifest;

public enum DatasetRole {
    CANONICAL,
    DERIVED,
    FIXTURE,
    ARCHIVE,
    TEMPORARY
}
