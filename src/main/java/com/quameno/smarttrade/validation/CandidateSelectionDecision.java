package com.quameno.smarttrade.validation;

import java.util.List;

public record CandidateSelectionDecision(
        StrategyCandidate selectedCandidate,
        StrategyCandidate bestAvailableCandidate,
        CandidateQualityScore selectedScore,
        CandidateQualityScore bestAvailableScore,
        List<CandidateSelectionRecord> rankedCandidates,
        boolean promoted,
        String reason
) {
}
