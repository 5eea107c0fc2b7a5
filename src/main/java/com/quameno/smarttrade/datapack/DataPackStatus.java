/*
 * Outcome of a data pack check; only READY counts as success.
 */
package com.quameno.smarttrade.datapack;

public enum DataPackStatus {
    READY,
    INVALID,
    INCOMPATIBLE,
    UNKNOWN
}
