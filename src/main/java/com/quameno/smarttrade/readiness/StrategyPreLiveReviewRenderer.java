/*
 * Turns a StrategyPreLiveReview into a fixed plain-text report: a header, the strategy's identity
 * and flags, one line per readiness item tagged with a short severity label, and a closing policy
 * statement. Every line ends with the platform line separator, so the exact text differs between
 * systems. No state is kept between calls, so one instance can render any number of reviews.
 */
package com.quameno.smarttrade.readiness;

import java.util.Objects;

public class StrategyPreLiveReviewRenderer {

    public String render(StrategyPreLiveReview review) {
        // Only a null review fails fast; a null strategyId, status or adapter inside it is printed
        // as a placeholder instead.
        Objects.requireNonNull(review, "review must not be null");
        StringBuilder output = new StringBuilder();

        output.append("=== SMT PRE-LIVE STRATEGY REVIEW ===").append(System.lineSeparator());
        output.append(System.lineSeparator());
        // A null id prints as <legacy>, and a null status or adapter below prints as unknown.
        output.append("Estratégia selecionada: ").append(review.strategyId() == null ? "<legacy>" : review.strategyId()).append(System.lineSeparator());
        output.append("Status: ").append(review.status() == null ? "unknown" : review.status().descriptorValue()).append(System.lineSeparator());
        output.append("Adapter: ").append(review.adapter() == null ? "unknown" : review.adapter()).append(System.lineSeparator());
        output.append("Runtime enabled: ").append(review.runtimeEnabled()).append(System.lineSeparator());
        output.append("Live enabled: ").append(review.liveEnabled()).append(System.lineSeparator());
        output.append("Validada para live: ").append(review.validatedForLive()).append(System.lineSeparator());
        output.append(System.lineSeparator());

        output.append("Itens:").append(System.lineSeparator());
        // Items print in list order, so a BLOCKING item with TECHNICAL category and message m
        // becomes "[BLOCKING] TECHNICAL - m".
        for (PreLiveReadinessItem item : review.items()) {
            output.append("[").append(label(item.severity())).append("] ")
                    .append(item.category()).append(" - ")
                    .append(item.message()).append(System.lineSeparator());
        }

        output.append(System.lineSeparator());
        output.append("Política:").append(System.lineSeparator());
        // The policy text is identical for every review and does not depend on the items listed
        // above.
        output.append("O SMT não bloqueia live por ausência de evidência econômica suficiente.").append(System.lineSeparator());
        output.append("O SMT bloqueia live por incapacidade técnica, configuração perigosa ou impossibilidade operacional.").append(System.lineSeparator());
        output.append("Estratégias não validadas, não lucrativas ou com evidência insuficiente exigem aviso explícito e confirmação consciente do usuário.").append(System.lineSeparator());

        return output.toString();
    }

    private String label(ReadinessSeverity severity) {
        // WARNING_REQUIRES_ACKNOWLEDGEMENT is shortened to WARNING; the switch has no default, so
        // a new severity constant will not compile here until it is mapped, and a null severity
        // throws NullPointerException.
        return switch (severity) {
            case OK -> "OK";
            case WARNING_REQUIRES_ACKNOWLEDGEMENT -> "WARNING";
            case BLOCKING -> "BLOCKING";
        };
    }
}
