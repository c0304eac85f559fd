/*
 * Shows the sign-in method choices (Facebook, email and Twitter buttons) and, for account
 * creation, a terms-of-service notice. onCreate reads the LogInType from the arguments before
 * onCreateView uses it to decide on the notice. onActivityCreated sends all three button clicks to
 * the host activity and registers it as the sign-in listener.
 */
package com.allera.vsportoframework.views.sign.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.allera.vsportoframework.R;
import com.allera.vsportoframework.config.Setup;
import com.allera.vsportoframework.views.sign.LogInType;
import com.allera.vsportoframework.views.sign.SignInActivity;
import com.allera.vsportoframework.views.sign.SignInFragmentInterface;

public class SignInFragment extends SignInFragmentBase {

    protected LogInType mType;
    protected Button mFacebookButton;
    protected Button mEmailButton;
    protected Button mTwitterButton;
    private OnClickListener mClickListener;
    protected TextView mAcceptTermsText;

    public SignInFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must exist. A missing key leaves mType null, which counts as not
        // CREATE_ACCOUNT, so the terms notice is hidden.
        mType = (LogInType) getArguments().getSerializable(SignInActivity.LOGIN_TYPE_KEY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            mClickListener = (OnClickListener) getActivity();
            mFacebookButton.setOnClickListener(mClickListener);
            mEmailButton.setOnClickListener(mClickListener);
            mTwitterButton.setOnClickListener(mClickListener);
            // A host missing either View.OnClickListener or SignInFragmentInterface makes a cast
            // fail, and the exception is rethrown naming the activity.
            setSignInListener((SignInFragmentInterface) getActivity());
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        mFacebookButton = (Button) view.findViewById(R.id.facebook_button);
        mEmailButton = (Button) view.findViewById(R.id.email_button);
        mTwitterButton = (Button) view.findViewById(R.id.twitter_button);

        mAcceptTermsText = (TextView) view.findViewById(R.id.accept_terms_text);
        // The terms string is formatted with the URL from Setup and parsed as HTML, and
        // LinkMovementMethod makes its link respond to taps. For any other type, the notice is
        // removed from the layout with GONE.
        if (mType == LogInType.CREATE_ACCOUNT) {
            mAcceptTermsText.setText(Html.fromHtml(getString(R.string.terms_of_service_text,
                    Setup.getTermsOfServiceUrl())));
            mAcceptTermsText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mAcceptTermsText.setVisibility(View.GONE);
        }
        return view;
    }
}
