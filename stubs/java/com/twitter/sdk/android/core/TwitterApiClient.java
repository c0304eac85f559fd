/*
 * Stand-in for Twitter Kit and Fabric, which no registry here serves; not the real SDK. The account
 * the user signs in with is set by TwitterAuthClient.signInAs (a test or the start plays the user);
 * with none set, a sign-in fails as a cancelled one does. See README.md.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.AccountService;

public class TwitterApiClient {

    private final TwitterSession mSession;

    TwitterApiClient(TwitterSession session) {
        mSession = session;
    }

    public AccountService getAccountService() {
        return new AccountService(mSession == null ? null : mSession.mUser);
    }
}
