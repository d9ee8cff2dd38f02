// Plain stand-in for the Facebook SDK, a sign-in service that cannot be had (Graph API 2.4, publish_actions and Open
// Graph sharing are gone): only the members the app calls. Login answers with a local token; a share is kept in
// <files>/facebook/shares/ where a run can read it.
// There is no Facebook app to show the dialog, so canShow answers false; show() keeps the share like ShareApi.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        ShareApi.share(content, callback);
    }
}
