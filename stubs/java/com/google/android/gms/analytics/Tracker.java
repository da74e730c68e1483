// Stand-in for the Google Analytics Tracker: keeps the screen name and the hits it is sent; no network.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets the screen name sent with every following hit. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Records a hit, with the tracking id and the current screen name added. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<>();
        recorded.put("&tid", trackingId);
        if (screenName != null) {
            recorded.put("&cd", screenName);
        }
        recorded.putAll(hit);
        hits.add(recorded);
    }
}
