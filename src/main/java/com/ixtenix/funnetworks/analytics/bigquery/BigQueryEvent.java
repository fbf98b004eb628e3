/*
 * Builds one analytics event: a Builder collects group id, action and key–value pairs, and build
 * stamps the app's package and the current time.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

/**
 * One analytics event: its group id, action, app and values.
 */
public class BigQueryEvent {
    public final String gid;
    public final String action;
    public final String appId;
    public final long timestamp;
    public final Map<String, Object> values;

    /**
     * appId and timestamp are taken when build runs. values is the builder's own map, so later
     * puts on that builder also show in events it already built.
     */
    private BigQueryEvent(Builder builder, Context context) {
        gid = builder.gid;
        action = builder.action;
        appId = context.getPackageName();
        timestamp = System.currentTimeMillis();
        values = builder.values;
    }

    public static class Builder {
        private final String gid;
        private final String action;
        /**
         * A TreeMap keeps the keys sorted; a null key throws NullPointerException.
         */
        private final Map<String, Object> values = new TreeMap<String, Object>();

        public Builder(String gid, String action) {
            this.gid = gid;
            this.action = action;
        }

        public Builder put(String key, Object value) {
            // Putting an existing key replaces its earlier value.
            values.put(key, value);
            return this;
        }

        public BigQueryEvent build(Context context) {
            return new BigQueryEvent(this, context);
        }
    }
}
