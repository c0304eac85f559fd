/*
 * Holds the shared sign-in listener for the sign-in fragments and reports attach and detach to it
 * as willShow and willDismiss. Both calls are skipped while no listener is set.
 */
package com.allera.vsportoframework.views.sign.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.allera.vsportoframework.views.sign.SignInFragmentInterface;

/**
 * A simple {@link Fragment} subclass.
 */
public abstract class SignInFragmentBase extends Fragment {

    SignInFragmentInterface mSignInListener;

    public SignInFragmentBase() {
    }

    public void setSignInListener(SignInFragmentInterface mSignInListener) {
        this.mSignInListener = mSignInListener;
    }

    /**
     * Subclasses set the listener in onActivityCreated, which comes after onAttach. So willShow
     * fires only for a listener set before attaching.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (mSignInListener != null) {
            mSignInListener.willShow();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mSignInListener != null) {
            mSignInListener.willDismiss();
        }
    }
}
