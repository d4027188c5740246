/*
 * Stand-in for Google Analytics for Android's HitBuilders (com.google.android.gms.analytics), which no package
 * registry serves: EventBuilder builds an event hit as the parameter map Tracker.send takes, with the Measurement
 * Protocol names: "&t" = "event", "&ec" category, "&ea" action, "&el" label.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> mParams = new HashMap<>();

        public EventBuilder() {
            mParams.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }
}
