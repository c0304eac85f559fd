/*
 * Stand-in for the Facebook login SDK, which signs in only against Facebook's own servers; not the
 * real SDK. The account the user signs in with is set by LoginManager.signInAs (a test or the
 * start plays the user); with none set, a sign-in is cancelled. See README.md.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
