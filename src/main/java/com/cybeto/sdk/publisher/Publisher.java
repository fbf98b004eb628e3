package com.cybeto.sdk.publisher;

public class Publisher {
    /** Which app offers to fetch; fetchConfig sends getValue() - 1, or nothing for ANY. */
    public enum AppOffersType {
        ANY(0);

        private final int value;

        AppOffersType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
