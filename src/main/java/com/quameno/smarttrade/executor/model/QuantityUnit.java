/*
 * Marks whether a quantity is measured in base or quote units.
 */
package com.quameno.smarttrade.executor.model;

public enum QuantityUnit {
    BASE,
    QUOTE
}
