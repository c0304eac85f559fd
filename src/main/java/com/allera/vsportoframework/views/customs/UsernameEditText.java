/*
 * A username field that checks the text with the server once typing pauses. A TextWatcher attached
 * in inflate marks the name invalid and shows the spinner before each change, and cancels the
 * pending Timer on each change. After the change it schedules a TimerTask DELAY ms later that
 * calls RequestManager.checkUsername with the text as it was. The callback shows a check or a
 * cross only if the field still holds that text, and clearing the field hides both views. The
 * other public methods pass styling and focus through to the inner EditText.
 */
package com.allera.vsportoframework.views.customs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.allera.vsportoframework.R;
import com.allera.vsportoframework.models.UserCheck;
import com.allera.vsportoframework.network.RequestManager;

import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UsernameEditText extends RelativeLayout {

    protected EditText mEditText;
    protected ImageView mCheckedView;
    protected ProgressBar mProgressView;
    protected boolean mIsUsernameValid;

    /**
     * After a keystroke cancels this Timer, afterTextChanged replaces it, because a cancelled
     * Timer cannot schedule more tasks.
     */
    private Timer timer = new Timer();
    /**
     * Milliseconds without an edit before a check is sent; Timer.schedule reads the delay in
     * milliseconds.
     */
    private final long DELAY = 1000;

    public UsernameEditText(Context context) {
        super(context);
        inflate(context);
    }

    public UsernameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    private void inflate(Context context) {
        View view = View.inflate(context, R.layout.view_username_edit_text, this);
        mEditText = (EditText) view.findViewById(R.id.username_edit_text);
        mProgressView = (ProgressBar) view.findViewById(R.id.username_progress_view);
        mCheckedView = (ImageView) view.findViewById(R.id.username_checked_status_view);
        mEditText.addTextChangedListener(mUserCheckWatcher);
    }

    private TextWatcher mUserCheckWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // This runs before every edit, including deleting the last character, so the spinner
            // appears even when the text becomes empty; afterTextChanged then hides it.
            mIsUsernameValid = false;
            toggleProgress();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // user is typing: reset already started timer (if existing)
            if (timer != null)
                timer.cancel();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The text is captured final so the callbacks compare against the text at scheduling
            // time. Example: typing "ab" and then "abc" within a second cancels the "ab" timer, so
            // only "abc" is sent, one second after the last keystroke.
            final String username = s.toString();

            //avoid triggering event when text is empty
            if (username.length() > 0) {
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // run executes on the Timer's own thread, so the request is
                                // started off the UI thread.
                                RequestManager.checkUsername(username, new Callback<UserCheck>() {
                                    @Override
                                    public void success(UserCheck userCheck, Response response) {
                                        // Any success response counts as a valid name. Every
                                        // failure, including a network error, marks it invalid and
                                        // shows the cross. An answer for text no longer in the
                                        // field is dropped.
                                        if (!username.equals(mEditText.getText().toString()))
                                            return;
                                        mIsUsernameValid = true;
                                        toggleCheckedStatus(true);
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        if (!username.equals(mEditText.getText().toString()))
                                            return;
                                        mIsUsernameValid = false;
                                        toggleCheckedStatus(false);
                                    }
                                });
                            }
                        },
                        DELAY
                );
            } else {
                // An empty field schedules nothing, and the earlier timer was already cancelled in
                // onTextChanged. A request already in flight was made for a non-empty name, so its
                // answer no longer matches the field and is dropped, leaving both views hidden.
                mCheckedView.setVisibility(GONE);
                mProgressView.setVisibility(GONE);
            }
        }
    };

    private void toggleCheckedStatus(boolean success) {
        // This and toggleProgress each hide one view before showing the other, so the spinner and
        // the icon are never visible together.
        mProgressView.setVisibility(GONE);
        mCheckedView.setVisibility(VISIBLE);
        if (success) {
            mCheckedView.setImageResource(R.drawable.ic_v_text_field);
        } else {
            mCheckedView.setImageResource(R.drawable.ic_x_text_field);
        }
    }

    private void toggleProgress() {
        mCheckedView.setVisibility(GONE);
        mProgressView.setVisibility(VISIBLE);
    }

    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    public void setHintTextColor(int color) {
        mEditText.setHintTextColor(color);
    }

    public void setTextSize(float value) {
        // The size is applied in sp, so it scales with the user's font size setting.
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
    }

    public void setTextColor(int color) {
        mEditText.setTextColor(color);
    }

    public void requestEditTextFocus() {
        mEditText.requestFocus();
    }

    public EditText getEditText() {
        return mEditText;
    }

    public void setEditTextBottomLine(int color) {
        Drawable drawable = mEditText.getBackground();
        // SRC_ATOP paints the color only where the background drawable already has pixels, so the
        // underline shape is kept and recolored.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mEditText.setBackground(drawable);
        } else {
            mEditText.setCompoundDrawables(null, null, drawable, null);
        }
    }
}
