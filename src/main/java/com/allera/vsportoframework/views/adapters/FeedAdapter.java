/*
 * Binds DataSource's feed playables to rows inflated from item_episode_list and highlights the row
 * for whatever PlayerWrapper reports as playing. A Handler-posted Runnable, started in the
 * constructor, polls the player and calls setSelected when the matching feed index differs.
 * setSelected stores the new index, clears the old row through the base adapter and lets the base
 * mark the new one. onBindViewHolder colors each title by comparing its position with
 * mSelectedIndex and hands row clicks to the FeedItemClickListener after tracking them. Header
 * methods return 0 or null and bind nothing.
 */
package com.allera.vsportoframework.views.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.allera.vsportoframework.R;
import com.allera.vsportoframework.analytics.Analytics;
import com.allera.vsportoframework.models.PlayableViewItem;
import com.allera.vsportoframework.network.DataSource;
import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.holders.PlayableViewHolder;

public class FeedAdapter
        extends UltimateViewAdapter<PlayableViewHolder> {

    private static final String sTag = FeedAdapter.class.getSimpleName();

    protected FeedItemClickListener mListener;
    protected int mSelectedIndex;
    private final int mSelectedColor;
    private final int mNormalColor;
    protected Handler mHandler;

    public FeedAdapter(Context context, FeedItemClickListener listener) {
        this.mListener = listener;
        // -1 matches no position, so every row binds with the normal color until a poll finds a
        // playing item.
        this.mSelectedIndex = -1;

        // Both colors are resolved once here, so the context is not kept after construction.
        mSelectedColor = context.getResources().getColor(R.color.primary_team_color);
        mNormalColor = context.getResources().getColor(R.color.dark_text_color);
        mHandler = new Handler();
        // The first poll runs 100 ms after construction. new Handler() binds to the constructing
        // thread's Looper, so the polls run on that thread.
        mHandler.postDelayed(UpdateSelection, 100);
    }

    /**
     * Every 500 ms it compares the player's current playable with the highlighted row and
     * reselects only on a change. It reschedules itself, even when nothing is playing, until
     * stopUpdating.
     */
    private Runnable UpdateSelection = new Runnable() {
        public void run() {
            PlayableViewItem playable = PlayerWrapper.getCurrentPlayable();
            if(playable != null) {
                // The playing item is mapped back to its feed position so that it can be compared
                // with the highlighted index.
                int index = DataSource.getFeedPlayablesIndexOf(playable);
                if(index != mSelectedIndex) {
                    // Example: with row 2 highlighted and the player moving to the item at feed
                    // index 5, this calls setSelected(5); later polls see 5 == 5 and do nothing.
                    setSelected(index);
                }
            }
            mHandler.postDelayed(this, 500);
        }
    };

    /**
     * Ends the polling loop; called when the adapter's screen goes away.
     */
    public void stopUpdating() {
        // Until this runs, the pending post keeps the anonymous Runnable alive, and through it
        // this adapter.
        mHandler.removeCallbacks(UpdateSelection);
    }

    @Override
    public PlayableViewHolder getViewHolder(View view) {
        return null;
    }

    @Override
    public PlayableViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_episode_list, viewGroup, false);
        return new PlayableViewHolder(view);
    }

    @Override
    public int getAdapterItemCount() {
        // The count is read from DataSource on every call and the adapter keeps no copy, so
        // changes to DataSource show only after the adapter is notified.
        return DataSource.getFeedPlayablesSize();
    }

    @Override
    public void onBindViewHolder(final PlayableViewHolder holder, int i) {
        // episode is captured final, so the click reports the item bound at this moment; a
        // recycled holder gets a new listener on its next bind.
        final PlayableViewItem episode = DataSource.getFeedPlayablesAtPosition(i);
        holder.setContent(episode);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackEvent("Select Episode");
                mListener.onItemClickListener(episode);
            }
        });

        // The color is set on every bind because holders are recycled; otherwise a reused holder
        // would keep the highlight of the row it showed before.
        int color = i == mSelectedIndex ? mSelectedColor : mNormalColor;
        holder.getPlayableTitleTextView().setTextColor(color);

    }

    @Override
    public void setSelected(int position) {
        // The old index is saved before it is overwritten so clearSelection gets the previous row.
        // mSelectedIndex is set before both calls, so any rebinding they trigger already sees the
        // new index.
        int oldSelection = mSelectedIndex;
        mSelectedIndex = position;
        clearSelection(oldSelection);
        super.setSelected(position);
    }

    /**
     * An interface for handling user actions.
     */
    public interface FeedItemClickListener {
        void onItemClickListener(PlayableViewItem playableItem);
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    @Override
    public long generateHeaderId(int position) {
        // Every position shares header id 0.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        return null;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

    }
}
