package com.quameno.smarttrade.brain.signal;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.Signal;

/**
 * 시장 context를 함께 참고할 수 있는 context-aware signal engine 계약.
 */
public interface MarketAwareSignalEngine extends SignalEngine {

    /**
     * 지표 결과와 현재 시장 해석을 함께 받아 방향성 signal을 생성한다.
     */
    Signal generate(IndicatorResult indicators, MarketContext marketContext);
}
