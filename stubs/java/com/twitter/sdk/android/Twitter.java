/*
 * Stand-in for Twitter Kit and Fabric, which no registry here serves; not the real SDK. The account
 * the user signs in with is set by TwitterAuthClient.signInAs (a test or the start plays the user);
 * with none set, a sign-in fails as a cancelled one does. See README.md.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    public Twitter(TwitterAuthConfig authConfig) {
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return TwitterCore.getInstance().getSessionManager();
    }
}
