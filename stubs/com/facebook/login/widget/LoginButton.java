// Plain stand-in for the Facebook SDK, a sign-in service that cannot be had (Graph API 2.4, publish_actions and Open
// Graph sharing are gone): only the members the app calls. Login answers with a local token; a share is kept in
// <files>/facebook/shares/ where a run can read it.
// The SDK's login button (a widget the layout holds): a tap logs in through LoginManager, whose registered callback
// gets the result.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.Collections;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(activity(), Collections.singletonList("public_profile"));
            }
        });
    }

    private Activity activity() {
        Context c = getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return (Activity) c;
    }
}
