/*
 * Applies a human decision to a proposed strategy. review first checks the request, then requires
 * the proposal, promotion review and descriptor files to exist, reads them and checks that all
 * three name the requested strategy. It then writes a human-review artifact through
 * LabArtifactWriter. Only for approving decisions does it also write a copy of the descriptor
 * marked APPROVED, with paper trading on and runtime and live trading off. The review is written
 * before the descriptor because the descriptor records the review's path.
 */
package com.quameno.smarttrade.lab.artifact;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;
import com.quameno.smarttrade.data.strategy.StrategyDescriptorLoader;
import com.quameno.smarttrade.data.strategy.StrategyStatus;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class HumanStrategyApprovalService {
    /**
     * Exact text a caller must supply as confirmText for either approving decision. The comparison
     * uses equals, so it is case-sensitive.
     */
    public static final String APPROVAL_CONFIRM_TEXT = "APPROVE_CANDIDATE_FOR_PAPER";

    private final ObjectMapper objectMapper;

    public HumanStrategyApprovalService() {
        this(new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS));
    }

    /**
     * Works on a copy of the given mapper, so registering the time module and writing dates as ISO
     * text instead of numeric timestamps does not change the caller's instance.
     */
    public HumanStrategyApprovalService(ObjectMapper objectMapper) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper").copy()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    /**
     * Throws IllegalArgumentException for a bad request or mismatched ids, and IOException for
     * missing or unreadable files. Nothing is written until all of these checks pass.
     */
    public HumanStrategyApprovalResult review(HumanStrategyApprovalRequest request) throws IOException {
        Objects.requireNonNull(request, "request");
        validateRequest(request);

        Path proposalPath = request.proposalPath();
        Path promotionReviewPath = request.promotionReviewPath();
        Path descriptorPath = request.descriptorPath();
        requireRegularFile(proposalPath, "proposal");
        requireRegularFile(promotionReviewPath, "promotion review");
        requireRegularFile(descriptorPath, "strategy descriptor");

        // The proposal and the promotion review are bound directly by the mapper, while the
        // descriptor goes through a StrategyDescriptorLoader built with the request's schema path.
        StrategyProposalArtifact proposal = objectMapper.readValue(proposalPath.toFile(), StrategyProposalArtifact.class);
        PromotionReviewArtifact promotionReview = objectMapper.readValue(promotionReviewPath.toFile(), PromotionReviewArtifact.class);
        StrategyDescriptor descriptor = new StrategyDescriptorLoader(objectMapper, request.schemaPath())
                .load(descriptorPath);
        validateStrategyIds(request.strategyId(), proposal, promotionReview, descriptor);

        // Stays null for REJECT and REQUEST_MORE_VALIDATION, so the review records an empty
        // created-descriptor path and no descriptor file is written.
        Path createdDescriptorPath = request.decision().approvesDescriptor() ? request.approvedDescriptorPath() : null;
        HumanReviewArtifact humanReview = buildHumanReview(request, promotionReview, createdDescriptorPath);
        LabArtifactWriter writer = new LabArtifactWriter(
                request.validationRoot(),
                request.evidenceRoot(),
                request.strategiesDirectory(),
                objectMapper
        );
        // Always overwrites <evidenceRoot>/<strategyId>/human-review.json. The writer adds a
        // per-run copy only when runId is non-blank, which matches the blank check on the next
        // line.
        Path humanReviewPath = writer.writeHumanReview(humanReview);
        Path humanReviewRunPath = request.runId().isBlank() ? null : writer.humanReviewRunPath(request.strategyId(), request.runId());

        StrategyDescriptor approvedDescriptor = null;
        if (request.decision().approvesDescriptor()) {
            // Uses the freshly written review path so the approved descriptor points at it. If the
            // write below fails, the review file already exists.
            approvedDescriptor = buildApprovedDescriptor(descriptor, request, proposalPath, promotionReviewPath, humanReviewPath, promotionReview);
            writeAtomically(createdDescriptorPath, approvedDescriptor);
        }

        return new HumanStrategyApprovalResult(humanReview, approvedDescriptor, humanReviewPath, humanReviewRunPath, createdDescriptorPath);
    }

    /**
     * Runs before any file access. The request record turns null strings into "", so these checks
     * only need isBlank. For example, APPROVE_FOR_PAPER with confirmText "approve" fails, and so
     * does REJECT with reason "  ".
     */
    private void validateRequest(HumanStrategyApprovalRequest request) {
        if (request.strategyId().isBlank()) {
            throw new IllegalArgumentException("strategyId must not be blank");
        }
        if (request.decision().requiresConfirmation() && !APPROVAL_CONFIRM_TEXT.equals(request.confirmText())) {
            throw new IllegalArgumentException("Approval requires CONFIRM_TEXT=" + APPROVAL_CONFIRM_TEXT);
        }
        if (request.decision().requiresReason() && request.reason().isBlank()) {
            throw new IllegalArgumentException("Reason is required for decision " + request.decision());
        }
    }

    /**
     * Files.isRegularFile is false both for directories and for missing paths, so either case is
     * reported as not found.
     */
    private void requireRegularFile(Path path, String label) throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IOException(label + " file not found: " + path);
        }
    }

    /**
     * The proposal is matched on its baseStrategyId and the other two on their own ids. The
     * comparison is exact, and the first mismatch aborts the review.
     */
    private void validateStrategyIds(
            String strategyId,
            StrategyProposalArtifact proposal,
            PromotionReviewArtifact promotionReview,
            StrategyDescriptor descriptor
    ) {
        if (!strategyId.equals(proposal.baseStrategyId())) {
            throw new IllegalArgumentException("Proposal baseStrategyId does not match strategyId: " + proposal.baseStrategyId());
        }
        if (!strategyId.equals(promotionReview.strategyId())) {
            throw new IllegalArgumentException("Promotion review strategyId does not match: " + promotionReview.strategyId());
        }
        if (!strategyId.equals(descriptor.id())) {
            throw new IllegalArgumentException("Descriptor strategyId does not match: " + descriptor.id());
        }
    }

    /**
     * Copies the promotion review's risks in as acknowledged risks, and stamps reviewedAt with the
     * current time.
     */
    private HumanReviewArtifact buildHumanReview(
            HumanStrategyApprovalRequest request,
            PromotionReviewArtifact promotionReview,
            Path createdDescriptorPath
    ) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("source", "human-strategy-approval-service");
        metadata.put("promotionEvidenceLevel", promotionReview.evidenceLevel());
        metadata.put("promotionRecommendedDecision", promotionReview.recommendedDecision());
        metadata.put("promotionRecommendedNextAction", promotionReview.recommendedNextAction());
        metadata.put("liveEnabled", false);
        metadata.put("runtimeEnabled", false);

        return new HumanReviewArtifact(
                request.strategyId(),
                request.runId(),
                Instant.now(),
                request.reviewer(),
                request.decision(),
                request.reason(),
                promotionReview.risks(),
                request.promotionReviewPath().toString(),
                request.proposalPath().toString(),
                request.descriptorPath().toString(),
                createdDescriptorPath == null ? "" : createdDescriptorPath.toString(),
                true,
                true,
                metadata
        );
    }

    /**
     * Starts from copies of the base descriptor's runtime, promotion and metadata maps, overwrites
     * the approval keys and keeps every other key. Id, name, version, market, entry, risk, exit
     * and cost pass through unchanged, while status becomes APPROVED.
     */
    private StrategyDescriptor buildApprovedDescriptor(
            StrategyDescriptor base,
            HumanStrategyApprovalRequest request,
            Path proposalPath,
            Path promotionReviewPath,
            Path humanReviewPath,
            PromotionReviewArtifact promotionReview
    ) {
        Map<String, Object> runtime = new LinkedHashMap<>(base.runtime());
        // Whatever the base says, the approved copy is paper-only: runtime and live trading stay
        // disabled, and approval and human review stay required.
        runtime.put("enabled", false);
        runtime.put("paperEnabled", true);
        runtime.put("liveEnabled", false);
        runtime.put("requiresApproval", true);
        runtime.put("humanReviewRequired", true);
        // Drops proposalOnly here, and from metadata below, so the approved copy no longer carries
        // that flag.
        runtime.remove("proposalOnly");
        // liveReviewOnly is set only for APPROVE_FOR_LIVE_REVIEW_ONLY and is removed otherwise, so
        // a leftover flag from the base descriptor cannot survive an APPROVE_FOR_PAPER decision.
        if (request.decision() == HumanReviewDecision.APPROVE_FOR_LIVE_REVIEW_ONLY) {
            runtime.put("liveReviewOnly", true);
        } else {
            runtime.remove("liveReviewOnly");
        }

        // Links the descriptor back to the promotion review, human review and proposal files it
        // was approved from.
        Map<String, Object> promotion = new LinkedHashMap<>(base.promotion());
        promotion.put("approvedEvidencePath", promotionReviewPath.toString());
        promotion.put("humanReviewPath", humanReviewPath.toString());
        promotion.put("proposalPath", proposalPath.toString());
        promotion.put("approvalAutomatic", false);
        promotion.put("approvedForPaper", true);
        promotion.put("approvedForLive", false);

        // Records who decided and what the promotion review recommended, and repeats the runtime
        // flags so they can also be read from metadata.
        Map<String, Object> metadata = new LinkedHashMap<>(base.metadata());
        metadata.put("source", "human-strategy-approval-service");
        metadata.put("humanReviewDecision", request.decision().name());
        metadata.put("humanReviewer", request.reviewer());
        metadata.put("promotionReviewStatus", promotionReview.reviewStatus());
        metadata.put("promotionEvidenceLevel", promotionReview.evidenceLevel());
        metadata.put("promotionRecommendedDecision", promotionReview.recommendedDecision());
        metadata.put("liveEnabled", false);
        metadata.put("runtimeEnabled", false);
        metadata.put("paperEnabled", true);
        metadata.put("humanReviewRequired", true);
        metadata.remove("proposalOnly");

        return new StrategyDescriptor(
                base.id(),
                base.name(),
                base.version(),
                StrategyStatus.APPROVED,
                base.market(),
                base.entry(),
                base.risk(),
                base.exit(),
                base.cost(),
                promotion,
                runtime,
                metadata
        );
    }

    /**
     * Writes the JSON to a sibling temp file, then moves it over the target. Where the file system
     * supports an atomic move, readers see either the old file or the complete new one.
     * IOException propagates to review.
     */
    private void writeAtomically(Path target, Object value) throws IOException {
        Files.createDirectories(target.getParent());
        // For example, alpha.approved.strategy.json is staged as alpha.approved.strategy.json.tmp
        // in the same directory.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), value);
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            // Falls back to a plain replacing move when atomic moves are not supported.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Input to review. The compact constructor fills in every omitted path from strategyId and the
     * three roots.
     */
    public record HumanStrategyApprovalRequest(
            String strategyId,
            String runId,
            HumanReviewDecision decision,
            String reviewer,
            String reason,
            String confirmText,
            Path validationRoot,
            Path evidenceRoot,
            Path strategiesDirectory,
            Path proposalPath,
            Path promotionReviewPath,
            Path descriptorPath,
            Path approvedDescriptorPath,
            Path schemaPath
    ) {
        /**
         * Defaults are derived before validation, so a blank strategyId still yields paths such as
         * data/strategies/.proposal.json, and validateRequest then rejects the blank id. With
         * strategyId "alpha" and no overrides, the proposal is
         * data/strategies/alpha.proposal.json, the promotion review is
         * data/evidence/alpha/promotion-review.json, the descriptor is
         * data/strategies/alpha.strategy.json and the approved output is
         * data/strategies/alpha.approved.strategy.json.
         */
        public HumanStrategyApprovalRequest {
            strategyId = strategyId == null ? "" : strategyId;
            runId = runId == null ? "" : runId;
            decision = Objects.requireNonNull(decision, "decision");
            reviewer = reviewer == null ? "" : reviewer;
            reason = reason == null ? "" : reason;
            confirmText = confirmText == null ? "" : confirmText;
            validationRoot = validationRoot == null ? Path.of("data/validations") : validationRoot;
            evidenceRoot = evidenceRoot == null ? Path.of("data/evidence") : evidenceRoot;
            strategiesDirectory = strategiesDirectory == null ? Path.of("data/strategies") : strategiesDirectory;
            // When both use the same roots, this is the file name LabArtifactWriter.writeProposal
            // writes, and promotion-review.json below matches writePromotionReview.
            proposalPath = proposalPath == null ? strategiesDirectory.resolve(strategyId + ".proposal.json") : proposalPath;
            promotionReviewPath = promotionReviewPath == null
                    ? evidenceRoot.resolve(strategyId).resolve("promotion-review.json")
                    : promotionReviewPath;
            descriptorPath = descriptorPath == null ? strategiesDirectory.resolve(strategyId + ".strategy.json") : descriptorPath;
            approvedDescriptorPath = approvedDescriptorPath == null
                    ? strategiesDirectory.resolve(strategyId + ".approved.strategy.json")
                    : approvedDescriptorPath;
            schemaPath = schemaPath == null ? Path.of("data/schemas/strategy-descriptor.schema.json") : schemaPath;
        }
    }

    /**
     * humanReviewRunPath is null when the request had no runId. approvedDescriptor and
     * approvedDescriptorPath are null unless the decision approves.
     */
    public record HumanStrategyApprovalResult(
            HumanReviewArtifact humanReview,
            StrategyDescriptor approvedDescriptor,
            Path humanReviewPath,
            Path humanReviewRunPath,
            Path approvedDescriptorPath
    ) {
        /**
         * True only when an approving decision produced both the descriptor and its output path.
         */
        public boolean descriptorCreated() {
            return approvedDescriptor != null && approvedDescriptorPath != null;
        }
    }
}
