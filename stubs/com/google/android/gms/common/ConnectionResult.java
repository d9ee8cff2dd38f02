// Plain stand-in for Google Play services Plus, a sign-in service that cannot be had (Google+ was shut down in 2019):
// only the members the app calls. Sign-in answers with a local account; a share is the intent handed to the
// Google+ app, which a run reads from the started activities.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** No account chooser exists here, so there is never a resolution. */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
