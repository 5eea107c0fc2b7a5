/*
 * Holds the rendered dashboard text, with null replaced by an empty string.
 */
package com.quameno.smarttrade.operational.dashboard;

public record OperationalDashboardView(String content) {
    public OperationalDashboardView {
        content = content == null ? "" : content;
    }
}
