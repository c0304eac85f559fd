/*
 * Drives the side menu: it marks the tapped entry as selected, starts sign-in, or confirms and
 * performs log-out. The menu closes after a tap on Home or Downloads. The sign-in entry and the
 * log-out entry switch visibility depending on whether VSCache holds a user. After its first
 * layout, the background image is blurred once into a second image view. The hosting activity must
 * implement both OnToggleMenuListener and UserLoginListener, and it receives the sign-in result
 * and the user-changed notice.
 */
package com.allera.vsportoframework.views.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.allera.vsportoframework.R;
import com.allera.vsportoframework.config.VSCache;
import com.allera.vsportoframework.models.User;
import com.allera.vsportoframework.network.RequestManager;
import com.allera.vsportoframework.views.customs.MenuItemView;
import com.allera.vsportoframework.views.sign.SignInActivity;

import java.util.HashMap;

import jp.wasabeef.blurry.Blurry;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MenuFragment extends Fragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String sTag = MenuFragment.class.getSimpleName();
    /**
     * The request code goes to the activity's startActivityForResult, so the sign-in result
     * arrives at the activity, not at this fragment.
     */
    public static int SIGN_IN_REQUEST_CODE = 200;

    protected MenuItemView mHomeMenuView;
    protected MenuItemView mDownloadsMenuView;
    protected MenuItemView mSignInMenuView;
    protected MenuItemView mLogOutMenuView;

    protected ImageView mBackgroundBlurView;
    protected ImageView mBackgroundView;

    protected MainActivityFragment.OnToggleMenuListener mToggleListener;
    protected UserLoginListener mLoginListener;

    protected ProgressDialog progressDialog;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        mHomeMenuView = (MenuItemView) view.findViewById(R.id.menu_item_home_view);
        // Home starts selected, and onClick keeps exactly one of Home and Downloads marked after a
        // tap.
        mHomeMenuView.setIsSelected(true);

        mDownloadsMenuView = (MenuItemView) view.findViewById(R.id.menu_item_downloads_view);
        mSignInMenuView = (MenuItemView) view.findViewById(R.id.menu_item_sign_in_view);

        mHomeMenuView.setOnClickListener(this);
        mDownloadsMenuView.setOnClickListener(this);
        mSignInMenuView.setOnClickListener(this);

        mLogOutMenuView = (MenuItemView) view.findViewById(R.id.menu_item_log_out_view);
        mLogOutMenuView.setOnClickListener(this);

        mBackgroundView = (ImageView) view.findViewById(R.id.menu_item_background_view);
        mBackgroundBlurView = (ImageView) view.findViewById(R.id.menu_item_background_blur_view);
        // The blur needs the background measured first, so it waits for the first global layout
        // instead of running here.
        mBackgroundView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // The entries are set to match the cached user as soon as the views exist, and the method
        // runs again through userHasChanged after a log-out.
        toggleUserLoginView();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            mToggleListener = (MainActivityFragment.OnToggleMenuListener) getActivity();
            mLoginListener = (UserLoginListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement MainActivityFragment.OnToggleMenuListener and UserLoginListener");
        }
    }

    private void unselectMenuItems() {
        mHomeMenuView.setIsSelected(false);
        mDownloadsMenuView.setIsSelected(false);
        mSignInMenuView.setIsSelected(false);
    }


    @Override
    public void onClick(View v) {
        int menuItemId = v.getId();

        if (menuItemId == R.id.menu_item_home_view) {
            // Tapping the already-selected entry leaves the marks as they are, but the menu still
            // closes below.
            if (!mHomeMenuView.getIsSelected()) {
                unselectMenuItems();
                mHomeMenuView.setIsSelected(true);
            }
        } else if (menuItemId == R.id.menu_item_downloads_view) {
            if (!mDownloadsMenuView.getIsSelected()) {
                unselectMenuItems();
                mDownloadsMenuView.setIsSelected(true);
            }
        } else if (menuItemId == R.id.menu_item_sign_in_view) {
            Intent signInIntent = new Intent(getActivity(), SignInActivity.class);
            // The sign-in entry is never marked selected; it only launches the sign-in screen.
            getActivity().startActivityForResult(signInIntent, SIGN_IN_REQUEST_CODE);
        } else if (menuItemId == R.id.menu_item_log_out_view) {

            // The progress dialog is prepared here but shown only after the user confirms log-out.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String message = getString(R.string.label_ask_log_out);
            String action = "Log out";

            // When VSCache lists downloaded files, a different confirmation text is shown in place
            // of the default one.
            if(!VSCache.getInstance().getDownloadedFiles().isEmpty())
            {
                message = getString(R.string.label_ask_log_out_download);
            }

            builder.setMessage(message);
            builder.setPositiveButton(action, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface arg0, int arg1)
                {
                    progressDialog.show();
                    // The log-out call is sent with an empty parameter map, and the user is
                    // removed from the cache only when the call succeeds.
                    RequestManager.logout(new HashMap<String, String>(), new Callback<User>() {
                        @Override
                        public void success(User user, Response response) {
                            VSCache.getInstance().removeUser();
                            // The activity is told only after the cached user is gone, so views
                            // that read VSCache during the notice already see the logged-out
                            // state.
                            mLoginListener.userHasChanged();
                            progressDialog.dismiss();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On failure the dialog closes and the cached user is kept, so the
                            // log-out entry stays visible.
                            progressDialog.dismiss();
                        }
                    });
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface arg0, int arg1)
                {
                    progressDialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }

        // Sign-in and log-out open further screens or dialogs, so the menu is left open for them.
        if (mToggleListener != null && menuItemId != R.id.menu_item_sign_in_view && menuItemId != R.id.menu_item_log_out_view) {
            mToggleListener.toggle();
        }
    }

    @Override
    public void onGlobalLayout() {
        // A radius of 25 with sampling 6 blurs a copy of the background that is downscaled by a
        // factor of six, which cuts the blur cost.
        Blurry.with(getActivity()).radius(25).sampling(6).capture(mBackgroundView).into(mBackgroundBlurView);
        // Removing the listener makes the blur run once, not on every later layout pass.
        mBackgroundView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    public void toggleUserLoginView() {
        if (VSCache.getInstance().getUser() != null) {
            mSignInMenuView.setVisibility(View.GONE);
            mLogOutMenuView.setVisibility(View.VISIBLE);
        } else {
            mLogOutMenuView.setVisibility(View.GONE);
            mSignInMenuView.setVisibility(View.VISIBLE);
        }
    }

    public interface UserLoginListener {
        void userHasChanged();
    }

}
