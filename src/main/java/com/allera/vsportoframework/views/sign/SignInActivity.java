/*
 * Runs the sign-in flow by swapping fragments in one container: an options screen, sign-in and
 * register forms, an email login form and a forgot-password form. Before each forward step, the
 * current LogInType name is pushed on a stack, and Back pops it to restore the step and the title.
 * Facebook and Twitter logins fetch the profile from the provider and store it in mLoginParams.
 * Form submission merges the visible form's fields into that same map. callUserRequest then picks
 * the server request from mLoginType. Server results arrive through postUserCallback: success
 * caches the user and finishes with RESULT_OK, while failure shows a toast or, for a rejected
 * social login, opens a form carrying the provider params.
 */
package com.allera.vsportoframework.views.sign;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.allera.vsportoframework.R;
import com.allera.vsportoframework.config.VSCache;
import com.allera.vsportoframework.models.PasswordResetResponse;
import com.allera.vsportoframework.models.User;
import com.allera.vsportoframework.network.RequestManager;
import com.allera.vsportoframework.views.sign.fragments.AuthOptionFragment;
import com.allera.vsportoframework.views.sign.fragments.ForgotFragment;
import com.allera.vsportoframework.views.sign.fragments.LogInFragment;
import com.allera.vsportoframework.views.sign.fragments.SignInFragment;
import com.allera.vsportoframework.views.sign.fragments.SignInFragmentBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignInActivity extends AppCompatActivity
        implements View.OnClickListener,SignInFragmentInterface,ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Tags let onClick and loginFailure find a fragment already in the manager and reuse it
     * instead of building a new one.
     */
    private static String USERNAME_SIGN_FRAGMENT_TAG = "USERNAME_SIGN_FRAGMENT_TAG";
    private static String SIGN_FRAGMENT_TAG = "SIGN_FRAGMENT_TAG";
    private static String REGISTER_FRAGMENT_TAG = "REGISTER_FRAGMENT_TAG";
    private static String LOGIN_FRAGMENT_TAG = "LOGIN_FRAGMENT_TAG";
    private static String FORGOT_FRAGMENT_TAG = "FORGOT_FRAGMENT_TAG";

    /**
     * Argument key under which each form receives the LogInType it was opened for.
     * LOGIN_PARAMS_KEY carries the provider params to the username form.
     */
    public static String LOGIN_TYPE_KEY = "LOGIN_TYPE_KEY";
    public static String LOGIN_PARAMS_KEY = "LOGIN_PARAMS_KEY";

    /**
     * Current step. It selects the server request in callUserRequest and the title in setTitle,
     * and it starts at SIGN_UP for the options screen.
     */
    private LogInType mLoginType = LogInType.SIGN_UP;
    /**
     * Names of earlier steps, pushed before each forward navigation and popped in onBackPressed.
     * onCreate seeds it with SIGN_UP, so the first Back from the options screen still finds an
     * entry.
     */
    private Stack<String> mTypeStack;

    private TextView mActivityTitle;
    private ImageView mBackgroundView,mBackgroundBlurView;

    protected AuthOptionFragment mAuthOptionFragment;
    /**
     * The form whose fields are read when login_button is pressed. It is set when the email form
     * or the username form is shown.
     */
    private LogInFragment mCurrentLoginFragment = null;

    private CallbackManager mFbCallbackManager;
    private FacebookCallback<LoginResult> mFacebookCallback;
    private TwitterAuthClient mTwitterAuthClient;
    /**
     * Request body shared by every request path. It is built from the provider profile for social
     * logins, from form fields otherwise, or from the single email for a password reset.
     */
    private HashMap<String,String> mLoginParams;

    /**
     * Replaced on each callUserRequest and dismissed by the success and failure handlers.
     */
    private ProgressDialog progressDialog;

    /**
     * Shared by the social, register and username/password requests, since all three return a
     * User.
     */
    private retrofit.Callback<User> postUserCallback = new retrofit.Callback<User>() {
        @Override
        public void success(User user, Response response) {
            loginSuccess(user);
        }

        @Override
        public void failure(RetrofitError error) {
            loginFailure(error.getResponse());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);

        // Kept as a field because onActivityResult must hand the result to this same client to
        // finish the Twitter authorize flow.
        mTwitterAuthClient = new TwitterAuthClient();

        mFacebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Captured before the asynchronous Graph request so that the callback can send it
                // along with the profile fields.
                final String facebookToken = loginResult.getAccessToken().getToken();
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object,GraphResponse response) {
                                // The type is set only once the profile arrives, so
                                // callUserRequest below routes to loginWithSocial.
                                mLoginType = LogInType.SOCIAL_FACEBOOK;
                                String email = null;
                                String firstName = null;
                                String lastName = null;
                                String facebookId = null;
                                // The email is null when the user declines it. The other fields
                                // are read in order, so one that fails to parse leaves it and every
                                // field after it null. Null values still go into the params.
                                try {
                                    email = object.optString("email", null);
                                    firstName = object.getString("first_name");
                                    lastName = object.getString("last_name");
                                    facebookId = object.getString("id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mLoginParams = new HashMap<>();
                                mLoginParams.put("facebook_token",facebookToken);
                                mLoginParams.put("facebook_id",facebookId);
                                mLoginParams.put("first_name",firstName);
                                mLoginParams.put("last_name",lastName);
                                mLoginParams.put("email",email);
                                callUserRequest();
                            }
                        });
                // Limits the Graph response to the four fields that onCompleted reads.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "email,first_name,last_name,id");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // Cancel and error both leave the activity on its current screen without showing any
            // message.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
            }
        };

        mActivityTitle = (TextView) findViewById(R.id.sign_in_activity_title);
        mBackgroundView = (ImageView) findViewById(R.id.sign_in_background);
        // The listener fires after layout, when the background has a size that Blurry can capture.
        // onGlobalLayout removes it after the first call.
        mBackgroundView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mBackgroundBlurView = (ImageView) findViewById(R.id.sign_in_background_blur);

        // Facebook results reach this manager through onActivityResult. The login callback is
        // registered on it only when the Facebook button is pressed.
        mFbCallbackManager = CallbackManager.Factory.create();

        mTypeStack = new Stack<>();
        mTypeStack.add(mLoginType.name());

        // Created on every onCreate with this activity as listener. It is placed in the container
        // only without saved state, because otherwise the fragment manager restores the fragment
        // that was shown.
        mAuthOptionFragment = new AuthOptionFragment();
        mAuthOptionFragment.setSignInListener(this);

        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.sign_container, mAuthOptionFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Each navigation branch pushes the current step before changing mLoginType, so Back can
        // restore it.
        int buttonId = v.getId();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (buttonId == R.id.sign_button) {
            // Example: from the options screen, SIGN_UP is pushed and the form opens as LOGIN.
            // Back then pops SIGN_UP and resets the title.
            mTypeStack.add(mLoginType.name());
            mLoginType = LogInType.LOGIN;
            SignInFragmentBase signFragment = (SignInFragmentBase) fragmentManager.findFragmentByTag(SIGN_FRAGMENT_TAG);
            if (signFragment == null) {
                signFragment = new SignInFragment();
            }
            signFragment.setSignInListener(this);
            // A reused instance keeps its arguments Bundle, which is cleared and refilled in
            // place, because setArguments is refused once a fragment is active.
            Bundle bundle = signFragment.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
                signFragment.setArguments(bundle);
            } else {
                bundle.clear();
            }
            bundle.putSerializable(LOGIN_TYPE_KEY, mLoginType);
            fragmentManager.beginTransaction().replace(R.id.sign_container, signFragment, SIGN_FRAGMENT_TAG).addToBackStack(null).commit();
        } else if (buttonId == R.id.register_button) {
            mTypeStack.add(mLoginType.name());
            mLoginType = LogInType.CREATE_ACCOUNT;
            SignInFragmentBase registerFragment = (SignInFragmentBase) fragmentManager.findFragmentByTag(REGISTER_FRAGMENT_TAG);
            if (registerFragment == null) {
                registerFragment = new SignInFragment();
            }
            registerFragment.setSignInListener(this);
            Bundle bundle = registerFragment.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
                registerFragment.setArguments(bundle);
            } else {
                bundle.clear();
            }
            bundle.putSerializable(LOGIN_TYPE_KEY, mLoginType);
            fragmentManager.beginTransaction().replace(R.id.sign_container, registerFragment, REGISTER_FRAGMENT_TAG).addToBackStack(null).commit();
        } else if (buttonId == R.id.facebook_button) {
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.registerCallback(mFbCallbackManager,mFacebookCallback);
            // The outcome comes back through mFbCallbackManager in onActivityResult, then reaches
            // mFacebookCallback.
            loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email"));
        } else if (buttonId == R.id.twitter_button) {
            mTwitterAuthClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> twitterSessionResult) {
                    // The token is read from the session manager's active session, not from
                    // twitterSessionResult.
                    TwitterSession session = Twitter.getSessionManager().getActiveSession();
                    TwitterAuthToken authToken = session.getAuthToken();
                    final String twitterToken = authToken.token;
                    TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient();
                    // The returned user record supplies email, name and id. Twitter's single name
                    // goes into first_name, and no last_name key is sent.
                    twitterApiClient.getAccountService().verifyCredentials(true,true,new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.models.User>() {
                        @Override
                        public void success(Result<com.twitter.sdk.android.core.models.User> result) {
                            mLoginType = LogInType.SOCIAL_TWITTER;
                            String email = result.data.email;
                            String firstName = result.data.name;
                            String twitterId = String.valueOf(result.data.id);
                            mLoginParams = new HashMap<>();
                            mLoginParams.put("twitter_token",twitterToken);
                            mLoginParams.put("twitter_id",twitterId);
                            mLoginParams.put("first_name",firstName);
                            mLoginParams.put("email",email);
                            callUserRequest();
                        }

                        @Override
                        public void failure(TwitterException e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void failure(TwitterException e) {
                    e.printStackTrace();
                }
            });
        } else if (buttonId == R.id.email_button) {
            // Unlike the other branches, this one leaves mLoginType unchanged and pushes it after
            // filling the arguments, so the form receives the current step. It also records the
            // form as mCurrentLoginFragment for login_button.
            SignInFragmentBase loginFragment = (SignInFragmentBase) fragmentManager.findFragmentByTag(LOGIN_FRAGMENT_TAG);
            if (loginFragment == null) {
                loginFragment = new LogInFragment();
            }
            loginFragment.setSignInListener(this);
            mCurrentLoginFragment = (LogInFragment) loginFragment;
            Bundle bundle = loginFragment.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
                loginFragment.setArguments(bundle);
            } else {
                bundle.clear();
            }
            bundle.putSerializable(LOGIN_TYPE_KEY, mLoginType);
            mTypeStack.add(mLoginType.name());
            fragmentManager.beginTransaction().replace(R.id.sign_container, loginFragment, LOGIN_FRAGMENT_TAG).addToBackStack(null).commit();
        } else if (buttonId == R.id.login_button) {
            // Collects the params for the current step, then refuses to send them if any value is
            // an empty string.
            boolean hasMissingFields = false;
            if (mLoginType != LogInType.FORGOT_PW) {
                if (mCurrentLoginFragment != null) {
                    HashMap<String,String> loginFragmentParams = mCurrentLoginFragment.getEditTextValues();
                    // Social logins keep the params received from the provider
                    if (mLoginType != LogInType.SOCIAL_FACEBOOK && mLoginType != LogInType.SOCIAL_TWITTER) {
                        mLoginParams = new HashMap<>();
                    }
                    // With a social type, the form's values are added to the provider keys and
                    // replace any with the same name.
                    if (loginFragmentParams != null && mLoginParams != null) {
                        for (String key : loginFragmentParams.keySet()) {
                            mLoginParams.put(key,loginFragmentParams.get(key));
                        }
                    }
                }
            } else {
                // In the forgot-password step the map holds only the email from ForgotFragment.
                ForgotFragment forgotFragment = (ForgotFragment) fragmentManager.findFragmentByTag(FORGOT_FRAGMENT_TAG);
                if (forgotFragment != null) {
                    mLoginParams = new HashMap<>();
                    mLoginParams.put("email",forgotFragment.getUserEmail());
                }
            }
            // Only empty strings count as missing, not nulls. For example, a null Facebook email
            // passes, but a blank text field blocks the request and shows the toast.
            for (String key : mLoginParams.keySet()) {
                if (mLoginParams.get(key) != null && mLoginParams.get(key).isEmpty()) {
                    hasMissingFields = true;
                }
            }
            if (!hasMissingFields) {
                callUserRequest();
            } else {
                Toast.makeText(this, getString(R.string.label_invalid_fields), Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.forgot_pw_button) {
            mTypeStack.add(mLoginType.name());
            mLoginType = LogInType.FORGOT_PW;
            // No arguments are set here, so this form is shown without LOGIN_TYPE_KEY.
            SignInFragmentBase forgotFragment = (SignInFragmentBase) this.getSupportFragmentManager().findFragmentByTag(FORGOT_FRAGMENT_TAG);
            if (forgotFragment == null) {
                forgotFragment = new ForgotFragment();
            }
            forgotFragment.setSignInListener(this);
            this.getSupportFragmentManager().beginTransaction().replace(R.id.sign_container,forgotFragment,FORGOT_FRAGMENT_TAG).addToBackStack(null).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Restores the step and title before popping the fragment, so the title matches the screen
        // that Back returns to. On the options screen the final pop then lets super close the
        // activity.
        if (mTypeStack.size() > 0) {
            mLoginType = LogInType.valueOf(mTypeStack.pop());
            setTitle(mLoginType);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both SDK handlers. This is how the Facebook and Twitter login flows
        // report back.
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Caches the user, then finishes with RESULT_OK for the activity that started this one.
     */
    private void loginSuccess(User user) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        VSCache.getInstance().setUser(user);
        SignInActivity.this.setResult(RESULT_OK);
        this.finish();
    }

    private void loginFailure(Response response) {
        boolean displayError = true;
        progressDialog.dismiss();
        // Network errors carry no response
        switch (response != null ? response.getStatus() : 0) {
            // Only 400 has its own handling. Any other status, and 0 when there is no response,
            // ends in the generic toast.
            case 200:
                break;
            case 400:
                // A social login the server rejects goes on to the username form
                if (mLoginType == LogInType.SOCIAL_FACEBOOK || mLoginType == LogInType.SOCIAL_TWITTER) {
                    displayError = false;
                    // A form found by its tag is the one on screen (a taken username): it stays
                    // as it is, with the provider params.
                    SignInFragmentBase logInFragment = (SignInFragmentBase) this.getSupportFragmentManager().findFragmentByTag(USERNAME_SIGN_FRAGMENT_TAG);
                    if (logInFragment != null) {
                        break;
                    }
                    // The new username form receives the social type and the provider params.
                    // Submitting it in onClick keeps the provider map and adds the form fields to
                    // it.
                    logInFragment = new LogInFragment();
                    logInFragment.setSignInListener(this);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(LOGIN_TYPE_KEY,mLoginType);
                    bundle.putSerializable(LOGIN_PARAMS_KEY,mLoginParams);
                    logInFragment.setArguments(bundle);
                    mCurrentLoginFragment = (LogInFragment) logInFragment;
                    // mLoginType stays the social type here. Back from this form restores the
                    // step of the options screen it was opened from.
                    Bundle shownArguments = this.getSupportFragmentManager().findFragmentById(R.id.sign_container).getArguments();
                    mTypeStack.add(((LogInType) shownArguments.getSerializable(LOGIN_TYPE_KEY)).name());
                    this.getSupportFragmentManager().beginTransaction().replace(R.id.sign_container,logInFragment,USERNAME_SIGN_FRAGMENT_TAG).addToBackStack(null).commit();
                }
                break;
            case 401:
                break;
            case 403:
                break;
            case 500:
                break;
        }
        if (displayError) {
            Toast.makeText(this, getString(R.string.label_something_went_wrong) , Toast.LENGTH_LONG).show();
        }
    }

    private void callUserRequest() {
        // Each call creates a new dialog and overwrites the field. The handlers dismiss whichever
        // dialog the field holds when they run.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.label_progress_loading));
        progressDialog.show();
        // Both social types use one server call, and the provider is told apart only by the keys
        // in mLoginParams (facebook_* or twitter_*).
        switch (mLoginType) {
            case SOCIAL_FACEBOOK:
                loginWithSocial();
                break;
            case SOCIAL_TWITTER:
                loginWithSocial();
                break;
            case CREATE_ACCOUNT:
                registerNewUser();
                break;
            case LOGIN:
                loginUserByUsernameAndPassword();
                break;
            case FORGOT_PW:
                sendForgotEmail();
                break;
        }
    }

    private void loginWithSocial() {
        RequestManager.loginWithSocial(mLoginParams,postUserCallback);
    }

    private void registerNewUser() {
        RequestManager.registerNewUser(mLoginParams,postUserCallback);
    }

    private void loginUserByUsernameAndPassword() {
        RequestManager.loginUserByUsernameAndPassword(mLoginParams,postUserCallback);
    }

    private void sendForgotEmail()
    {
        // Uses its own callback, since the reply is a PasswordResetResponse rather than a User.
        RequestManager.sendForgetPasswordEmail(mLoginParams, new retrofit.Callback<PasswordResetResponse>() {
            @Override
            public void success(PasswordResetResponse passwordReset, Response response) {
                if(progressDialog != null)
                    progressDialog.dismiss();
                // Success returns to the previous fragment, as Back does.
                onBackPressed();
            }

            @Override
            public void failure(RetrofitError error) {
                if(progressDialog != null)
                    progressDialog.dismiss();
                // A failed reset leaves the forgot form and the step as they were, so the user can
                // retry.
                Toast.makeText(SignInActivity.this, getString(R.string.label_something_went_wrong), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Fragment callback that sets the title from mLoginType, which onClick has already switched
     * before starting the transaction.
     */
    @Override
    public void willShow() {
        setTitle(mLoginType);
    }

    @Override
    public void willDismiss() {

    }

    /**
     * SIGN_UP, both social types and any other value all show the sign-up title.
     */
    private void setTitle(LogInType loginType) {
        switch (loginType) {
            case SOCIAL_FACEBOOK:
                mActivityTitle.setText(getString(R.string.title_sign_up));
                break;
            case SOCIAL_TWITTER:
                mActivityTitle.setText(getString(R.string.title_sign_up));
                break;
            case CREATE_ACCOUNT:
                mActivityTitle.setText(getString(R.string.title_create_account));
                break;
            case LOGIN:
                mActivityTitle.setText(getString(R.string.title_sign_in));
                break;
            case FORGOT_PW:
                mActivityTitle.setText(getString(R.string.title_forgot_password));
                break;
            case SIGN_UP:
                mActivityTitle.setText(getString(R.string.title_sign_up));
                break;
            default:
                mActivityTitle.setText(getString(R.string.title_sign_up));
                break;
        }
    }

    @Override
    public void onGlobalLayout() {
        // Blurs a downsampled copy of the background (radius 16, sampling 2) into the overlay
        // view. Removing the listener right after makes this run once, since global layout fires
        // on every layout pass.
        Blurry.with(this).radius(16).sampling(2).capture(mBackgroundView).into(mBackgroundBlurView);
        mBackgroundView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that Calligraphy can apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
