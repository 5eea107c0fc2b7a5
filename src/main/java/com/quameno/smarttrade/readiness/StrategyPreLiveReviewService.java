/*
 * Builds a pre-live review of the selected strategy: a selection is resolved, checked for runtime
 * readiness, and the readiness facts are classified into items tagged with severity and category.
 * The review record copies the readiness fields and adds two summary flags derived from those
 * items: whether any item blocks and whether any needs acknowledgement. Only technical blockers
 * become BLOCKING items; a non-approved status, disabled flags, missing replay approval and
 * missing live validation become warnings, so weak evidence never blocks on its own. The resolver
 * and readiness service are fixed at construction and nothing else is stored.
 */
package com.quameno.smarttrade.readiness;

import com.quameno.smarttrade.core.strategy.StrategyRuntimeReadiness;
import com.quameno.smarttrade.core.strategy.StrategyRuntimeReadinessService;
import com.quameno.smarttrade.core.strategy.StrategySelection;
import com.quameno.smarttrade.core.strategy.StrategySelectionResolver;
import com.quameno.smarttrade.data.strategy.StrategyStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StrategyPreLiveReviewService {

    private final StrategySelectionResolver selectionResolver;
    private final StrategyRuntimeReadinessService runtimeReadinessService;

    /**
     * Default wiring; the second constructor accepts replacement collaborators and rejects nulls.
     */
    public StrategyPreLiveReviewService() {
        this(new StrategySelectionResolver(), new StrategyRuntimeReadinessService());
    }

    public StrategyPreLiveReviewService(
            StrategySelectionResolver selectionResolver,
            StrategyRuntimeReadinessService runtimeReadinessService
    ) {
        this.selectionResolver = Objects.requireNonNull(selectionResolver, "selectionResolver must not be null");
        this.runtimeReadinessService = Objects.requireNonNull(runtimeReadinessService, "runtimeReadinessService must not be null");
    }

    /**
     * All three review overloads end in review(StrategySelection); they differ only in how the
     * selection is obtained.
     */
    public StrategyPreLiveReview review() {
        return review(selectionResolver.resolve());
    }

    /**
     * The parameter is typed Object, so a StrategySelection held in an Object variable is sent to
     * the resolver rather than to the selection overload.
     */
    public StrategyPreLiveReview review(Object config) {
        return review(selectionResolver.resolve(config));
    }

    public StrategyPreLiveReview review(StrategySelection selection) {
        // The readiness result is read field by field below, so the whole review depends on what
        // the readiness service reports for this selection.
        StrategyRuntimeReadiness readiness = runtimeReadinessService.check(selection);
        List<PreLiveReadinessItem> items = classify(readiness);

        // Both flags come from the classified items rather than from readiness, so they agree with
        // what is listed and rendered; in legacy mode the single OK item makes both false.
        boolean hasBlockingItems = items.stream().anyMatch(item -> item.severity() == ReadinessSeverity.BLOCKING);
        boolean requiresAcknowledgement = items.stream()
                .anyMatch(item -> item.severity() == ReadinessSeverity.WARNING_REQUIRES_ACKNOWLEDGEMENT);

        return new StrategyPreLiveReview(
                readiness.strategyId(),
                readiness.legacyMode(),
                readiness.status(),
                readiness.runtimeEnabled(),
                readiness.liveEnabled(),
                readiness.adapter(),
                readiness.validatedForLive(),
                hasBlockingItems,
                requiresAcknowledgement,
                items
        );
    }

    /**
     * Items are appended in a fixed order: technical blockers, then status, runtime, live, replay
     * and validation warnings, then exactly one closing OK item.
     */
    private List<PreLiveReadinessItem> classify(StrategyRuntimeReadiness readiness) {
        List<PreLiveReadinessItem> items = new ArrayList<>();

        // Legacy mode short-circuits: blockers, status and approvals are not examined and the
        // single OK item is the whole list.
        if (readiness.legacyMode()) {
            items.add(new PreLiveReadinessItem(
                    ReadinessSeverity.OK,
                    ReadinessCategory.OPERATIONAL,
                    "Nenhuma estratégia Data Pack selecionada; o comportamento legado permanece ativo."
            ));
            return items;
        }

        // Each blocker string becomes one BLOCKING item; this is the only place BLOCKING is
        // produced, so an empty blocker list means hasBlockingItems is false.
        readiness.technicalBlockers().forEach(blocker -> items.add(new PreLiveReadinessItem(
                ReadinessSeverity.BLOCKING,
                ReadinessCategory.TECHNICAL,
                blocker
        )));

        // Only CANDIDATE and EXPERIMENTAL raise this warning; any other status, including null,
        // adds nothing here.
        if (readiness.status() == StrategyStatus.CANDIDATE || readiness.status() == StrategyStatus.EXPERIMENTAL) {
            items.add(new PreLiveReadinessItem(
                    ReadinessSeverity.WARNING_REQUIRES_ACKNOWLEDGEMENT,
                    ReadinessCategory.STRATEGY_VALIDATION,
                    "Estratégia ainda não está aprovada para live pelo laboratório."
            ));
        }

        if (!readiness.runtimeEnabled()) {
            items.add(new PreLiveReadinessItem(
                    ReadinessSeverity.WARNING_REQUIRES_ACKNOWLEDGEMENT,
                    ReadinessCategory.STRATEGY_VALIDATION,
                    "Runtime da estratégia está desabilitado no descriptor."
            ));
        }

        if (!readiness.liveEnabled()) {
            items.add(new PreLiveReadinessItem(
                    ReadinessSeverity.WARNING_REQUIRES_ACKNOWLEDGEMENT,
                    ReadinessCategory.STRATEGY_VALIDATION,
                    "Live da estratégia está desabilitado no descriptor."
            ));
        }

        // Replay is checked in two stages so that an absent approval and a present but
        // non-approving one give different messages; at most one of the two is added.
        if (!readiness.hasReplayApproval()) {
            items.add(new PreLiveReadinessItem(
                    ReadinessSeverity.WARNING_REQUIRES_ACKNOWLEDGEMENT,
                    ReadinessCategory.ECONOMIC_VALIDATION,
                    "Ausência de replay approval: evidência econômica não confirmada."
            ));
        } else if (!readiness.replayApproved()) {
            items.add(new PreLiveReadinessItem(
                    ReadinessSeverity.WARNING_REQUIRES_ACKNOWLEDGEMENT,
                    ReadinessCategory.ECONOMIC_VALIDATION,
                    "Replay approval não aprova a estratégia para live; approved=false ou scenarioValid=false."
            ));
        }

        // Warnings accumulate independently, e.g. an EXPERIMENTAL strategy with live disabled, no
        // replay approval and not validated for live yields four warnings.
        if (!readiness.validatedForLive()) {
            items.add(new PreLiveReadinessItem(
                    ReadinessSeverity.WARNING_REQUIRES_ACKNOWLEDGEMENT,
                    ReadinessCategory.STRATEGY_VALIDATION,
                    "Estratégia não validada para live; exige confirmação consciente do usuário."
            ));
        }

        // Only warnings decide between the two closing messages; BLOCKING items are not counted in
        // this check.
        if (items.stream().noneMatch(item -> item.severity() == ReadinessSeverity.WARNING_REQUIRES_ACKNOWLEDGEMENT)) {
            items.add(new PreLiveReadinessItem(
                    ReadinessSeverity.OK,
                    ReadinessCategory.STRATEGY_VALIDATION,
                    "Estratégia validada para live pelos artefatos disponíveis."
            ));
        } else {
            items.add(new PreLiveReadinessItem(
                    ReadinessSeverity.OK,
                    ReadinessCategory.RISK,
                    "Confirmação consciente será exigida antes do live."
            ));
        }

        // Returns an unmodifiable copy so the item list stored in the review cannot be altered
        // afterwards.
        return List.copyOf(items);
    }
}
