// Plain stand-in for Google Play services Plus, a sign-in service that cannot be had (Google+ was shut down in 2019):
// only the members the app calls. Sign-in answers with a local account; a share is the intent handed to the
// Google+ app, which a run reads from the started activities.
package com.google.android.gms.plus.model.people;

public final class Person {
    private final String displayName;
    private final Image image;

    public Person(String displayName, String imageUrl) {
        this.displayName = displayName;
        this.image = new Image(imageUrl);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Image getImage() {
        return image;
    }

    public static final class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
