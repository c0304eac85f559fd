/*
 * Hosts one MainActivityFragment in main_container and relays its child fragments' callbacks to
 * it. A feed selection is posted as PlayerEvent.Start on the default EventBus. Sliding-pane,
 * player, menu-toggle and user-change callbacks are forwarded to mMainFragment. Creation resets
 * DataSource's next params, each resume tracks the FEED screen and each pause flushes MixPanel.
 * Back presses first try to collapse the sliding-up panel.
 */
package com.allera.vsportoframework.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.allera.vsportoframework.R;
import com.allera.vsportoframework.analytics.Analytics;
import com.allera.vsportoframework.analytics.MixPanel;
import com.allera.vsportoframework.models.PlayableViewItem;
import com.allera.vsportoframework.network.DataSource;
import com.allera.vsportoframework.player.PlayerEvent;
import com.allera.vsportoframework.views.fragments.FeedListFragment;
import com.allera.vsportoframework.views.fragments.MainActivityFragment;
import com.allera.vsportoframework.views.fragments.MenuFragment;
import com.allera.vsportoframework.views.fragments.PlayerFragment;
import com.allera.vsportoframework.views.fragments.PlayerPageFragment;

import de.greenrobot.event.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity
        implements FeedListFragment.OnFragmentInteractionListener,
        PlayerPageFragment.PlayerPageListener,
        MainActivityFragment.OnToggleMenuListener,
        PlayerFragment.OnDisableSlidingPaneLayout,
        MenuFragment.UserLoginListener {

    private static final String sTag = MainActivity.class.getSimpleName();
    protected MainActivityFragment mMainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs on every creation, including recreation after a configuration change, so the value
        // held through DataSource's static setter is reset to null each time the activity is
        // rebuilt.
        DataSource.setNextParams(null);

        // Every listener method below dereferences mMainFragment, so those callbacks rely on
        // onCreate having run first.
        mMainFragment = new MainActivityFragment();

        FragmentTransaction fragmentTransaction
                = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in main_container, such as one the fragment manager
        // restored after recreation, so only this instance receives the forwarded calls.
        fragmentTransaction.replace(R.id.main_container, mMainFragment);

        // The commit is not executed immediately; the fragment is attached later on the main
        // thread.
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This fires on every resume, so returning from another activity, such as the sign-in
        // screen, tracks the FEED screen again.
        Analytics.getInstance().trackScreen("FEED");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before the activity uses it, so every layout inflated later
        // goes through the Calligraphy wrapper.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The MixPanel singleton is flushed each time the activity leaves the foreground.
        MixPanel.getInstance().flush();
    }

    @Override
    public void onPlayableSelected(PlayableViewItem playableView) {
        // The selection is not handled here but broadcast, so any EventBus subscriber to
        // PlayerEvent can start playback.
        EventBus.getDefault().post(PlayerEvent.Start(playableView));
    }

    @Override
    public void onSelectDownAction() {
        mMainFragment.onSelectDownAction();
    }

    @Override
    public void onStopPlaying() {
        mMainFragment.onStopPlaying();
    }

    @Override
    public void toggle() {
        mMainFragment.toggle();
    }

    @Override
    public void onBackPressed() {
        // collapseSlidingUpPanel returning true means the press was used to collapse the panel;
        // only a false result falls through to the default back handling.
        if(!mMainFragment.collapseSlidingUpPanel()) {
            super.onBackPressed();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        mMainFragment.setSlidingPaneLayoutEnabled(enabled);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for MenuFragment.SIGN_IN_REQUEST_CODE counts, and cancelled sign-ins
        // and other request codes are ignored. super runs first so FragmentActivity can route
        // results of requests that fragments started.
        if(resultCode == Activity.RESULT_OK && requestCode == MenuFragment.SIGN_IN_REQUEST_CODE){
            userHasChanged();
        }
    }

    @Override
    public void userHasChanged() {
        // Both the menu's listener callback and a successful sign-in result end up here.
        mMainFragment.userHasChanged();
    }
}
