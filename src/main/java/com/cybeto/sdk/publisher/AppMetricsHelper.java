package com.cybeto.sdk.publisher;

public class AppMetricsHelper {
    /** An app's usage figures sent to the back end. */
    public static class Result {
        public int sessionCount;
        public long sessionDuration;
        public int daysAvailable;
    }
}
