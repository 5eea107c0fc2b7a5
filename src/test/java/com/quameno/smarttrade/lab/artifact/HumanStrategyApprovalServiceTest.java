/*
 * Test of the human approval call on a temporary data root: the promotion review comes from the
 * legacy report aggregator and the proposal is written by hand, both read back through Jackson;
 * an approval with the confirmation text writes the review and an approved paper-only descriptor
 * that loads against the shipped schema, while a wrong confirmation or a rejection without reason
 * is refused.
 */
package com.quameno.smarttrade.lab.artifact;

import com.quameno.smarttrade.data.strategy.StrategyStatus;
import com.quameno.smarttrade.lab.artifact.HumanStrategyApprovalService.HumanStrategyApprovalRequest;
import com.quameno.smarttrade.lab.artifact.HumanStrategyApprovalService.HumanStrategyApprovalResult;
import com.quameno.smarttrade.lab.artifact.legacy.LegacyReportEvidenceAggregator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The temporary root is a field so that the test body and the request helper share it, and every
 * request points at the validations, evidence and strategies directories that setup filled.
 */
class HumanStrategyApprovalServiceTest {

    @TempDir
    Path root;

    @Test
    void approvalWritesReviewAndPaperOnlyDescriptor() throws Exception {
        // The strategies directory must exist first because the aggregator receives it as its last
        // argument below.
        Path strategies = Files.createDirectories(root.resolve("strategies"));
        // The report carries approved false: the approval under test is the human decision, not a
        // flag inside the report.
        Path report = Files.writeString(root.resolve("replay-gate-latest.json"),
                "{\"trades\":42,\"profitFactor\":1.34,\"selectedScenario\":\"baseline\",\"approved\":false}");
        // Strategy alpha and run r1 are the same id pair the request helper repeats, so the review
        // finds the artifacts this call writes under the validations and evidence roots.
        new LegacyReportEvidenceAggregator().aggregate(new LegacyReportEvidenceAggregator.PromotionReviewAggregationRequest(
                "alpha", "r1", List.of(report), root.resolve("validations"), root.resolve("evidence"), root, strategies));
        Files.writeString(strategies.resolve("alpha.proposal.json"), "{\"baseStrategyId\":\"alpha\",\"rationale\":\"tighter stop\"}");
        // The candidate descriptor has runtime enabled false and proposalOnly true; the approved
        // copy checked below must drop proposalOnly and carry liveEnabled.
        Files.writeString(strategies.resolve("alpha.strategy.json"), """
                {"id":"alpha","name":"Alpha","version":"0.1.0","status":"candidate","market":{},"entry":{},"risk":{},
                 "exit":{},"cost":{},"promotion":{},"runtime":{"enabled":false,"proposalOnly":true},"metadata":{}}
                """);
        HumanStrategyApprovalService service = new HumanStrategyApprovalService();

        // The confirmation is the service's own constant, and the empty reason is accepted for an
        // approval.
        HumanStrategyApprovalResult approved = service.review(request(HumanReviewDecision.APPROVE_FOR_PAPER,
                HumanStrategyApprovalService.APPROVAL_CONFIRM_TEXT, ""));
        assertTrue(approved.descriptorCreated());
        assertEquals(StrategyStatus.APPROVED, approved.approvedDescriptor().status());
        // Comparing against the boxed false also fails when the key is absent, because the map
        // would return null.
        assertEquals(false, approved.approvedDescriptor().runtime().get("liveEnabled"));
        assertFalse(approved.approvedDescriptor().runtime().containsKey("proposalOnly"));
        // The review file lands under evidence/alpha/runs/r1, the run folder of the pair named in
        // the request.
        assertTrue(Files.isRegularFile(root.resolve("evidence/alpha/runs/r1/human-review.json")));

        // Any confirmation other than the constant, here "yes", makes an approval throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.review(request(HumanReviewDecision.APPROVE_FOR_PAPER, "yes", "")));
        // A whitespace-only reason counts as no reason, so a rejection with it throws.
        assertThrows(IllegalArgumentException.class, () -> service.review(request(HumanReviewDecision.REJECT, "", " ")));
    }

    private HumanStrategyApprovalRequest request(HumanReviewDecision decision, String confirmText, String reason) {
        // The five trailing nulls leave the optional request fields unset; the passing approval
        // shows the service accepts them as null.
        return new HumanStrategyApprovalRequest("alpha", "r1", decision, "reviewer", reason, confirmText,
                root.resolve("validations"), root.resolve("evidence"), root.resolve("strategies"),
                null, null, null, null, null);
    }
}
