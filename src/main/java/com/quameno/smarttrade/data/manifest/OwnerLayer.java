package com.quameno.smarttrade.data.manifest;

public enum OwnerLayer {
    PAPER,
    REPORTS,
    LAB,
    CLOUD,
    TEST
}
