/*
 * Three risk levels, which ExecutionModeProfile.forMode turns into exposure and loss limits.
 */
package com.quameno.smarttrade.config;

public enum ExecutionMode {
    SAFE,
    NORMAL,
    AGGRESSIVE
}
