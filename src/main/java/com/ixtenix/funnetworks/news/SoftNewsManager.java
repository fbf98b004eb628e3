package com.ixtenix.funnetworks.news;

/**
 * The news reporting types that the grid logs through.
 */
public class SoftNewsManager {
    /**
     * Implemented by the app's activity to receive the grid's events.
     */
    public static interface NewsReportingClient {
        Report getReport();
    }

    public static interface Report {
        void logEvent(String event, String... data);

        void gridDownloadFailed(boolean hadInternetConnection, StringBuilder errorResponse);
    }
}
