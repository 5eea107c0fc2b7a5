/*
 * Turns the newest evidence summary returned by an EvidenceSummaryReader into an
 * EvidenceHealthArtifact that carries a health status and a list of finding codes. assess(query)
 * reads the summaries and picks the one with the latest generatedAt. statusOf grades that summary,
 * and findingsFor explains the grade using the same checks, so the two methods must stay in step.
 * When the reader returns nothing usable, withoutSource builds a zero-count artifact instead. The
 * injected Clock stamps every artifact and also feeds into its id.
 */
package com.quameno.smarttrade.consumer.evidencehealth;

import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;
import com.quameno.smarttrade.data.paper.EvidenceSummaryArtifact;
import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;
import com.quameno.smarttrade.data.paper.EvidenceSummaryReader;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class EvidenceHealthService
{
    /**
     * Only summaries that declare exactly this schema are graded. Any other value, including null,
     * makes statusOf return UNKNOWN.
     */
    private static final String SUPPORTED_SOURCE_SCHEMA = "paper-evidence-summary.v1";

    private final EvidenceSummaryReader reader;
    /**
     * Used for generatedAt and for the artifact id, so a fixed Clock makes both repeatable.
     */
    private final Clock clock;

    public EvidenceHealthService(EvidenceSummaryReader reader)
    {
        this(reader, Clock.systemUTC());
    }

    public EvidenceHealthService(EvidenceSummaryReader reader, Clock clock)
    {
        this.reader = Objects.requireNonNull(reader, "reader must not be null");
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    public EvidenceHealthArtifact assess()
    {
        return assess(EvidenceSummaryQuery.all());
    }

    public EvidenceHealthArtifact assess(EvidenceSummaryQuery query)
    {
        // A null query is treated as all(). The effective query is the one copied into the
        // artifact, so the artifact never holds a null query.
        EvidenceSummaryQuery effectiveQuery = query == null ? EvidenceSummaryQuery.all() : query;
        List<EvidenceSummaryArtifact> summaries = reader.query(effectiveQuery);
        // A null or empty reader result yields EMPTY with the reason NO_EVIDENCE_SUMMARY instead
        // of throwing.
        if (summaries == null || summaries.isEmpty())
        {
            return withoutSource(EvidenceHealthStatus.EMPTY, effectiveQuery, "NO_EVIDENCE_SUMMARY");
        }

        EvidenceSummaryArtifact source = mostRecent(summaries);
        // Reached only when every element of a non-empty list is null. There was input but nothing
        // to grade, so the result is UNKNOWN rather than EMPTY.
        if (source == null)
        {
            return withoutSource(EvidenceHealthStatus.UNKNOWN, effectiveQuery, "NO_VALID_SOURCE_ARTIFACT");
        }
        return assess(source, effectiveQuery);
    }

    private EvidenceHealthArtifact assess(EvidenceSummaryArtifact source, EvidenceSummaryQuery query)
    {
        // The status is computed first because findingsFor chooses its branch from it.
        EvidenceHealthStatus status = statusOf(source);
        List<String> findings = findingsFor(source, status);
        Instant generatedAt = Instant.now(clock);
        // Counts, the window and the rejection reasons are copied from the source unchanged, even
        // when the status is UNKNOWN, so invalid values such as negative counts still appear in
        // the artifact.
        return new EvidenceHealthArtifact(
                "evidence-health.v1",
                artifactId(generatedAt, source.artifactId()),
                generatedAt,
                status,
                source.artifactId(),
                source.schemaVersion(),
                source.generatedAt(),
                query,
                source.trace(),
                source.totalSignals(),
                source.totalRuntimeArtifacts(),
                source.acceptedCount(),
                source.rejectedCount(),
                source.failedCount(),
                source.recordedCount(),
                source.firstSeenAt(),
                source.lastSeenAt(),
                source.rejectionReasons(),
                Map.of("source", "EvidenceSummaryArtifact"),
                findings
        );
    }

    /**
     * Checks run in a fixed priority: validity, then emptiness, then failures, then rejections.
     * Example: a v1 summary with failedCount 2 and rejectedCount 5 is DEGRADED, not WARNING,
     * because the failure check comes first.
     */
    private EvidenceHealthStatus statusOf(EvidenceSummaryArtifact source)
    {
        if (!SUPPORTED_SOURCE_SCHEMA.equals(source.schemaVersion())
                || hasInvalidCounts(source)
                || hasInvalidWindow(source))
        {
            return EvidenceHealthStatus.UNKNOWN;
        }
        // Only both totals being zero counts as empty; accepted and recorded counts are not
        // consulted here.
        if (source.totalSignals() == 0 && source.totalRuntimeArtifacts() == 0)
        {
            return EvidenceHealthStatus.EMPTY;
        }
        if (source.failedCount() > 0)
        {
            return EvidenceHealthStatus.DEGRADED;
        }
        if (source.rejectedCount() > 0)
        {
            return EvidenceHealthStatus.WARNING;
        }
        return EvidenceHealthStatus.HEALTHY;
    }

    /**
     * Each branch mirrors one statusOf outcome. For UNKNOWN every failing check is listed, so a
     * summary with a wrong schema and a reversed window gets two findings.
     */
    private List<String> findingsFor(EvidenceSummaryArtifact source, EvidenceHealthStatus status)
    {
        List<String> findings = new ArrayList<>();
        if (status == EvidenceHealthStatus.UNKNOWN)
        {
            if (!SUPPORTED_SOURCE_SCHEMA.equals(source.schemaVersion()))
            {
                // A null schema produces UNSUPPORTED_SOURCE_SCHEMA:null through string
                // concatenation.
                findings.add("UNSUPPORTED_SOURCE_SCHEMA:" + source.schemaVersion());
            }
            if (hasInvalidCounts(source))
            {
                findings.add("INVALID_NEGATIVE_COUNTS");
            }
            if (hasInvalidWindow(source))
            {
                findings.add("INVALID_EVIDENCE_WINDOW");
            }
        }
        else if (status == EvidenceHealthStatus.EMPTY)
        {
            findings.add("NO_EVIDENCE_RECORDS");
        }
        else if (status == EvidenceHealthStatus.DEGRADED)
        {
            findings.add("FAILURES_PRESENT:" + source.failedCount());
            // Rejections are reported alongside failures because DEGRADED outranks WARNING, and
            // the rejections would otherwise go unmentioned.
            if (source.rejectedCount() > 0)
            {
                findings.add("REJECTIONS_PRESENT:" + source.rejectedCount());
            }
        }
        else if (status == EvidenceHealthStatus.WARNING)
        {
            findings.add("REJECTIONS_PRESENT:" + source.rejectedCount());
        }
        else
        {
            findings.add("EVIDENCE_AVAILABLE_WITHOUT_FAILURES_OR_REJECTIONS");
        }
        return findings;
    }

    /**
     * Builds an artifact when no summary could be graded. All source fields are null and all
     * counts are zero. The reason goes both into metadata under "reason" and in as the single
     * finding, and the trace is an unknown trace for the query's strategy id.
     */
    private EvidenceHealthArtifact withoutSource(
            EvidenceHealthStatus status,
            EvidenceSummaryQuery query,
            String finding)
    {
        Instant generatedAt = Instant.now(clock);
        return new EvidenceHealthArtifact(
                "evidence-health.v1",
                artifactId(generatedAt, status.name().toLowerCase()),
                generatedAt,
                status,
                null,
                null,
                null,
                query,
                PaperEvidenceTrace.unknown(query.strategyId()),
                0,
                0,
                0,
                0,
                0,
                0,
                null,
                null,
                Map.of(),
                Map.of("reason", finding),
                List.of(finding)
        );
    }

    /**
     * Scans the list for the summary with the latest generatedAt, skipping null elements. On a tie
     * the earlier element wins because isAfter is strict. Returns null only when every element is
     * null.
     */
    private EvidenceSummaryArtifact mostRecent(List<EvidenceSummaryArtifact> summaries)
    {
        EvidenceSummaryArtifact selected = null;
        for (EvidenceSummaryArtifact candidate : summaries)
        {
            if (candidate == null)
            {
                continue;
            }
            if (selected == null || candidate.generatedAt().isAfter(selected.generatedAt()))
            {
                selected = candidate;
            }
        }
        return selected;
    }

    /**
     * Any single negative count makes the summary invalid; zero is allowed.
     */
    private boolean hasInvalidCounts(EvidenceSummaryArtifact source)
    {
        return source.totalSignals() < 0
                || source.totalRuntimeArtifacts() < 0
                || source.acceptedCount() < 0
                || source.rejectedCount() < 0
                || source.failedCount() < 0
                || source.recordedCount() < 0;
    }

    /**
     * A window is invalid only when both ends are present and the first comes after the last. A
     * missing end or equal ends pass.
     */
    private boolean hasInvalidWindow(EvidenceSummaryArtifact source)
    {
        return source.firstSeenAt() != null
                && source.lastSeenAt() != null
                && source.firstSeenAt().isAfter(source.lastSeenAt());
    }

    /**
     * Strips every non-alphanumeric character from the ISO-8601 text of the instant and keeps
     * letters, digits and hyphens from the source part. Example: a time part T12:30:45Z becomes
     * T123045Z, and a source id abc_1.x becomes abc1x. A null or blank source becomes unknown.
     */
    private String artifactId(Instant generatedAt, String source)
    {
        String generated = generatedAt.toString().replaceAll("[^0-9A-Za-z]", "");
        String sourcePart = source == null || source.isBlank() ? "unknown" : source.replaceAll("[^0-9A-Za-z-]", "");
        return "evidence-health-" + generated + "-" + sourcePart;
    }
}
