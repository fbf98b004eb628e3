/*
 * Nests the field names used by a publisher configuration's advertiser query.
 */
package com.cybeto.sdk.publisher;

public class PublisherConfiguration {
    public static class AdvertisersQuery {
        public enum QueryAdvertiserFields {
            /** "startTime,durationSecs" pairs separated by ";". */
            SESSIONS
        }
    }
}
