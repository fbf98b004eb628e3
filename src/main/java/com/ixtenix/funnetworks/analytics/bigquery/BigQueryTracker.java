package com.ixtenix.funnetworks.analytics.bigquery;

/**
 * The app's analytics tracker, handed in through GridManager.setBigQueryTracker.
 */
public interface BigQueryTracker {
    /**
     * Queues the event; sendNow asks for it to be sent at once.
     */
    void addEvent(BigQueryEvent event, boolean sendNow);

    /**
     * Sends the queued events; the two flags are the grid's flush requests.
     */
    void sendEvents(boolean flush, boolean flushAll);
}
