package com.quameno.smarttrade.platform.access.dto;

public enum DatasetRoleV1 {
    CANONICAL,
    DERIVED,
    FIXTURE,
    ARCHIVE,
    TEMPORARY
}
