/*
 * Knowledge distribution states the commercial dashboard reads; only DISTRIBUTED counts as positive.
 */
package com.quameno.smarttrade.commercial.distribution;

public enum KnowledgeDistributionStatus {
  DISTRIBUTED,
  INCONCLUSIVE
}
