package com.quameno.smarttrade.platform.access.dto;

public enum DatasetInventoryStatusV1 {
    READY,
    EMPTY,
    WARNING,
    DEGRADED,
    UNKNOWN
}
