/*
 * Keeps the in-memory video feed as two static lists, lives then episodes, and treats them as one
 * combined index for lookup and playback order. fetchLives and fetchEpisodes ask RequestManager
 * for data, convert the results into PlayableViewItem lists, store them and then notify the single
 * static listener, which must be set before any fetch because it is called without a null check.
 * The static sNextParams drives episode paging, and requestCount tracks how many calls are in
 * flight.
 */
package com.allera.vsportoframework.network;

import android.util.Log;

import com.allera.vsportoframework.models.Episode;
import com.allera.vsportoframework.models.Live;
import com.allera.vsportoframework.models.PlayableViewItem;
import com.allera.vsportoframework.models.RequestContainer;
import com.allera.vsportoframework.network.erros.ContentFailedError;
import com.allera.vsportoframework.network.erros.NoInternetError;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DataSource {

    // Feed Playables
    private static ArrayList<PlayableViewItem> sFeedLives = new ArrayList<PlayableViewItem>();
    /**
     * Every combined position puts lives before episodes.
     */
    private static ArrayList<PlayableViewItem> sFeedEpisodes = new ArrayList<PlayableViewItem>();

    // Request tools
    protected static Map<String, String> sNextParams;
    private static final String sTag = DataSource.class.getSimpleName();
    /**
     * Fetches started but not yet answered; each callback decrements it, clamped at zero.
     */
    private static int requestCount = 0;
    protected static ContentLoadedListener sListener;

    public static void setOnLoadContentListener(ContentLoadedListener listener) {
        sListener = listener;
    }

    public static PlayableViewItem getFirstPlayable() {
        if (sFeedLives != null && !sFeedLives.isEmpty()) {
            return sFeedLives.get(0);
        } else if (sFeedEpisodes != null && !sFeedEpisodes.isEmpty()) {
            return sFeedEpisodes.get(0);
        } else {
            return null;
        }
    }

    public static ArrayList<PlayableViewItem> getFeedPlayables() {
        // Copies into a new list, so callers can change the result without touching the stored
        // feeds.
        ArrayList<PlayableViewItem> feedPlayables = new ArrayList<PlayableViewItem>(sFeedLives);
        feedPlayables.addAll(sFeedEpisodes);
        return feedPlayables;
    }

    public static Map<String, String> getNextParams() {
        return sNextParams;
    }

    public static void setNextParams(Map<String, String> nextParams) {
        sNextParams = nextParams;
    }

    public static void fetchEpisodes() {
        if (Internet.isAvailable()) {
            // Counted before sending, so hasRequestRunning stays true until a callback arrives.
            requestCount += 1;
            RequestManager.fetchFeedEpisodes(sNextParams, new Callback<RequestContainer<Episode>>() {
                @Override
                public void success(RequestContainer<Episode> container, Response response) {
                    decrementRequestCount();
                    Log.v(sTag, container.getResults().toString());

                    ArrayList<PlayableViewItem> playableItems = new ArrayList<PlayableViewItem>();
                    for (Episode episode : container.getResults()) {
                        playableItems.add(episode);
                    }

                    // Runs before sNextParams is replaced, so the append-or-replace choice uses
                    // the parameters of the request just made: the first call, made with null,
                    // replaces the list, and a call made with the returned next_params appends.
                    fetchedEpisodes(playableItems);
                    sNextParams = container.getNextParams();
                    sListener.onContentLoaded();
                }

                @Override
                public void failure(RetrofitError error) {
                    decrementRequestCount();
                    Log.v(sTag, error.toString());
                    // An empty list still clears the episodes when not paging and changes nothing
                    // when paging.
                    fetchedEpisodes(new ArrayList<PlayableViewItem>());
                    sListener.onContentFailed(new ContentFailedError());
                }
            });
        } else {
            // Without connectivity nothing is sent and requestCount is not touched.
            sListener.onContentFailed(new NoInternetError());
        }
    }

    private static void fetchedEpisodes(ArrayList<PlayableViewItem> content) {
        if (loadingMoreContent()) {
            sFeedEpisodes.addAll(content);
        } else {
            sFeedEpisodes = content;
        }
    }

    private static boolean loadingMoreContent() {
        return DataSource.sNextParams != null;
    }

    /**
     * Returns the item after the given one in combined order. With 2 lives and 3 episodes, the
     * second live is at 1, so the first episode at 2 comes next, and the last episode at 4 gives
     * null since 5 >= 5. An item not in the feed gets -1, so position 0 is returned; null with
     * both lists empty also reaches -1 and, as 0 >= 0, returns null.
     */
    public static PlayableViewItem nextPlayable(PlayableViewItem playableView) {

        if (playableView == null) {
            if (!sFeedLives.isEmpty()) {
                return sFeedLives.get(0);
            } else if (!sFeedEpisodes.isEmpty()) {
                return sFeedEpisodes.get(0);
            }
        }

        int epIndex = getFeedPlayablesIndexOf(playableView);
        return (epIndex + 1 >= getFeedPlayablesSize()) ? null : getFeedPlayablesAtPosition(epIndex + 1);
    }

    public static void fetchLives() {
        if (Internet.isAvailable()) {
            incrementRequestCount();
            RequestManager.fetchFeedLives(sNextParams, new Callback<RequestContainer<Live>>() {
                @Override
                public void success(RequestContainer<Live> container, Response response) {
                    decrementRequestCount();
                    Log.v(sTag, container.getResults().toString());

                    ArrayList<PlayableViewItem> playableItems = new ArrayList<PlayableViewItem>();
                    for (Live live : container.getResults()) {
                        playableItems.add(live);
                    }

                    // Lives replace the stored list and leave sNextParams alone, so they never
                    // page.
                    fetchedLives(playableItems);
                    sListener.onContentLoaded();
                }

                @Override
                public void failure(RetrofitError error) {
                    decrementRequestCount();
                    Log.v(sTag, error.toString());
                    fetchedLives(new ArrayList<PlayableViewItem>());
                    sListener.onContentFailed(new ContentFailedError());
                }
            });
        } else {
            sListener.onContentFailed(new NoInternetError());
        }
    }

    private static void fetchedLives(ArrayList<PlayableViewItem> content) {
        sFeedLives = content;
    }

    private static void incrementRequestCount() {
        requestCount += 1;
    }

    private static void decrementRequestCount() {
        requestCount -= 1;
        if (requestCount < 0) {
            requestCount = 0;
        }
    }

    public static boolean hasRequestRunning() {
        return requestCount > 0;
    }

    public static int getFeedPlayablesSize() {
        return sFeedLives.size() + sFeedEpisodes.size();
    }

    /**
     * With 2 lives, position 3 reads episode index 1; positions outside the combined size return
     * null.
     */
    public static PlayableViewItem getFeedPlayablesAtPosition(int position) {
        PlayableViewItem playableView = null;
        if (position >= 0 && position < getFeedPlayablesSize()) {
            if (position < sFeedLives.size()) {
                playableView = sFeedLives.get(position);
            } else {
                playableView = sFeedEpisodes.get(position - sFeedLives.size());
            }
        }
        return playableView;
    }

    /**
     * Uses indexOf, so items match by equals; with 2 lives the first episode yields 2, and null or
     * absent items yield -1.
     */
    public static int getFeedPlayablesIndexOf(PlayableViewItem playableView) {
        int position = -1;
        if (playableView != null) {
            position = sFeedLives.indexOf(playableView);
            if (position < 0) {
                int episodeIndex = sFeedEpisodes.indexOf(playableView);
                position = episodeIndex < 0 ? -1 : episodeIndex + sFeedLives.size();
            }
        }
        return position;
    }

    /**
     * onContentFailed receives a NoInternetError when nothing was sent and a ContentFailedError
     * when the call failed.
     */
    public interface ContentLoadedListener {
        public void onContentLoaded();
        public void onContentFailed(com.allera.vsportoframework.network.erros.Error error);
    }
}
