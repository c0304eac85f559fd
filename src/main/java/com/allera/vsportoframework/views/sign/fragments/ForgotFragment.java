/*
 * Collects an email address on a screen built from the login layout. onCreateView inflates it,
 * relabels its action button with the finish label and adds one email field created in code.
 * onActivityCreated then routes that button's clicks to the host activity and registers the
 * activity as the sign-in listener. The host reads the typed address through getUserEmail.
 */
package com.allera.vsportoframework.views.sign.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.allera.vsportoframework.R;
import com.allera.vsportoframework.views.sign.SignInFragmentInterface;

public class ForgotFragment extends SignInFragmentBase {


    private LinearLayout mContainer;
    private Button mForgotActionButton;
    private EditText mEmailEditText;
    private OnClickListener mListener;

    public ForgotFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mContainer = (LinearLayout) view.findViewById(R.id.login_container);
        mForgotActionButton = (Button) view.findViewById(R.id.login_button);

        mForgotActionButton.setText(getString(R.string.label_finish));
        // The field is built in code rather than found in the layout, and it is appended as the
        // last child of the login container.
        mEmailEditText = new EditText(getActivity());
        int textColor   = getResources().getColor(R.color.xlight_text_color);

        mEmailEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mEmailEditText.setSingleLine(true);
        mEmailEditText.setHint(getString(R.string.label_email_hint));
        mEmailEditText.setHintTextColor(textColor);
        mEmailEditText.setTextColor(getResources().getColor(android.R.color.white));
        // Tints the default background with the light text colour. On API 16 and above it is set
        // back as the background; on older versions it is set as the right-hand compound drawable
        // instead.
        Drawable background = mEmailEditText.getBackground() ;
        background.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mEmailEditText.setBackground(background);

        } else {
            mEmailEditText.setCompoundDrawables(null, null, background, null);
        }
        mContainer.addView(mEmailEditText);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // The host must implement both View.OnClickListener and SignInFragmentInterface. A
            // failed cast to either one is rethrown with this single message.
            mListener = (OnClickListener) getActivity();
            mForgotActionButton.setOnClickListener(mListener);
            setSignInListener((SignInFragmentInterface) getActivity());
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement View.OnClickListener interface.");
        }
    }

    /**
     * Returns the raw text as typed, without trimming, and only works once onCreateView has
     * created the field.
     */
    public String getUserEmail() {
        return mEmailEditText.getText().toString();
    }
}
