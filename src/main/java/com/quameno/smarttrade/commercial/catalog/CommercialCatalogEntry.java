/*
 * One product offered in the Commercial Catalog. productId is trimmed and must not be blank, a
 * null or blank productName becomes empty text, and available tells whether the product can be
 * offered at all.
 */
package com.quameno.smarttrade.commercial.catalog;

public record CommercialCatalogEntry(
    String productId,
    String productName,
    boolean available) {

  public CommercialCatalogEntry {
    if (productId == null || productId.isBlank()) {
      throw new IllegalArgumentException("productId must not be blank");
    }
    productId = productId.trim();
    productName = productName == null || productName.isBlank() ? "" : productName.trim();
  }
}
