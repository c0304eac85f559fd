/*
 * Stand-in for Twitter Kit and Fabric, which no registry here serves; not the real SDK. The account
 * the user signs in with is set by TwitterAuthClient.signInAs (a test or the start plays the user);
 * with none set, a sign-in fails as a cancelled one does. See README.md.
 */
package com.twitter.sdk.android.core.services;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.User;

public class AccountService {

    private final User mUser;

    public AccountService(User user) {
        mUser = user;
    }

    /**
     * Answers with the signed-in account; the email is left out unless includeEmail is set.
     */
    public void verifyCredentials(Boolean includeEntities, final Boolean includeEmail, final Callback<User> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mUser == null) {
                    callback.failure(new TwitterException("Not signed in"));
                } else {
                    callback.success(new Result<>(includeEmail ? mUser
                            : new User(mUser.id, mUser.name, null)));
                }
            }
        });
    }
}
