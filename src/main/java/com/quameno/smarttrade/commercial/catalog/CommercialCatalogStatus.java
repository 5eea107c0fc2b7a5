/*
 * Catalog outcomes; the backend itself only emits READY or EMPTY.
 */
package com.quameno.smarttrade.commercial.catalog;

public enum CommercialCatalogStatus {
  READY,
  EMPTY,
  BLOCKED
}
