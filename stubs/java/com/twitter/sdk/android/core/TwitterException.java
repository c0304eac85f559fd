/*
 * Stand-in for Twitter Kit and Fabric, which no registry here serves; not the real SDK. The account
 * the user signs in with is set by TwitterAuthClient.signInAs (a test or the start plays the user);
 * with none set, a sign-in fails as a cancelled one does. See README.md.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
