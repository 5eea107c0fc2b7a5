/*
 * Carries an HTTP status code, the response body and the URI it belongs to.
 */
package com.quameno.smarttrade.external.cli;

import java.net.URI;

public record CliHttpResponse(int statusCode, String body, URI uri) {
}
