/*
 * Unchecked error for bad arguments; BundleMain turns its message into exit code 2.
 */
package com.quameno.smarttrade.bundle;

final class BundleUsageException extends RuntimeException {

    BundleUsageException(String message) {
        super(message);
    }
}
