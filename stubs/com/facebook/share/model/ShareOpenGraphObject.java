// Plain stand-in for the Facebook SDK, a sign-in service that cannot be had (Graph API 2.4, publish_actions and Open
// Graph sharing are gone): only the members the app calls. Login answers with a local token; a share is kept in
// <files>/facebook/shares/ where a run can read it.
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ShareOpenGraphObject {
    private final Map<String, Object> properties;

    private ShareOpenGraphObject(Builder b) {
        properties = new LinkedHashMap<>(b.properties);
    }

    public Object get(String key) {
        return properties.get(key);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            s.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return s.toString();
    }

    public static final class Builder {
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public Builder putDouble(String key, double value) {
            properties.put(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
