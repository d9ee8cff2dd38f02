// Plain stand-in for the Facebook SDK, a sign-in service that cannot be had (Graph API 2.4, publish_actions and Open
// Graph sharing are gone): only the members the app calls. Login answers with a local token; a share is kept in
// <files>/facebook/shares/ where a run can read it.
package com.facebook;

public final class Profile {
    private static Profile current;

    private final String id;
    private final String firstName;
    private final String name;

    public Profile(String id, String firstName, String name) {
        this.id = id;
        this.firstName = firstName;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        ProfileTracker.notifyChanged(old, profile);
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getName() {
        return name;
    }
}
