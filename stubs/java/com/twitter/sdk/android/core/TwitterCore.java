/*
 * Stand-in for Twitter Kit and Fabric, which no registry here serves; not the real SDK. The account
 * the user signs in with is set by TwitterAuthClient.signInAs (a test or the start plays the user);
 * with none set, a sign-in fails as a cancelled one does. See README.md.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static TwitterCore sInstance;

    private final SessionManager<TwitterSession> mSessionManager = new SessionManager<>();

    public static synchronized TwitterCore getInstance() {
        if (sInstance == null) {
            sInstance = new TwitterCore();
        }
        return sInstance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return mSessionManager;
    }

    public TwitterApiClient getApiClient() {
        return new TwitterApiClient(mSessionManager.getActiveSession());
    }
}
