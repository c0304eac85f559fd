/*
 * Builds the credential form for login, account creation or social sign-up. onCreate reads the
 * LogInType from the fragment arguments, and onCreateView inflates the login layout and generates
 * the fields that type needs. onActivityCreated routes the action and forgot buttons to the host
 * activity. Each field is stored in mEditTexts under a string key, and getEditTextValues turns
 * that map into a map from key to typed text.
 */
package com.allera.vsportoframework.views.sign.fragments;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.allera.vsportoframework.R;
import com.allera.vsportoframework.views.customs.UsernameEditText;
import com.allera.vsportoframework.views.sign.LogInType;
import com.allera.vsportoframework.views.sign.SignInActivity;
import com.allera.vsportoframework.views.sign.SignInFragmentInterface;

import java.util.HashMap;

public class LogInFragment extends SignInFragmentBase {

    private Button mLoginActionButton;
    private Button mForgotButton;

    /**
     * Maps field keys such as username or password1 to the EditText holding the text. For username
     * widgets this is the widget's inner EditText.
     */
    private HashMap<String, EditText> mEditTexts;
    private OnClickListener mListener;
    private Typeface mEditTextTypeface;

    private LinearLayout mLoginContainer;
    private LogInType       mType = LogInType.CREATE_ACCOUNT;

    public LogInFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry a LogInType under LOGIN_TYPE_KEY. If the value is missing,
        // mType is left null and the switch in generateEditTexts throws a NullPointerException.
        mType = (LogInType) getArguments().getSerializable(SignInActivity.LOGIN_TYPE_KEY);
        mEditTexts = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login, container, false);
        mLoginContainer = (LinearLayout) view.findViewById(R.id.login_container);
        mLoginActionButton = (Button) view.findViewById(R.id.login_button);
        mForgotButton = (Button) view.findViewById(R.id.forgot_pw_button);
        // The typeface must be loaded before the edit texts are generated
        mEditTextTypeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Whitney-Medium-Bas.otf");
        // Both buttons must be found before this call, since each case sets the action button text
        // and the forgot button visibility.
        generateEditTexts();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A host that does not implement the interfaces only gets a printed stack trace here. Any
        // step after the failed cast is skipped, so the buttons or the sign-in listener can stay
        // unset.
        try {
            mListener = (OnClickListener) getActivity();
            mLoginActionButton.setOnClickListener(mListener);
            mForgotButton.setOnClickListener(mListener);
            setSignInListener((SignInFragmentInterface) getActivity());

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private void generateEditTexts() {

        // Fields appear in the container in the order of these calls, and the first field added
        // takes focus. For CREATE_ACCOUNT the form reads email, password1, username.
        switch (mType) {
            case LOGIN:
                addEditText(getString(R.string.label_username_field), false, "username").requestFocus();
                addEditText(getString(R.string.label_password_field), true, "password");
                mLoginActionButton.setText(getString(R.string.title_sign_in));
                mForgotButton.setVisibility(View.VISIBLE);

                break;

            case CREATE_ACCOUNT:
                addEditText(getString(R.string.label_email_field), false, "email").requestFocus();
                addEditText(getString(R.string.label_password_field), true, "password1");
                addUsernameEditText(getString(R.string.label_username_field), "username");
                mLoginActionButton.setText(getString(R.string.label_finish));
                mForgotButton.setVisibility(View.GONE);

                break;

            // Both social types share this case and ask only for a username, focused through the
            // widget's own method.
            case SOCIAL_FACEBOOK:
            case SOCIAL_TWITTER:
                addUsernameEditText(getString(R.string.label_username_field), "username")
                        .requestEditTextFocus();
                mLoginActionButton.setText(getString(R.string.label_finish));
                mForgotButton.setVisibility(View.GONE);

                break;

        }
    }


    /**
     * Styles a plain EditText with 16sp single-line text, the light hint colour and the loaded
     * typeface, then appends it and records it under key. If the key is already in the map, its
     * entry is overwritten while the earlier view stays on screen.
     */
    private EditText addEditText(String fieldName, boolean isPassword, String key) {
        int textColor   = getResources().getColor(R.color.xlight_text_color);
        EditText editText = new EditText(getActivity());
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setSingleLine(true);
        editText.setHint(fieldName);
        editText.setHintTextColor(textColor);
        editText.setTextColor(getResources().getColor(android.R.color.white));
        editText.setTypeface(mEditTextTypeface);
        Drawable background = editText.getBackground();
        background.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            editText.setBackground(background);

        } else {
            editText.setCompoundDrawables(null, null, background, null);
        }
        if (isPassword) {
            // Masks the typed characters; other fields keep the default input type.
            editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        }
        mEditTexts.put(key, editText);
        mLoginContainer.addView(editText);

        return editText;
    }

    /**
     * Applies the same styling through UsernameEditText's own setters. The map gets the inner
     * EditText, while the whole widget is added to the container.
     */
    private UsernameEditText addUsernameEditText(String fieldName, String key) {
        int textColor   = getResources().getColor(R.color.xlight_text_color);
        UsernameEditText editText = new UsernameEditText(getActivity());
        editText.setTextSize(16f);
        editText.setHint(fieldName);
        editText.setHintTextColor(textColor);
        editText.setEditTextBottomLine(textColor);
        editText.setTextColor(getResources().getColor(android.R.color.white));

        mEditTexts.put(key, editText.getEditText());
        mLoginContainer.addView(editText);
        return editText;
    }

    /**
     * Reads the current text of each stored field into a new map. HashMap does not keep insertion
     * order.
     */
    public HashMap<String, String> getEditTextValues() {
        HashMap<String, String> values = new HashMap<>();
        for (String key : mEditTexts.keySet()) {
            values.put(key, mEditTexts.get(key).getText().toString());
        }

        // Account creation sends a confirmation value copied from password1, because the form has
        // only one password field. For example, typing secret as the password yields
        // password1=secret and password2=secret alongside email and username.
        if (mType == LogInType.CREATE_ACCOUNT && mEditTexts.containsKey("password1")) {
            values.put("password2", mEditTexts.get("password1").getText().toString());
        }

        return values;
    }
}
