/*
 * Carries the outcome of preparing an OrderRequest: the quantity and price as asked beside their
 * normalized forms, the expected notional and the attached ExecutableOrderPlan. It also records
 * whether execution may go ahead, with a reason and notes when it may not. There are two ways to
 * build one: the general builder, where each field is set by hand, and rejected(). rejected()
 * copies quantity, price and plan from the request into both the original and normalized slots and
 * fixes executable to false. All fields are final and set once through the package-private
 * constructor, and equals, hashCode and toString cover all ten.
 */
package com.quameno.smarttrade.executor.exchange;

import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.model.OrderRequest;

import java.math.BigDecimal;
import java.util.List;

public final class NormalizedExecutionRequest {

    /**
     * rejected() calls methods on this request, so there it must not be null. The builder accepts
     * null.
     */
    private final OrderRequest request;
    /**
     * Each original/normalized pair lets callers compare the asked value with the adjusted one.
     * Under rejected() both sides of each pair hold the same value taken from the request.
     */
    private final BigDecimal originalQuantity;
    private final BigDecimal normalizedQuantity;
    private final BigDecimal originalPrice;
    private final BigDecimal normalizedPrice;
    /**
     * Supplied by the caller and never computed here, so nothing in this class ties it to
     * normalizedQuantity or normalizedPrice.
     */
    private final BigDecimal expectedNotional;
    private final ExecutableOrderPlan executableOrderPlan;
    /**
     * Defaults to false in the builder, so a result counts as executable only when
     * executable(true) is called explicitly.
     */
    private final boolean executable;
    private final String rejectionReason;
    /**
     * Stored as given, without copying or wrapping. Later changes the caller makes to the list
     * show through getNotes and alter equals and hashCode.
     */
    private final List<String> notes;

    NormalizedExecutionRequest(
            OrderRequest request,
            BigDecimal originalQuantity,
            BigDecimal normalizedQuantity,
            BigDecimal originalPrice,
            BigDecimal normalizedPrice,
            BigDecimal expectedNotional,
            ExecutableOrderPlan executableOrderPlan,
            boolean executable,
            String rejectionReason,
            List<String> notes
    ) {
        this.request = request;
        this.originalQuantity = originalQuantity;
        this.normalizedQuantity = normalizedQuantity;
        this.originalPrice = originalPrice;
        this.normalizedPrice = normalizedPrice;
        this.expectedNotional = expectedNotional;
        this.executableOrderPlan = executableOrderPlan;
        this.executable = executable;
        this.rejectionReason = rejectionReason;
        this.notes = notes;
    }

    /**
     * Builds a non-executable result that keeps the request's own quantity and price on both
     * sides, so a rejected entry shows no adjustment. For example, a request for 0.5 at 100 gives
     * 0.5 in both quantity fields and 100 in both price fields. A null request throws
     * NullPointerException at the first getter. expectedNotional, the reason and the notes pass
     * through unchecked and may be null.
     */
    public static NormalizedExecutionRequest rejected(
            OrderRequest request,
            BigDecimal expectedNotional,
            String rejectionReason,
            List<String> notes
    ) {
        return builder()
                .request(request)
                .originalQuantity(request.getQuantity())
                .normalizedQuantity(request.getQuantity())
                .originalPrice(request.getPrice())
                .normalizedPrice(request.getPrice())
                .expectedNotional(expectedNotional)
                .executableOrderPlan(request.getExecutableOrderPlan())
                .executable(false)
                .rejectionReason(rejectionReason)
                .notes(notes)
                .build();
    }

    public static NormalizedExecutionRequestBuilder builder() {
        return new NormalizedExecutionRequestBuilder();
    }

    public OrderRequest getRequest() {
        return this.request;
    }

    public BigDecimal getOriginalQuantity() {
        return this.originalQuantity;
    }

    public BigDecimal getNormalizedQuantity() {
        return this.normalizedQuantity;
    }

    public BigDecimal getOriginalPrice() {
        return this.originalPrice;
    }

    public BigDecimal getNormalizedPrice() {
        return this.normalizedPrice;
    }

    public BigDecimal getExpectedNotional() {
        return this.expectedNotional;
    }

    public ExecutableOrderPlan getExecutableOrderPlan() {
        return this.executableOrderPlan;
    }

    public boolean isExecutable() {
        return this.executable;
    }

    public String getRejectionReason() {
        return this.rejectionReason;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this object's equality
     * and hash.
     */
    public List<String> getNotes() {
        return this.notes;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        // A null argument or an object of another class returns false here, before any field is
        // compared.
        if (!(o instanceof final NormalizedExecutionRequest other)) return false;
        // The boolean is compared first because it is the cheapest check, before the nine object
        // fields.
        if (this.isExecutable() != other.isExecutable()) return false;
        final Object this$request = this.getRequest();
        final Object other$request = other.getRequest();
        // Delegates to OrderRequest.equals, so whether two requests match is decided by that
        // class.
        if (this$request == null ? other$request != null : !this$request.equals(other$request)) return false;
        final Object this$originalQuantity = this.getOriginalQuantity();
        final Object other$originalQuantity = other.getOriginalQuantity();
        // BigDecimal.equals is scale-sensitive, so quantities 1.0 and 1.00 count as different. The
        // same holds for every BigDecimal field below. Two results for the same order therefore
        // differ if their values carry a different scale.
        if (this$originalQuantity == null ? other$originalQuantity != null : !this$originalQuantity.equals(other$originalQuantity))
            return false;
        final Object this$normalizedQuantity = this.getNormalizedQuantity();
        final Object other$normalizedQuantity = other.getNormalizedQuantity();
        if (this$normalizedQuantity == null ? other$normalizedQuantity != null : !this$normalizedQuantity.equals(other$normalizedQuantity))
            return false;
        final Object this$originalPrice = this.getOriginalPrice();
        final Object other$originalPrice = other.getOriginalPrice();
        if (this$originalPrice == null ? other$originalPrice != null : !this$originalPrice.equals(other$originalPrice))
            return false;
        final Object this$normalizedPrice = this.getNormalizedPrice();
        final Object other$normalizedPrice = other.getNormalizedPrice();
        if (this$normalizedPrice == null ? other$normalizedPrice != null : !this$normalizedPrice.equals(other$normalizedPrice))
            return false;
        final Object this$expectedNotional = this.getExpectedNotional();
        final Object other$expectedNotional = other.getExpectedNotional();
        if (this$expectedNotional == null ? other$expectedNotional != null : !this$expectedNotional.equals(other$expectedNotional))
            return false;
        final Object this$executableOrderPlan = this.getExecutableOrderPlan();
        final Object other$executableOrderPlan = other.getExecutableOrderPlan();
        if (this$executableOrderPlan == null ? other$executableOrderPlan != null : !this$executableOrderPlan.equals(other$executableOrderPlan))
            return false;
        final Object this$rejectionReason = this.getRejectionReason();
        final Object other$rejectionReason = other.getRejectionReason();
        if (this$rejectionReason == null ? other$rejectionReason != null : !this$rejectionReason.equals(other$rejectionReason))
            return false;
        final Object this$notes = this.getNotes();
        final Object other$notes = other.getNotes();
        // List equality is element by element in order, so the same notes in a different order
        // make two results unequal.
        if (this$notes == null ? other$notes != null : !this$notes.equals(other$notes)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Each field folds in as result*59 plus its hash, with 79 or 97 for the boolean and 43 for
        // a null. A default-built instance, with every field null and executable false, starts at
        // 1*59+97=156. It then multiplies by 59 and adds 43 nine more times.
        result = result * PRIME + (this.isExecutable() ? 79 : 97);
        final Object $request = this.getRequest();
        result = result * PRIME + ($request == null ? 43 : $request.hashCode());
        final Object $originalQuantity = this.getOriginalQuantity();
        result = result * PRIME + ($originalQuantity == null ? 43 : $originalQuantity.hashCode());
        final Object $normalizedQuantity = this.getNormalizedQuantity();
        result = result * PRIME + ($normalizedQuantity == null ? 43 : $normalizedQuantity.hashCode());
        final Object $originalPrice = this.getOriginalPrice();
        result = result * PRIME + ($originalPrice == null ? 43 : $originalPrice.hashCode());
        final Object $normalizedPrice = this.getNormalizedPrice();
        result = result * PRIME + ($normalizedPrice == null ? 43 : $normalizedPrice.hashCode());
        final Object $expectedNotional = this.getExpectedNotional();
        result = result * PRIME + ($expectedNotional == null ? 43 : $expectedNotional.hashCode());
        final Object $executableOrderPlan = this.getExecutableOrderPlan();
        result = result * PRIME + ($executableOrderPlan == null ? 43 : $executableOrderPlan.hashCode());
        final Object $rejectionReason = this.getRejectionReason();
        result = result * PRIME + ($rejectionReason == null ? 43 : $rejectionReason.hashCode());
        final Object $notes = this.getNotes();
        result = result * PRIME + ($notes == null ? 43 : $notes.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Concatenates every field, including the whole request and notes list, so the text can be
        // long. Null fields print as "null".
        return "NormalizedExecutionRequest(request=" + this.getRequest() + ", originalQuantity=" + this.getOriginalQuantity() + ", normalizedQuantity=" + this.getNormalizedQuantity() + ", originalPrice=" + this.getOriginalPrice() + ", normalizedPrice=" + this.getNormalizedPrice() + ", expectedNotional=" + this.getExpectedNotional() + ", executableOrderPlan=" + this.getExecutableOrderPlan() + ", executable=" + this.isExecutable() + ", rejectionReason=" + this.getRejectionReason() + ", notes=" + this.getNotes() + ")";
    }

    /**
     * Mutable: every setter replaces the previous value and returns the same builder. Fields never
     * set are still null, or false for executable, when build() runs.
     */
    public static class NormalizedExecutionRequestBuilder {
        private OrderRequest request;
        private BigDecimal originalQuantity;
        private BigDecimal normalizedQuantity;
        private BigDecimal originalPrice;
        private BigDecimal normalizedPrice;
        private BigDecimal expectedNotional;
        private ExecutableOrderPlan executableOrderPlan;
        private boolean executable;
        private String rejectionReason;
        private List<String> notes;

        NormalizedExecutionRequestBuilder() {
        }

        public NormalizedExecutionRequestBuilder request(OrderRequest request) {
            this.request = request;
            return this;
        }

        public NormalizedExecutionRequestBuilder originalQuantity(BigDecimal originalQuantity) {
            this.originalQuantity = originalQuantity;
            return this;
        }

        public NormalizedExecutionRequestBuilder normalizedQuantity(BigDecimal normalizedQuantity) {
            this.normalizedQuantity = normalizedQuantity;
            return this;
        }

        public NormalizedExecutionRequestBuilder originalPrice(BigDecimal originalPrice) {
            this.originalPrice = originalPrice;
            return this;
        }

        public NormalizedExecutionRequestBuilder normalizedPrice(BigDecimal normalizedPrice) {
            this.normalizedPrice = normalizedPrice;
            return this;
        }

        public NormalizedExecutionRequestBuilder expectedNotional(BigDecimal expectedNotional) {
            this.expectedNotional = expectedNotional;
            return this;
        }

        public NormalizedExecutionRequestBuilder executableOrderPlan(ExecutableOrderPlan executableOrderPlan) {
            this.executableOrderPlan = executableOrderPlan;
            return this;
        }

        public NormalizedExecutionRequestBuilder executable(boolean executable) {
            this.executable = executable;
            return this;
        }

        public NormalizedExecutionRequestBuilder rejectionReason(String rejectionReason) {
            this.rejectionReason = rejectionReason;
            return this;
        }

        public NormalizedExecutionRequestBuilder notes(List<String> notes) {
            this.notes = notes;
            return this;
        }

        /**
         * Passes the current fields straight to the constructor, so the builder can be reused. The
         * notes list is shared by reference between the builder and every instance it builds.
         */
        public NormalizedExecutionRequest build() {
            return new NormalizedExecutionRequest(this.request, this.originalQuantity, this.normalizedQuantity, this.originalPrice, this.normalizedPrice, this.expectedNotional, this.executableOrderPlan, this.executable, this.rejectionReason, this.notes);
        }

        @Override
        public String toString() {
            return "NormalizedExecutionRequest.NormalizedExecutionRequestBuilder(request=" + this.request + ", originalQuantity=" + this.originalQuantity + ", normalizedQuantity=" + this.normalizedQuantity + ", originalPrice=" + this.originalPrice + ", normalizedPrice=" + this.normalizedPrice + ", expectedNotional=" + this.expectedNotional + ", executableOrderPlan=" + this.executableOrderPlan + ", executable=" + this.executable + ", rejectionReason=" + this.rejectionReason + ", notes=" + this.notes + ")";
        }
    }
}
