package com.quameno.smarttrade.platform.access.dto;

public enum DatasetTracePolicyV1 {
    REQUIRED,
    OPTIONAL,
    UNKNOWN_COMPATIBLE,
    NOT_APPLICABLE
}
