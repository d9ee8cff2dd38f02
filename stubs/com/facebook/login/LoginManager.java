// Plain stand-in for the Facebook SDK, a sign-in service that cannot be had (Graph API 2.4, publish_actions and Open
// Graph sharing are gone): only the members the app calls. Login answers with a local token; a share is kept in
// <files>/facebook/shares/ where a run can read it.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Every login succeeds at once with a local token holding the asked permissions (plus the earlier ones). */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    private void logIn(Collection<String> permissions) {
        Set<String> granted = new HashSet<>(permissions);
        AccessToken old = AccessToken.getCurrentAccessToken();
        if (old != null) {
            granted.addAll(old.getPermissions());
        }
        AccessToken token = new AccessToken("local-" + UUID.randomUUID(), granted,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        if (Profile.getCurrentProfile() == null) {
            Profile.setCurrentProfile(new Profile("local", "Kamap", "Kamap"));
        }
        if (callback != null) {
            callback.onSuccess(new LoginResult());
        }
    }
}
