/*
 * Contract for turning a position-management request into a PositionAction.
 */
package com.quameno.smarttrade.brain.ai;

import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionManagementRequest;

public interface PositionAIDecisionEngine {

    PositionAction review(PositionManagementRequest request);
}
