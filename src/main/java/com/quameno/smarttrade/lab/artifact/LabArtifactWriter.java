/*
 * Serializes lab artifacts as pretty-printed JSON into a fixed directory layout under three roots:
 * validations, evidence and strategies. Each write method overwrites a per-strategy latest file.
 * When the artifact carries a non-blank run id, it also writes the same content to a per-run copy
 * under runs/<runId>; proposals have no run copy. The public path methods compute those per-run
 * locations without writing, so callers such as the approval service can report them. Every write
 * goes through a temp-file-then-move step, and I/O failures surface as an unchecked
 * IllegalStateException.
 */
package com.quameno.smarttrade.lab.artifact;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

public class LabArtifactWriter {
    private final Path validationRoot;
    private final Path evidenceRoot;
    private final Path strategiesDirectory;
    private final ObjectMapper objectMapper;

    /**
     * With dataRoot "data", the roots become data/validations, data/evidence and data/strategies,
     * the same defaults HumanStrategyApprovalRequest uses.
     */
    public LabArtifactWriter(Path dataRoot) {
        this(
                dataRoot.resolve("validations"),
                dataRoot.resolve("evidence"),
                dataRoot.resolve("strategies"),
                new ObjectMapper().registerModule(new JavaTimeModule()).findAndRegisterModules()
        );
    }

    public LabArtifactWriter(Path dataRoot, ObjectMapper objectMapper) {
        this(
                dataRoot.resolve("validations"),
                dataRoot.resolve("evidence"),
                dataRoot.resolve("strategies"),
                objectMapper
        );
    }

    public LabArtifactWriter(Path validationRoot, Path evidenceRoot, Path strategiesDirectory, ObjectMapper objectMapper) {
        this.validationRoot = Objects.requireNonNull(validationRoot, "validationRoot");
        this.evidenceRoot = Objects.requireNonNull(evidenceRoot, "evidenceRoot");
        this.strategiesDirectory = Objects.requireNonNull(strategiesDirectory, "strategiesDirectory");
        // Works on a copy of the mapper, so the time module and ISO date output do not alter the
        // caller's instance. This also applies to the mapper built by the one-argument
        // constructor.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper").copy()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    /**
     * The latest file is always replaced, while run copies keep earlier runs. For strategy alpha
     * and run r1, this writes validations/alpha/latest-validation.json and
     * validations/alpha/runs/r1/validation.json.
     */
    public Path writeValidation(ValidationArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact");
        Path latest = validationDir(artifact.strategyId()).resolve("latest-validation.json");
        writeAtomically(latest, artifact);
        if (!artifact.runId().isBlank()) {
            writeAtomically(validationRunDir(artifact.strategyId(), artifact.runId()).resolve("validation.json"), artifact);
        }
        return latest;
    }

    public Path writeEvidence(EvidenceArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact");
        Path latest = evidenceDir(artifact.strategyId()).resolve("latest-evidence.json");
        writeAtomically(latest, artifact);
        if (!artifact.runId().isBlank()) {
            writeAtomically(evidenceRunDir(artifact.strategyId(), artifact.runId()).resolve("evidence.json"), artifact);
        }
        return latest;
    }

    /**
     * Shares the per-strategy evidence directory with the evidence, human-review and
     * research-report files, each under its own file name.
     */
    public Path writePromotionReview(PromotionReviewArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact");
        Path latest = evidenceDir(artifact.strategyId()).resolve("promotion-review.json");
        writeAtomically(latest, artifact);
        if (!artifact.runId().isBlank()) {
            writeAtomically(promotionReviewRunPath(artifact.strategyId(), artifact.runId()), artifact);
        }
        return latest;
    }

    public Path writeHumanReview(HumanReviewArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact");
        Path latest = evidenceDir(artifact.strategyId()).resolve("human-review.json");
        writeAtomically(latest, artifact);
        if (!artifact.runId().isBlank()) {
            writeAtomically(humanReviewRunPath(artifact.strategyId(), artifact.runId()), artifact);
        }
        return latest;
    }

    /**
     * Keyed by laboratoryRunId instead of runId; a blank value skips the run copy.
     */
    public Path writeResearchReport(ResearchReportArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact");
        Path latest = evidenceDir(artifact.strategyId()).resolve("latest-research-report.json");
        writeAtomically(latest, artifact);
        if (!artifact.laboratoryRunId().isBlank()) {
            writeAtomically(researchReportRunPath(artifact.strategyId(), artifact.laboratoryRunId()), artifact);
        }
        return latest;
    }

    /**
     * Always overwrites strategies/<baseStrategyId>.proposal.json, and writes no per-run copy.
     */
    public Path writeProposal(StrategyProposalArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact");
        Path target = strategiesDirectory.resolve(artifact.baseStrategyId() + ".proposal.json");
        writeAtomically(target, artifact);
        return target;
    }

    /**
     * Only computes the path; nothing is created or checked.
     */
    public Path validationRunPath(String strategyId, String runId) {
        return validationRunDir(strategyId, runId).resolve("validation.json");
    }

    public Path evidenceRunPath(String strategyId, String runId) {
        return evidenceRunDir(strategyId, runId).resolve("evidence.json");
    }

    public Path promotionReviewRunPath(String strategyId, String runId) {
        return evidenceRunDir(strategyId, runId).resolve("promotion-review.json");
    }

    public Path humanReviewRunPath(String strategyId, String runId) {
        return evidenceRunDir(strategyId, runId).resolve("human-review.json");
    }

    public Path researchReportRunPath(String strategyId, String runId) {
        return evidenceRunDir(strategyId, runId).resolve("research-report.json");
    }

    private Path validationDir(String strategyId) {
        return validationRoot.resolve(strategyId);
    }

    private Path evidenceDir(String strategyId) {
        return evidenceRoot.resolve(strategyId);
    }

    /**
     * For alpha and r1, this gives <validationRoot>/alpha/runs/r1.
     */
    private Path validationRunDir(String strategyId, String runId) {
        return validationDir(strategyId).resolve("runs").resolve(runId);
    }

    private Path evidenceRunDir(String strategyId, String runId) {
        return evidenceDir(strategyId).resolve("runs").resolve(runId);
    }

    /**
     * Creates any missing parent directories, writes to a .tmp sibling and moves it over the
     * target. Where the file system allows an atomic move, readers never see a half-written file.
     */
    private void writeAtomically(Path target, Object value) {
        try {
            Files.createDirectories(target.getParent());
            // The temp file sits in the same directory as the target, so the move stays on one
            // file system.
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), value);
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                // Falls back to a plain replacing move when atomic moves are unsupported.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Wraps the checked IOException with the target path, so the write methods need no
            // throws clause and callers get an unchecked error.
            throw new IllegalStateException("Failed to write lab artifact to " + target, exception);
        }
    }
}
