/*
 * Stand-in for the maker's shared common library (org.jalrenor.common), which no registry serves.
 * How ExecutionUtils.retry repeats a call: at most maxAttempts attempts, waiting delay before the
 * second one and multiplying the wait by backoffMultiplier after each further failure.
 */
package org.jalrenor.common;

import java.time.Duration;

public final class RetryOptions {
    private final int maxAttempts;
    private final Duration delay;
    private final double backoffMultiplier;

    private RetryOptions(Builder builder) {
        this.maxAttempts = builder.maxAttempts;
        this.delay = builder.delay;
        this.backoffMultiplier = builder.backoffMultiplier;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public Duration getDelay() {
        return delay;
    }

    public double getBackoffMultiplier() {
        return backoffMultiplier;
    }

    public static final class Builder {
        private int maxAttempts = 3;
        private Duration delay = Duration.ofMillis(500);
        private double backoffMultiplier = 2;

        private Builder() {
        }

        public Builder maxAttempts(int maxAttempts) {
            if (maxAttempts < 1) {
                throw new IllegalArgumentException("maxAttempts must be at least 1");
            }
            this.maxAttempts = maxAttempts;
            return this;
        }

        public Builder delay(Duration delay) {
            this.delay = delay;
            return this;
        }

        public Builder backoffMultiplier(double backoffMultiplier) {
            this.backoffMultiplier = backoffMultiplier;
            return this;
        }

        public RetryOptions build() {
            return new RetryOptions(this);
        }
    }
}
