/*
 * Result of one named doctor check, with a pass flag and message.
 */
package com.quameno.smarttrade.bundle;

public record BundleCheck(String name, boolean passed, String message) {
}
