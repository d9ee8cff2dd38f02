// Plain stand-in for the Facebook SDK, a sign-in service that cannot be had (Graph API 2.4, publish_actions and Open
// Graph sharing are gone): only the members the app calls. Login answers with a local token; a share is kept in
// <files>/facebook/shares/ where a run can read it.
package com.facebook;

import android.content.Intent;

/** Login and share answer at once here, so there is never an activity result to hand on. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
