/*
 * Exit codes: parse errors map to INVALID_USAGE, failed doctor checks to RESOURCE_UNAVAILABLE.
 */
package com.quameno.smarttrade.bundle;

public final class BundleExitCodes {

    public static final int SUCCESS = 0;
    public static final int GENERAL_FAILURE = 1;
    public static final int INVALID_USAGE = 2;
    public static final int RESOURCE_UNAVAILABLE = 3;

    private BundleExitCodes() {
    }
}
