package com.allera.vsportoframework;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allera.vsportoframework.models.PlayableViewItem;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.allera.vsportoframework.network.DataSource;
import com.allera.vsportoframework.player.PlayerService;
import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.MainActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the tests: Android's start of the app from its launcher intent, the
 * creation of the service that the app starts, and the device's media player; and runs the
 * stand-in API server of stubs/server.
 */
public class AppHost extends ExternalResource {

    private static View sScreen;
    public ApiServer server;
    public ActivityController<MainActivity> activityController;
    public MediaPlayer player;
    public ServiceController<? extends PlayerService> serviceController;

    @Override
    protected void before() throws Exception {
        server = new ApiServer().start();
        Application application = RuntimeEnvironment.getApplication();
        // A device grants the manifest's normal permissions at install.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        // The device's media player knows each item's length.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            for (PlayableViewItem item : DataSource.getFeedPlayables()) {
                if (item.getDuration() > 0 && dataSource.equals(org.robolectric.shadows.util.DataSource.toDataSource(item.getUniqueUrl()))) {
                    return new ShadowMediaPlayer.MediaInfo((int) item.getDuration(), 0);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(600000, 0);
        });
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    /**
     * Starts the app as the launcher does, and creates the service it asks for.
     */
    public MainActivity launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        @SuppressWarnings("unchecked")
        Class<MainActivity> activityClass = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
        activityController = Robolectric.buildActivity(activityClass, launcher).setup();
        sScreen = activityController.get().getWindow().getDecorView();
        startRequestedService();
        return activityController.get();
    }

    /**
     * Recreates the activity, as a rotation does.
     */
    public MainActivity recreate() {
        sScreen = activityController.recreate().get().getWindow().getDecorView();
        return activityController.get();
    }

    /**
     * Creates the service that the app last asked for, as Android would, and lists it as running.
     */
    @SuppressWarnings("unchecked")
    public void startRequestedService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return;
        }
        Class<? extends PlayerService> serviceClass =
                (Class<? extends PlayerService>) Class.forName(intent.getComponent().getClassName());
        serviceController = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), serviceClass);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(running));
    }

    /**
     * Destroys the service once the app has asked it to stop, as Android would.
     */
    public void stopServiceIfAsked() {
        if (serviceController != null && (shadowOf(serviceController.get()).isStoppedBySelf()
                || shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null)) {
            serviceController.destroy();
            serviceController = null;
            ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.ACTIVITY_SERVICE);
            shadowOf(manager).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        }
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Runs the main looper, in real time for the network, until the condition holds (10 s at most).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            drawFrame();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Advances the main looper's clock, as time passing on the device.
     */
    public static void idleFor(long millis) {
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(16, millis - passed)));
            drawFrame();
        }
    }

    /**
     * Draws the screen as the device does on each frame, which runs the views' animations.
     */
    private static void drawFrame() {
        if (sScreen != null && sScreen.getWidth() > 0) {
            ReflectionHelpers.setField(ReflectionHelpers.getField(sScreen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            sScreen.draw(new Canvas(Bitmap.createBitmap(sScreen.getWidth(), sScreen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /**
     * Launches the app, lets the feed load and the first item start by itself.
     */
    public MainActivity launchAndPlay() throws Exception {
        MainActivity activity = launch();
        waitFor(() -> DataSource.getFeedPlayablesSize() == 6);
        idleFor(1100);
        waitFor(PlayerWrapper::isPlaying);
        idleFor(500);
        return activity;
    }

    public boolean playsFrom(String url) {
        return org.robolectric.shadows.util.DataSource.toDataSource(url).equals(shadowOf(player).getDataSource());
    }

    public static void click(View view) {
        assertTrue("not clickable", view.isEnabled() && (view.isShown() || !view.isAttachedToWindow()));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The feed's row views, in order.
     */
    public static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments() == null ? Collections.<Fragment>emptyList() : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = fragment == null ? null : fragment(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * The feed's row at that position, scrolled into view.
     */
    public static View row(MainActivity activity, int position) {
        RecyclerView list = (RecyclerView) rows(activity);
        list.scrollToPosition(position);
        idleFor(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static ViewGroup rows(MainActivity activity) {
        return ((UltimateRecyclerView) activity.findViewById(R.id.feed_recycler_view)).mRecyclerView;
    }
}
