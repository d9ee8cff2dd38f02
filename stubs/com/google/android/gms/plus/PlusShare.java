// Plain stand-in for Google Play services Plus, a sign-in service that cannot be had (Google+ was shut down in 2019):
// only the members the app calls. Sign-in answers with a local account; a share is the intent handed to the
// Google+ app, which a run reads from the started activities.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public final class PlusShare {
    public static final String GOOGLE_PLUS_PACKAGE = "com.google.android.apps.plus";

    /** Builds the send intent for the Google+ app: one stream gives ACTION_SEND, more give ACTION_SEND_MULTIPLE. */
    public static final class Builder {
        private final ArrayList<Uri> streams = new ArrayList<>();
        private String type;
        private CharSequence text;

        public Builder(Activity activity) {
        }

        public Builder addStream(Uri stream) {
            streams.add(stream);
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Intent getIntent() {
            Intent intent = new Intent(streams.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            intent.setPackage(GOOGLE_PLUS_PACKAGE);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (streams.size() > 1) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            } else if (streams.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
            }
            return intent;
        }
    }
}
