/*
 * Shows a choice between signing in and registering. onCreateView inflates the layout and keeps
 * both buttons, then onActivityCreated passes their clicks to the host activity, which must
 * implement View.OnClickListener.
 */
package com.allera.vsportoframework.views.sign.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.allera.vsportoframework.R;

public class AuthOptionFragment extends SignInFragmentBase {

    private Button mSignButton;
    private Button mRegisterButton;

    private OnClickListener mOptionsListener;

    public AuthOptionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_auth_option, container, false);
        setupSubviews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // This runs after onCreateView, so both button fields are already set. A host that is
            // not an OnClickListener fails here with a ClassCastException naming that activity.
            mOptionsListener = (OnClickListener) getActivity();
            mSignButton.setOnClickListener(mOptionsListener);
            mRegisterButton.setOnClickListener(mOptionsListener);
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnClickListener");
        }

    }

    private void setupSubviews(View view) {
        mSignButton = (Button) view.findViewById(R.id.sign_button);
        mRegisterButton = (Button) view.findViewById(R.id.register_button);
    }
}
