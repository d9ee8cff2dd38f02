// Plain stand-in for the Facebook SDK, a sign-in service that cannot be had (Graph API 2.4, publish_actions and Open
// Graph sharing are gone): only the members the app calls. Login answers with a local token; a share is kept in
// <files>/facebook/shares/ where a run can read it.
package com.facebook.share;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Posts without a dialog: the content is written to <files>/facebook/shares/<post id>.txt. */
public final class ShareApi {

    public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
        if (AccessToken.getCurrentAccessToken() == null) {
            callback.onError(new FacebookException("not logged in"));
            return;
        }
        try {
            callback.onSuccess(new Sharer.Result(keep(content)));
        } catch (IOException e) {
            callback.onError(new FacebookException(e.toString()));
        }
    }

    /** The folder the shares are kept in. */
    public static File sharesFolder() {
        return new File(FacebookSdk.getApplicationContext().getFilesDir(), "facebook/shares");
    }

    static String keep(ShareContent content) throws IOException {
        File folder = sharesFolder();
        folder.mkdirs();
        String postId = "local_" + System.currentTimeMillis() + "_" + folder.list().length;
        try (OutputStream out = new FileOutputStream(new File(folder, postId + ".txt"))) {
            out.write(content.toString().getBytes(StandardCharsets.UTF_8));
        }
        return postId;
    }
}
