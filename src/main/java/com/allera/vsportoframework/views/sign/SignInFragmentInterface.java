/*
 * Callbacks through which sign-in fragments report they will show or dismiss.
 */
package com.allera.vsportoframework.views.sign;

public interface SignInFragmentInterface {

    public void willShow();
    public void willDismiss();

}
