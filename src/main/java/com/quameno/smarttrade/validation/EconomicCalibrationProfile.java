/*
 * Lists economic calibration profiles as plain constants with no fields or behavior.
 */
package com.quameno.smarttrade.validation;

public enum EconomicCalibrationProfile {
    BUY_5M,
    SELL_5M,
    BUY_1M,
    SELL_1M,
    HYBRID,
    STRUCTURAL_SCALP,
    OTHER
}
