/*
 * Stand-in for the Facebook login SDK, which signs in only against Facebook's own servers; not the
 * real SDK. The account the user signs in with is set by LoginManager.signInAs (a test or the
 * start plays the user); with none set, a sign-in is cancelled. See README.md.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Answers "me" with the signed-in account's profile, cut to the requested fields.
     */
    public void executeAsync() {
        final JSONObject object = new JSONObject();
        for (String field : mParameters.getString("fields", "id").split(",")) {
            try {
                object.put(field, mAccessToken.mProfile.get(field));
            } catch (JSONException e) {
                // a field the profile does not have is left out
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(object, new GraphResponse());
            }
        });
    }
}
