/*
 * Stand-in for the Facebook login SDK, which signs in only against Facebook's own servers; not the
 * real SDK. The account the user signs in with is set by LoginManager.signInAs (a test or the
 * start plays the user); with none set, a sign-in is cancelled. See README.md.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    private static LoginManager sInstance;
    private static JSONObject sAccount;
    private static String sToken;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * Plays the user: the Facebook account that the next sign-in uses; null signs out.
     */
    public static void signInAs(String id, String firstName, String lastName, String email, String token) {
        if (id == null) {
            sAccount = null;
            return;
        }
        try {
            sAccount = new JSONObject().put("id", id).put("first_name", firstName)
                    .put("last_name", lastName).put("email", email);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        sToken = token;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = mCallback;
        final JSONObject account = sAccount;
        final String token = sToken;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken(token, account)));
                }
            }
        });
    }
}
