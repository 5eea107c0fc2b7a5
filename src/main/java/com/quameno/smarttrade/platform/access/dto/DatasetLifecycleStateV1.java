package com.quameno.smarttrade.platform.access.dto;

public enum DatasetLifecycleStateV1 {
    ACTIVE,
    SEALED,
    ARCHIVED
}
