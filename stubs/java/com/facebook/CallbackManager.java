/*
 * Stand-in for the Facebook login SDK, which signs in only against Facebook's own servers; not the
 * real SDK. The account the user signs in with is set by LoginManager.signInAs (a test or the
 * start plays the user); with none set, a sign-in is cancelled. See README.md.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
