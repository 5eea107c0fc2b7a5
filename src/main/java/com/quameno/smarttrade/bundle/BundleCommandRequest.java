/*
 * Parsed request; command is null when only help or version was asked.
 */
package com.quameno.smarttrade.bundle;

import java.net.URI;

public record BundleCommandRequest(String command, URI baseUrl, boolean help, boolean version) {
}
