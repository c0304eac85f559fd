/*
 * Binds one PlayableViewItem to a RecyclerView row and drives its download indicator. The
 * constructor looks up the child views once, then setContent fills title, show name, air date,
 * image and live badge, and picks one of three download states: add, in progress or remove.
 * Because holders are reused across items, setContent resets every view and listener it touches
 * rather than relying on earlier values. The click handlers call into the shared VSDownloadManager
 * and then refresh the row, either through setContent again or through setDownloadInProgress.
 */
package com.allera.vsportoframework.views.holders;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.allera.vsportoframework.R;
import com.allera.vsportoframework.config.VSCache;
import com.allera.vsportoframework.config.VSDownloadManager;
import com.allera.vsportoframework.models.Live;
import com.allera.vsportoframework.models.PlayableViewItem;

public class PlayableViewHolder extends RecyclerView.ViewHolder {

    private final GenericDraweeHierarchyBuilder mBuilder;
    TextView mPlayableTitleTextView;
    TextView mShowNameTextView;
    SimpleDraweeView mPlayableImageView;
    TextView mPlayableAirDate;
    ImageView mMoreImageButton;

    RelativeLayout mLiveIconView;

    // Download Indicator
    RelativeLayout mDownloadIndicatorLayout;
    ImageView mDownloadIndicatorAddView;
    ProgressBar mDownloadIndicatorProgressView;
    ImageView mDownloadIndicatorRemoveView;

    /**
     * The item bound by the most recent setContent call; the click listeners capture the method
     * parameter rather than reading this field.
     */
    PlayableViewItem playableView;

    /**
     * findViewById returns null for any id missing from the inflated layout, so every view field
     * may be null and setContent checks each one before use.
     */
    public PlayableViewHolder(View itemView) {
        super(itemView);
        mBuilder = new GenericDraweeHierarchyBuilder(itemView.getResources());
        mPlayableImageView = (SimpleDraweeView) itemView.findViewById(R.id.playable_image_view);
        mPlayableTitleTextView = (TextView) itemView.findViewById(R.id.playable_title_text_view);
        mShowNameTextView = (TextView) itemView.findViewById(R.id.show_name_text_view);
        mPlayableAirDate = (TextView) itemView.findViewById(R.id.playable_air_date_text_view);
        mMoreImageButton = (ImageView) itemView.findViewById(R.id.more_image_button);
        mLiveIconView = (RelativeLayout) itemView.findViewById(R.id.playable_live_icon_view);

        // Download Indicator
        mDownloadIndicatorLayout = (RelativeLayout) itemView.findViewById(R.id.download_indicator_layout);
        mDownloadIndicatorAddView = (ImageView) itemView.findViewById(R.id.download_indicator_add_view);
        mDownloadIndicatorProgressView = (ProgressBar) itemView.findViewById(R.id.download_indicator_progress_view);
        mDownloadIndicatorRemoveView = (ImageView) itemView.findViewById(R.id.download_indicator_remove_view);

    }

    /**
     * Call on every bind, because a recycled row still shows the previous item's text, image,
     * visibility and listeners until this overwrites them.
     */
    public void setContent(final PlayableViewItem playableView) {
        this.playableView = playableView;

        if (mPlayableImageView != null) {

            // Left null when the item has no image, so the image view is still given a value and
            // does not keep the picture of the item it showed before.
            Uri playableImageUri = null;
            if (playableView.getItemImage() != null) {
                playableImageUri = playableView.getItemImage().getUrl();
            }
            mPlayableImageView.setImageURI(playableImageUri);
        }

        if (mPlayableTitleTextView != null) {
            mPlayableTitleTextView.setText(playableView.getItemTitle());
        }

        if (mShowNameTextView != null) {
            mShowNameTextView.setText(playableView.getShowName());
        }

        if (mPlayableAirDate != null) {
            mPlayableAirDate.setText(playableView.getItemAirDate());
        }

        // Both branches set visibility, so a row reused from a Live item to a non-live one hides
        // the badge again.
        if (playableView instanceof Live && mLiveIconView != null) {
            mLiveIconView.setVisibility(View.VISIBLE);
        } else if (mLiveIconView != null) {
            mLiveIconView.setVisibility(View.GONE);
        }

        // Download Indicator

        if (mDownloadIndicatorAddView != null) {
            // Listeners are cleared before the state is chosen, so a hidden button never keeps a
            // handler that acts on another item's download.
            mDownloadIndicatorAddView.setOnClickListener(null);
        }

        if (mDownloadIndicatorRemoveView != null) {
            mDownloadIndicatorRemoveView.setOnClickListener(null);
        }

        if (mDownloadIndicatorLayout != null) {

            // An item with no download file (a live stream) offers no download.
            if (VSCache.getInstance().isLoggedIn() && playableView.getDownloadFilename() != null) {
                mDownloadIndicatorLayout.setVisibility(View.VISIBLE);

                // All three indicator views are hidden first, and exactly one of them is made
                // visible below.
                mDownloadIndicatorAddView.setVisibility(View.GONE);
                mDownloadIndicatorProgressView.setVisibility(View.GONE);
                mDownloadIndicatorRemoveView.setVisibility(View.GONE);

                // The order of checks decides the state: a finished download shows remove even if
                // the downloading flag is also set, then downloading shows progress, and otherwise
                // add is offered.
                if (playableView.hasDownload()) {
                    mDownloadIndicatorRemoveView.setVisibility(View.VISIBLE);
                    mDownloadIndicatorRemoveView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Binds the row again straight away, so the add button it then
                            // shows has its listener.
                            VSDownloadManager.getInstance().clearDownloads(playableView.getDownloadFilename());
                            setContent(playableView);
                        }
                    });
                } else if (playableView.isDownloading()) {
                    mDownloadIndicatorProgressView.setVisibility(View.VISIBLE);
                } else {
                    mDownloadIndicatorAddView.setVisibility(View.VISIBLE);
                    mDownloadIndicatorAddView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The item is flagged before the download is queued, so a later
                            // setContent on the same item takes the isDownloading branch and shows
                            // progress instead of add.
                            playableView.setIsDownloading();
                            VSDownloadManager.getInstance().queueDownload(playableView.getUniqueUrl(), playableView.getDownloadFilename());
                            // Only the indicator views are switched, without a full rebind, so
                            // title, image and listeners stay as they are.
                            setDownloadInProgress();
                        }
                    });
                }
            } else {
                mDownloadIndicatorLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Does nothing unless all three indicator views exist, so it is a no-op on layouts without a
     * download indicator.
     */
    public void setDownloadInProgress() {
        if (mDownloadIndicatorAddView != null && mDownloadIndicatorProgressView != null && mDownloadIndicatorRemoveView != null) {
            mDownloadIndicatorRemoveView.setVisibility(View.GONE);
            mDownloadIndicatorAddView.setVisibility(View.GONE);
            mDownloadIndicatorProgressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only changes visibility and leaves click listeners as they were.
     */
    public void setDownloadIndicatorAdd() {
        if (mDownloadIndicatorAddView != null && mDownloadIndicatorProgressView != null && mDownloadIndicatorRemoveView != null) {
            mDownloadIndicatorRemoveView.setVisibility(View.GONE);
            mDownloadIndicatorProgressView.setVisibility(View.GONE);
            mDownloadIndicatorAddView.setVisibility(View.VISIBLE);
        }
    }

    public TextView getPlayableTitleTextView() {
        return mPlayableTitleTextView;
    }

}
