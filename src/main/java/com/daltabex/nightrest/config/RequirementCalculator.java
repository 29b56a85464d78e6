/*
 * Turns an online count and a sleeping count into the number of sleepers needed, based on
 * sleep.mode, and wraps both in an immutable Result. A required value of 0 means skipping is
 * blocked, which happens when nobody is online or fewer than sleep.minimum-online players are.
 * Negative sleeping counts are stored as 0.
 */
package com.daltabex.nightrest.config;

import org.bukkit.configuration.file.FileConfiguration;

public final class RequirementCalculator {

    private RequirementCalculator() {
    }

    public static Result calculate(FileConfiguration configuration, int online, int sleeping) {
        if (online <= 0) {
            return new Result(0, Math.max(0, sleeping));
        }

        // Floored at 1, so a configured value of 0 or below never blocks skipping.
        int minimumOnline = Math.max(1, configuration.getInt("sleep.minimum-online", 1));
        if (online < minimumOnline) {
            return new Result(0, Math.max(0, sleeping));
        }

        String mode = configuration.getString("sleep.mode", "single");
        int required;
        // Percentage is clamped to 1..100 and the division uses 100.0 to avoid integer truncation;
        // for example, 5 online at 50% gives ceil(2.5) = 3.
        if ("percentage".equalsIgnoreCase(mode)) {
            int percentage = clamp(configuration.getInt("sleep.percentage", 50), 1, 100);
            required = (int) Math.ceil(online * percentage / 100.0D);
            required = Math.max(1, required);
        } else if ("amount".equalsIgnoreCase(mode)) {
            required = Math.max(1, configuration.getInt("sleep.amount", 1));
        } else {
            // Any other mode string, including single, needs one sleeper.
            required = 1;
        }

        // A lone player can always skip alone, which overrides amount mode; for example, amount 2
        // with 1 online requires 1.
        if (online == 1) {
            required = 1;
        }

        return new Result(required, Math.max(0, sleeping));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static final class Result {

        private final int required;
        private final int sleeping;

        public Result(int required, int sleeping) {
            this.required = required;
            this.sleeping = sleeping;
        }

        public int getRequired() {
            return required;
        }

        public int getSleeping() {
            return sleeping;
        }

        /**
         * The required > 0 check keeps the blocked case from counting as reached, even though 0
         * sleeping is >= 0.
         */
        public boolean isReached() {
            return required > 0 && sleeping >= required;
        }

        /**
         * Never negative; for example, 4 sleeping against 3 required gives 0.
         */
        public int getRemaining() {
            return Math.max(0, required - sleeping);
        }
    }
}
