package com.quameno.smarttrade.brain.signal;

import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.Signal;

/**
 * 보조지표 결과를 매수/매도 시그널로 변환하는 시그널 엔진 인터페이스.
 */
public interface SignalEngine {

    /**
     * 보조지표 결과를 기반으로 매수/매도 시그널을 생성한다.
     *
     * @param indicators 시그널 판단에 필요한 지표 결과
     * @return 매수/매도 판단 시그널
     */
    Signal generate(IndicatorResult indicators);
}
