/*
 * Drives SignInActivity as the main screen's menu opens it, under Robolectric. Facebook and
 * Twitter accounts are played through LoginManager.signInAs and TwitterAuthClient.signInAs, and
 * the backend is reached through the AppHost rule's server, whose request log the tests read. Each
 * test starts signed out in setUp with the sign-in activity open, then moves through its steps by
 * tapping buttons and filling fields found by their hint. signedIn hands the activity's result
 * back to MainActivity by hand, because the two activities are built separately here, and returns
 * the key of the cached user.
 */
package com.allera.vsportoframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.allera.vsportoframework.config.VSCache;
import com.allera.vsportoframework.models.User;
import com.allera.vsportoframework.network.DataSource;
import com.allera.vsportoframework.network.RequestManager;
import com.allera.vsportoframework.views.MainActivity;
import com.allera.vsportoframework.views.sign.SignInActivity;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 14 to 19: signing in through SignInActivity as the menu opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final AppHost mHost = new AppHost();
    private MainActivity mMain;
    private SignInActivity mSignIn;
    /**
     * Kept so that signedIn can pass receiveResult the same intent that startActivityForResult was
     * given, which is how Robolectric matches a result to its request.
     */
    private Intent mSignInIntent;

    @Before
    public void setUp() throws Exception {
        // The cached user and both played accounts are static and outlive a test, so they are
        // cleared here: a null id clears the Facebook account and a null token clears the Twitter
        // one.
        VSCache.getInstance().removeUser();
        LoginManager.signInAs(null, null, null, null, null);
        TwitterAuthClient.signInAs(0, null, null, null);
        // MainActivity has to exist first, since the Sign in item that openSignIn taps is in its
        // menu.
        mMain = mHost.launch();
        openSignIn();
    }

    /**
     * The menu's Sign in, and the activity it starts.
     */
    private void openSignIn() {
        AppHost.click(mMain.findViewById(R.id.menu_item_sign_in_view));
        // Consumes the started-for-result intent; if the tap started nothing, the call gives null
        // and .intent throws.
        mSignInIntent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        // setup() takes the activity through create, start and resume, so its first step is on
        // screen before any test taps it.
        mSignIn = Robolectric.buildActivity(SignInActivity.class, mSignInIntent).setup().get();
    }

    private void tap(int id) {
        AppHost.click(mSignIn.findViewById(id));
        AppHost.idleFor(100);
    }

    private String title() {
        return ((TextView) mSignIn.findViewById(R.id.sign_in_activity_title)).getText().toString();
    }

    /**
     * Types into the form's fields, by their hints.
     */
    private void type(String... hintsAndTexts) {
        ViewGroup form = (ViewGroup) mSignIn.findViewById(R.id.login_container);
        // Arguments come in pairs of hint and text; type("Username", "fan", "Password", "secret")
        // fills two fields. A hint that matches no field is skipped without error, and every field
        // with a matching hint gets the text. An odd count fails only if the last hint matches a
        // field, because that reads one past the end.
        for (int i = 0; i < hintsAndTexts.length; i += 2) {
            for (View field : form.getFocusables(View.FOCUS_DOWN)) {
                if (field instanceof EditText && hintsAndTexts[i].equals(String.valueOf(((EditText) field).getHint()))) {
                    ((EditText) field).setText(hintsAndTexts[i + 1]);
                }
            }
        }
    }

    /**
     * The app's own register call, for an account that exists before the test.
     */
    private void register(String username, String email, String password) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("email", email);
        params.put("password1", password);
        params.put("password2", password);
        // One-element array so the anonymous callback can set it; only success sets it.
        final boolean[] done = new boolean[1];
        RequestManager.registerNewUser(params, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                done[0] = true;
            }

            // A failure leaves done[0] false, so the wait below never passes on it.
            @Override
            public void failure(RetrofitError error) {
            }
        });
        AppHost.waitFor(() -> done[0]);
    }

    /**
     * Waits for the sign-in to end, hands its result to the main screen as Android does, and
     * returns the key the user got.
     */
    private String signedIn() throws Exception {
        AppHost.waitFor(mSignIn::isFinishing);
        ShadowActivity signIn = shadowOf(mSignIn);
        // A sign-in that ended without RESULT_OK fails here, before MainActivity is told anything.
        assertEquals(Activity.RESULT_OK, signIn.getResultCode());
        // Data is null, so MainActivity learns only the result code and has to take the user from
        // VSCache.
        shadowOf(mMain).receiveResult(mSignInIntent, signIn.getResultCode(), null);
        assertTrue(mMain.findViewById(R.id.menu_item_log_out_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mMain.findViewById(R.id.menu_item_sign_in_view).getVisibility());
        return VSCache.getInstance().getUser().getKey();
    }

    private int checkIcon() throws Exception {
        ImageView check = (ImageView) mSignIn.findViewById(R.id.username_checked_status_view);
        AppHost.waitFor(() -> check.getVisibility() == View.VISIBLE);
        // Returns the resource id the drawable was made from, so tests compare it with R.drawable
        // ids instead of images.
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void emailSignInCachesTheUserWhoseTokenLaterRequestsCarry() throws Exception {
        // The account is registered before the activity is used, so the login below has something
        // to succeed against.
        register("fan", "fan@example.com", "secret");
        tap(R.id.sign_button);
        assertEquals("Sign in", title());
        tap(R.id.email_button);
        type("Username", "fan", "Password", "secret");
        tap(R.id.login_button);
        String key = signedIn();

        // The log is cleared so that the first entry read below comes from fetchLives and not from
        // the sign-in.
        mHost.server.requests().clear();
        DataSource.fetchLives();
        AppHost.waitFor(() -> !mHost.server.requests().isEmpty());
        // The log entry ends with the Authorization header, so this passes only if the request
        // carried "Token " and the key that signedIn returned.
        assertTrue(mHost.server.requests().get(0).endsWith(" Token " + key));
    }

    @Test
    public void registerChecksTheUsernameAndSignsIn() throws Exception {
        // Occupies the name "taken", so checking it gives the x icon later.
        register("taken", "taken@example.com", "secret");
        tap(R.id.register_button);
        assertEquals("Create account", title());
        TextView terms = (TextView) mSignIn.findViewById(R.id.accept_terms_text);
        // Takes the first URLSpan in the terms text; a text without links fails with an index
        // error.
        assertEquals("http://127.0.0.1:8765/terms/",
                ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class)[0].getURL());
        tap(R.id.email_button);

        // an answer that comes after the name changed is not shown for the new name
        type("Email", "new@example.com", "Password", "pass", "Username", "newfan");
        // Polls at most 100 times at 50 ms, about 5 s, until the check for "newfan" appears in the
        // log; String.valueOf searches the list's whole printed form.
        for (int i = 0; i < 100 && !String.valueOf(mHost.server.requests()).contains("check_username/?username=newfan"); i++) {
            Thread.sleep(50);
        }
        // Gives that request 500 ms more, so its answer can arrive after the name has changed
        // below.
        Thread.sleep(500);
        type("Username", "taken");
        // Runs the main looper's pending work, which includes the late answer for "newfan" if it
        // has been posted by then.
        shadowOf(Looper.getMainLooper()).idle();
        // The icon is still hidden, so the late answer was not shown for "taken"; the next line
        // then waits for the answer for "taken" itself.
        assertEquals(View.GONE, mSignIn.findViewById(R.id.username_checked_status_view).getVisibility());
        assertEquals(R.drawable.ic_x_text_field, checkIcon());
        type("Username", "newfan");
        assertEquals(R.drawable.ic_v_text_field, checkIcon());
        tap(R.id.login_button);
        signedIn();
        assertTrue(mHost.server.requests().stream().anyMatch(r -> r.startsWith("POST /api/register/")));
    }

    @Test
    public void forgotPasswordSendsTheEmailAndReturnsToTheForm() throws Exception {
        register("fan", "fan@example.com", "secret");
        tap(R.id.sign_button);
        tap(R.id.email_button);
        tap(R.id.forgot_pw_button);
        assertEquals("Forgot password", title());
        type("Email", "fan@example.com");
        tap(R.id.login_button);
        // findViewById can give null while the steps swap their views, so the check is guarded
        // before isShown.
        AppHost.waitFor(() -> mSignIn.findViewById(R.id.forgot_pw_button) != null
                && mSignIn.findViewById(R.id.forgot_pw_button).isShown());
        assertTrue(mHost.server.requests().stream().anyMatch(r -> r.startsWith("POST /api/account_recovery/password/reset/")));
        // the same step as Back
        assertEquals("Sign in", title());
        // The first Back stays on "Sign in" because it leaves the email form for the step that
        // chooses a method. The second Back goes to "Sign up", the first screen.
        mSignIn.onBackPressed();
        AppHost.idleFor(100);
        assertEquals("Sign in", title());
        mSignIn.onBackPressed();
        AppHost.idleFor(100);
        assertEquals("Sign up", title());
    }

    @Test
    public void facebookAsksANewAccountForAUsernameAndSignsInAKnownOne() throws Exception {
        register("taken", "taken@example.com", "secret");
        // The account with id fb1 is unknown to the server, so the Facebook sign-in asks for a
        // username.
        LoginManager.signInAs("fb1", "Ann", "Lee", "ann@example.com", "fbtoken");
        tap(R.id.register_button);
        tap(R.id.facebook_button);
        AppHost.waitFor(() -> mSignIn.findViewById(R.id.username_edit_text) != null);
        assertEquals("Sign up", title());
        // a taken name keeps the form
        type("Username", "taken");
        assertEquals(R.drawable.ic_x_text_field, checkIcon());
        tap(R.id.login_button);
        // Waits until two social sign-in posts have gone out, so that the rejection of "taken" has
        // been sent before the form is checked.
        AppHost.waitFor(() -> mHost.server.requests().stream().filter(r -> r.startsWith("POST /api/auth/social/")).count() == 2);
        AppHost.idleFor(100);
        // After the rejection the username form is still shown and not closed.
        assertTrue(mSignIn.findViewById(R.id.username_edit_text).isShown());
        type("Username", "ann");
        assertEquals(R.drawable.ic_v_text_field, checkIcon());
        tap(R.id.login_button);
        String first = signedIn();

        VSCache.getInstance().removeUser();
        // Signing out only in the cache does not change the menu, so MainActivity is told before
        // openSignIn taps Sign in again.
        mMain.userHasChanged();
        openSignIn();
        tap(R.id.sign_button);
        tap(R.id.facebook_button);
        // fb1 is now linked to an account, so this second sign-in ends without a username form,
        // and with a new key.
        assertFalse(first.equals(signedIn()));
        // Four in all: the two before "ann", the accepted "ann" post and one for this second
        // sign-in. So a known account needs exactly one post.
        assertEquals(4, mHost.server.requests().stream().filter(r -> r.startsWith("POST /api/auth/social/")).count());
    }

    @Test
    public void twitterAsksANewAccountForAUsername() throws Exception {
        TwitterAuthClient.signInAs(42, "Bo", "bo@example.com", "twtoken");
        tap(R.id.sign_button);
        tap(R.id.twitter_button);
        AppHost.waitFor(() -> mSignIn.findViewById(R.id.username_edit_text) != null);
        // Back returns to the step the form was opened from
        mSignIn.onBackPressed();
        AppHost.idleFor(100);
        assertEquals("Sign in", title());
        tap(R.id.email_button);
        // The forgot-password button belongs to the email form reached from Sign in, so this
        // confirms that Back led to the sign-in step and not to another step.
        assertTrue(mSignIn.findViewById(R.id.forgot_pw_button).isShown());
        mSignIn.onBackPressed();
        AppHost.idleFor(100);
        // After the second Back the method buttons are shown again, and Twitter asks for a
        // username once more because the account is still unknown.
        tap(R.id.twitter_button);
        AppHost.waitFor(() -> mSignIn.findViewById(R.id.username_edit_text) != null);
        type("Username", "bo");
        assertEquals(R.drawable.ic_v_text_field, checkIcon());
        tap(R.id.login_button);
        signedIn();
    }

    @Test
    public void emptyFieldsAndRejectionsSayWhatWentWrongAndBackStepsBack() throws Exception {
        tap(R.id.sign_button);
        tap(R.id.email_button);
        // Snapshot of the log size; the form must reject the empty password without contacting the
        // server.
        int requests = mHost.server.requests().size();
        type("Username", "fan");
        tap(R.id.login_button);
        assertEquals(mSignIn.getString(R.string.label_invalid_fields), ShadowToast.getTextOfLatestToast());
        assertEquals(requests, mHost.server.requests().size());

        type("Password", "wrong");
        tap(R.id.login_button);
        // A wrong password reaches the server and is rejected; the activity shows a toast, stays
        // open and caches no user.
        AppHost.waitFor(() -> mSignIn.getString(R.string.label_something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mSignIn.isFinishing());
        assertNull(VSCache.getInstance().getUser());

        mSignIn.onBackPressed();
        AppHost.idleFor(100);
        assertEquals("Sign in", title());
        assertTrue(mSignIn.findViewById(R.id.email_button).isShown());
        // Back goes from the email form to Sign in, then to Sign up, the screen with the sign
        // button.
        mSignIn.onBackPressed();
        AppHost.idleFor(100);
        assertEquals("Sign up", title());
        assertTrue(mSignIn.findViewById(R.id.sign_button).isShown());
    }
}
