/*
 * Single-method callback that answers a yes/no question given as text.
 */
package com.quameno.smarttrade.readiness;

@FunctionalInterface
public interface ConfirmationProvider {
    boolean confirm(String question);
}
