/*
 * Supplies one emergency stop evaluation on demand, usable as a lambda.
 */
package com.quameno.smarttrade.executor.live;

@FunctionalInterface
public interface EmergencyStop {

    EmergencyStopResult evaluate();

}
