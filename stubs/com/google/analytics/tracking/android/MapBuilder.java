// Stand-in for Google Analytics v3's MapBuilder: builds the hit's parameter map; nothing is sent.
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mMap = new HashMap<String, String>();

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public MapBuilder set(String key, String value) {
        mMap.put(key, value);
        return this;
    }

    public MapBuilder setAll(Map<String, String> params) {
        mMap.putAll(params);
        return this;
    }

    /** Copies the utm_ campaign parameters of the url into their hit fields. */
    public MapBuilder setCampaignParamsFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String[][] fields = {{"utm_source", "&cs"}, {"utm_medium", "&cm"}, {"utm_campaign", "&cn"},
                {"utm_term", "&ck"}, {"utm_content", "&cc"}};
        for (String[] field : fields) {
            String value = uri.getQueryParameter(field[0]);
            if (value != null) {
                mMap.put(field[1], value);
            }
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
