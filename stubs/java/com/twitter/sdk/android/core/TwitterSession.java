/*
 * Stand-in for Twitter Kit and Fabric, which no registry here serves; not the real SDK. The account
 * the user signs in with is set by TwitterAuthClient.signInAs (a test or the start plays the user);
 * with none set, a sign-in fails as a cancelled one does. See README.md.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;

public class TwitterSession {

    private final TwitterAuthToken mAuthToken;
    final User mUser;

    public TwitterSession(TwitterAuthToken authToken, User user) {
        mAuthToken = authToken;
        mUser = user;
    }

    public TwitterAuthToken getAuthToken() {
        return mAuthToken;
    }
}
