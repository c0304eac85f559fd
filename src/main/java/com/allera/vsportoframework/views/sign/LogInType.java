package com.allera.vsportoframework.views.sign;

/**
 * The kinds of sign-in action; each constant names one flow.
 */
public enum LogInType {

	/**
	 * Sign-up
	 */
	SIGN_UP,
	/**
	 * Log in
	 */
	LOGIN,
	/**
	 * Create an account
	 */
    CREATE_ACCOUNT,
    
    /**
     * Log in using a Facebook account
     */
    SOCIAL_FACEBOOK,
    
    /**
     * Log in using a Twitter account
     */
    SOCIAL_TWITTER,
    
    /**
     * Forgot password
     */
    FORGOT_PW,

    
    
}
