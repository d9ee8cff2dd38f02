// Plain stand-in for the Facebook SDK, a sign-in service that cannot be had (Graph API 2.4, publish_actions and Open
// Graph sharing are gone): only the members the app calls. Login answers with a local token; a share is kept in
// <files>/facebook/shares/ where a run can read it.
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ShareOpenGraphAction {
    private final String actionType;
    private final Map<String, ShareOpenGraphObject> objects;

    private ShareOpenGraphAction(Builder b) {
        actionType = b.actionType;
        objects = new LinkedHashMap<>(b.objects);
    }

    public ShareOpenGraphObject getObject(String key) {
        return objects.get(key);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("action=" + actionType + "\n");
        for (Map.Entry<String, ShareOpenGraphObject> e : objects.entrySet()) {
            s.append("[").append(e.getKey()).append("]\n").append(e.getValue());
        }
        return s.toString();
    }

    public static final class Builder {
        private String actionType;
        private final Map<String, ShareOpenGraphObject> objects = new LinkedHashMap<>();

        public Builder setActionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            objects.put(key, object);
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(this);
        }
    }
}
