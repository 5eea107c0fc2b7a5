/*
 * Immutable value holding a buy-side leverage, a sell-side leverage, a flag for whether they were
 * applied, and a free-text message. Instances come only through the nested builder, because the
 * constructor is package-private. The builder collects fields in any order, and build() passes
 * them straight to the constructor. Any leverage or message never set stays null, and applied
 * stays false. Equality and hashing cover all four fields.
 */
package com.quameno.smarttrade.executor.exchange;

import java.math.BigDecimal;

public final class LeverageSettings {

    private final BigDecimal buyLeverage;
    private final BigDecimal sellLeverage;
    private final boolean applied;
    private final String message;

    /**
     * Package-private, so callers outside this package must use builder(). No argument is checked,
     * so null leverages and a null message are accepted.
     */
    LeverageSettings(
            BigDecimal buyLeverage,
            BigDecimal sellLeverage,
            boolean applied,
            String message
    ) {
        this.buyLeverage = buyLeverage;
        this.sellLeverage = sellLeverage;
        this.applied = applied;
        this.message = message;
    }

    public static LeverageSettingsBuilder builder() {
        return new LeverageSettingsBuilder();
    }

    public BigDecimal getBuyLeverage() {
        return this.buyLeverage;
    }

    public BigDecimal getSellLeverage() {
        return this.sellLeverage;
    }

    public boolean isApplied() {
        return this.applied;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        // The pattern-matching instanceof makes a null argument or an object of another class
        // return false before any field is read.
        if (!(o instanceof final LeverageSettings other)) return false;
        if (this.isApplied() != other.isApplied()) return false;
        final Object this$buyLeverage = this.getBuyLeverage();
        final Object other$buyLeverage = other.getBuyLeverage();
        // BigDecimal.equals compares scale as well as value, so a leverage of 2.0 and one of 2.00
        // make two settings unequal, and their hash codes usually differ too.
        if (this$buyLeverage == null ? other$buyLeverage != null : !this$buyLeverage.equals(other$buyLeverage)) return false;
        final Object this$sellLeverage = this.getSellLeverage();
        final Object other$sellLeverage = other.getSellLeverage();
        if (this$sellLeverage == null ? other$sellLeverage != null : !this$sellLeverage.equals(other$sellLeverage)) return false;
        final Object this$message = this.getMessage();
        final Object other$message = other.getMessage();
        if (this$message == null ? other$message != null : !this$message.equals(other$message)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // The boolean contributes 79 or 97, and each null field contributes 43. With all fields
        // null and applied false the result runs 1*59+97=156, 156*59+43=9247, 9247*59+43=545616,
        // 545616*59+43=32191387.
        result = result * PRIME + (this.isApplied() ? 79 : 97);
        final Object $buyLeverage = this.getBuyLeverage();
        result = result * PRIME + ($buyLeverage == null ? 43 : $buyLeverage.hashCode());
        final Object $sellLeverage = this.getSellLeverage();
        result = result * PRIME + ($sellLeverage == null ? 43 : $sellLeverage.hashCode());
        final Object $message = this.getMessage();
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "LeverageSettings(buyLeverage=" + this.getBuyLeverage() + ", sellLeverage=" + this.getSellLeverage() + ", applied=" + this.isApplied() + ", message=" + this.getMessage() + ")";
    }

    /**
     * Mutable: each setter overwrites the previous value and returns the same builder. build() may
     * be called again and gives a new instance from whatever the fields hold at that moment.
     */
    public static class LeverageSettingsBuilder {
        private BigDecimal buyLeverage;
        private BigDecimal sellLeverage;
        private boolean applied;
        private String message;

        LeverageSettingsBuilder() {
        }

        public LeverageSettingsBuilder buyLeverage(BigDecimal buyLeverage) {
            this.buyLeverage = buyLeverage;
            return this;
        }

        public LeverageSettingsBuilder sellLeverage(BigDecimal sellLeverage) {
            this.sellLeverage = sellLeverage;
            return this;
        }

        public LeverageSettingsBuilder applied(boolean applied) {
            this.applied = applied;
            return this;
        }

        public LeverageSettingsBuilder message(String message) {
            this.message = message;
            return this;
        }

        public LeverageSettings build() {
            return new LeverageSettings(this.buyLeverage, this.sellLeverage, this.applied, this.message);
        }

        @Override
        public String toString() {
            return "LeverageSettings.LeverageSettingsBuilder(buyLeverage=" + this.buyLeverage + ", sellLeverage=" + this.sellLeverage + ", applied=" + this.applied + ", message=" + this.message + ")";
        }
    }
}
