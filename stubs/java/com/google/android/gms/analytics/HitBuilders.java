// Stand-in for Google Analytics HitBuilders: builds event hits as parameter maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        /** Sets the category. */
        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        /** Sets the action. */
        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        /** Sets the label. */
        public EventBuilder setLabel(String label) {
            params.put("&el", label);
            return this;
        }

        /** Builds the hit. */
        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
