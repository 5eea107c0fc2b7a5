/*
 * Builds a StrategyRuntimeReadiness for a StrategySelection by looking up the descriptor in a
 * StrategyCatalog, reading its runtime flags, and comparing it with one replay approval file on
 * disk. Legacy selections return at once with a single warning, and a descriptor that cannot be
 * found or loaded returns early with only its blocker. Otherwise problems are split: a missing
 * adapter or an unreadable approval file becomes a technical blocker, while disabled flags, absent
 * or mismatched approval and a non-APPROVED status become warnings. The private loaders append to
 * the caller's lists instead of throwing.
 */
package com.quameno.smarttrade.core.strategy;

import com.quameno.smarttrade.data.strategy.StrategyCatalog;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;
import com.quameno.smarttrade.data.strategy.StrategyStatus;
import com.quameno.smarttrade.lab.gate.ReplayApprovalStatus;
import com.quameno.smarttrade.lab.gate.ReplayApprovalStatusLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Checks selected strategy descriptor and replay approval before live/paper runtime.
 *
 * <p>Unapproved strategies stay conscious-risk warnings only. Missing or unloadable descriptors,
 * a missing runtime adapter, or an unloadable approval artifact are technical blockers.</p>
 */
public class StrategyRuntimeReadinessService {

    public static final Path DEFAULT_STRATEGIES_DIRECTORY = Path.of("data/strategies");
    public static final Path DEFAULT_REPLAY_APPROVAL_PATH = Path.of("data/reports/replay-approval-latest.json");

    private final StrategyCatalog catalog;
    private final ReplayApprovalStatusLoader replayApprovalStatusLoader;
    private final Path replayApprovalPath;

    public StrategyRuntimeReadinessService() {
        this(new StrategyCatalog(DEFAULT_STRATEGIES_DIRECTORY), new ReplayApprovalStatusLoader(), DEFAULT_REPLAY_APPROVAL_PATH);
    }

    public StrategyRuntimeReadinessService(
            StrategyCatalog catalog,
            ReplayApprovalStatusLoader replayApprovalStatusLoader,
            Path replayApprovalPath
    ) {
        this.catalog = Objects.requireNonNull(catalog, "catalog must not be null");
        this.replayApprovalStatusLoader = Objects.requireNonNull(
                replayApprovalStatusLoader,
                "replayApprovalStatusLoader must not be null"
        );
        this.replayApprovalPath = Objects.requireNonNull(replayApprovalPath, "replayApprovalPath must not be null");
    }

    public StrategyRuntimeReadiness check(StrategySelection selection) {
        Objects.requireNonNull(selection, "selection must not be null");
        // Legacy selections carry no strategy id, so nothing is looked up. Every flag is false and
        // no blocker is raised.
        if (selection.legacyMode()) {
            return new StrategyRuntimeReadiness(
                    null,
                    null,
                    true,
                    false,
                    false,
                    null,
                    false,
                    false,
                    false,
                    false,
                    List.of("No Data Pack strategy selected; legacy runtime behavior remains active."),
                    List.of()
            );
        }

        List<String> warnings = new ArrayList<>();
        List<String> technicalBlockers = new ArrayList<>();
        // loadDescriptor records its own blocker whenever it returns null, so the early return
        // below carries exactly one blocker and no warnings.
        StrategyDescriptor descriptor = loadDescriptor(selection.strategyId(), technicalBlockers);
        if (descriptor == null) {
            return new StrategyRuntimeReadiness(
                    selection.strategyId(),
                    null,
                    false,
                    false,
                    false,
                    null,
                    false,
                    false,
                    false,
                    false,
                    warnings,
                    technicalBlockers
            );
        }

        // booleanFlag treats anything but a Boolean true as false, including a missing key or the
        // string "true". So absent flags trigger the disabled warnings below.
        boolean runtimeEnabled = booleanFlag(descriptor, "enabled");
        boolean liveEnabled = booleanFlag(descriptor, "liveEnabled");
        // text() trims and rejects blank or non-string values, so an adapter of "  " or a number
        // is reported as undeclared.
        String adapter = text(descriptor.runtime().get("adapter"));
        if (adapter == null) {
            technicalBlockers.add("Selected strategy descriptor does not declare runtime.adapter.");
        }

        if (!runtimeEnabled) {
            warnings.add("Strategy runtime is disabled in descriptor runtime.enabled=false.");
        }
        if (!liveEnabled) {
            warnings.add("Strategy live execution is disabled in descriptor runtime.liveEnabled=false.");
        }

        // An artifact for a different strategy id is turned into a warning and returned as null.
        // hasReplayApproval is then false, so the "not found" warning is added as well.
        ReplayApprovalStatus replayApproval = loadReplayApproval(descriptor.id(), warnings, technicalBlockers);
        boolean hasReplayApproval = replayApproval != null;
        boolean replayScenarioValid = replayApproval != null && replayApproval.scenarioValid();
        // Approval needs both the artifact's approved flag and a valid scenario. For example,
        // approved=true with scenarioValid=false gives replayApproved=false and the "does not
        // approve" warning.
        boolean replayApproved = replayApproval != null && replayApproval.approved() && replayScenarioValid;
        // Live validation also requires descriptor status APPROVED. runtime.enabled and
        // liveEnabled play no part in it.
        boolean validatedForLive = descriptor.status() == StrategyStatus.APPROVED && replayApproved;

        if (!hasReplayApproval) {
            warnings.add("No replay approval artifact was found for selected strategy.");
        } else if (!replayApproved) {
            warnings.add("Replay approval artifact does not approve this strategy for live.");
        }
        if (!validatedForLive) {
            warnings.add("Strategy is not validated for live; this is a conscious-risk warning, not a technical blocker.");
        }

        return new StrategyRuntimeReadiness(
                descriptor.id(),
                descriptor.status(),
                false,
                runtimeEnabled,
                liveEnabled,
                adapter,
                hasReplayApproval,
                replayApproved,
                replayScenarioValid,
                validatedForLive,
                warnings,
                technicalBlockers
        );
    }

    /**
     * Both not-found and IOException return null, each with a distinct blocker message. The lambda
     * appends to the caller's list, which is why that list is passed in.
     */
    private StrategyDescriptor loadDescriptor(String strategyId, List<String> technicalBlockers) {
        try {
            return catalog.findById(strategyId).orElseGet(() -> {
                technicalBlockers.add("Selected strategy descriptor was not found in Data Pack: " + strategyId);
                return null;
            });
        } catch (IOException exception) {
            technicalBlockers.add("Selected strategy descriptor could not be loaded: " + exception.getMessage());
            return null;
        }
    }

    private ReplayApprovalStatus loadReplayApproval(
            String strategyId,
            List<String> warnings,
            List<String> technicalBlockers
    ) {
        // A missing file, or a path that is a directory, is not an error. It yields null, which
        // check() reports as a warning rather than a blocker.
        if (!Files.isRegularFile(replayApprovalPath)) {
            return null;
        }
        try {
            ReplayApprovalStatus status = replayApprovalStatusLoader.load(replayApprovalPath);
            // The comparison uses the descriptor id. An artifact whose strategyId is null never
            // matches and is reported as "different strategy: null".
            if (!strategyId.equals(status.strategyId())) {
                warnings.add("Replay approval artifact is for a different strategy: " + status.strategyId());
                return null;
            }
            return status;
        } catch (IOException exception) {
            technicalBlockers.add("Replay approval artifact exists but could not be loaded: " + exception.getMessage());
            return null;
        }
    }

    private boolean booleanFlag(StrategyDescriptor descriptor, String field) {
        Object value = descriptor.runtime().get(field);
        return value instanceof Boolean enabled && enabled;
    }

    private String text(Object value) {
        if (value instanceof String text && !text.isBlank()) {
            return text.trim();
        }
        return null;
    }
}
