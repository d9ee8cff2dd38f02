// Plain stand-in for Google Play services Plus, a sign-in service that cannot be had (Google+ was shut down in 2019):
// only the members the app calls. Sign-in answers with a local account; a share is the intent handed to the
// Google+ app, which a run reads from the started activities.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String uri) {
    }
}
