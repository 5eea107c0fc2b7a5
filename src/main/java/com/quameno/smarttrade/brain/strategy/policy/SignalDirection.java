/*
 * The two directions, BUY and SELL, that strategy policies judge.
 */
package com.quameno.smarttrade.brain.strategy.policy;

/**
 * 전략 정책이 판단 대상으로 삼는 시그널 방향.
 */
public enum SignalDirection {
    BUY,
    SELL
}
