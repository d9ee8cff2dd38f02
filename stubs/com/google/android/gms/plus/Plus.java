// Plain stand-in for Google Play services Plus, a sign-in service that cannot be had (Google+ was shut down in 2019):
// only the members the app calls. Sign-in answers with a local account; a share is the intent handed to the
// Google+ app, which a run reads from the started activities.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final Accounts AccountApi = new Accounts();
    public static final People PeopleApi = new People();

    public static final class Accounts {
        public void clearDefaultAccount(GoogleApiClient client) {
        }
    }

    public static final class People {
        /** The local account's person, or null when the client is not connected. */
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? new Person("Kamap", "http://plus.example/photo.jpg?sz=50") : null;
        }
    }
}
