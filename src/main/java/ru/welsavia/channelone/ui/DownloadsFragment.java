/*
 * Lists downloads through DownloadsAdapter, fed by a CursorLoader over the downloads joined with
 * their owner rows. When the adapter calls showRetryDownloadDialog, the file and rows are removed
 * first, and the item's details are packed into the dialog's arguments. onPositive and onNegative
 * read those arguments to download again or play online. Because the details travel as fragment
 * arguments, they survive the dialog being recreated.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.storage.cache.VideoCacheHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.ui.dialog.SimpleDialogFragment;

/**
 * The downloaded news, shows and episodes. A download whose file is gone is removed, and the
 * retry dialog offers to download it again or to watch it online.
 */
public class DownloadsFragment extends AbstractRecyclerFragment implements DownloadsAdapter.DownloadDialogInterface,
        SimpleDialogFragment.DialogActionsListener {

    private static final String TAG_RETRY_DIALOG = "df_retry_dialog";
    private static final String ARG_TYPE = "df_type";
    private static final String ARG_ITEM_ID = "df_item_id";
    private static final String ARG_VIDEO_URL = "df_video_url";
    private static final String ARG_PRE_ROLL_URL = "df_pre_roll_url";
    private static final String ARG_POST_ROLL_URL = "df_post_roll_url";
    private static final String ARG_VIDEO_TYPE = "df_video_type";
    private static final String ARG_TELEPROJECT_NAME = "df_teleproject_name";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_refresh_recycler, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.downloads_title);
        // Downloads are local: nothing to refresh.
        view.findViewById(R.id.fr_rr_swipe_refresh).setEnabled(false);
        updateEmptyView(getString(R.string.downloads_empty_title), getString(R.string.downloads_empty_text), false, true);
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    protected CursorRecyclerAdapter getNewCursorRecyclerAdapter() {
        // Starts with no cursor; this fragment is the adapter's DownloadDialogInterface, so the
        // adapter's retry calls come here.
        return new DownloadsAdapter(null, this);
    }

    @Override
    protected CursorLoader getCursorLoader() {
        // No projection, selection or sort order: every column of every joined row, in the
        // provider's default order.
        return new CursorLoader(getActivity(), Contract.DownloadsJoinContained.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void showRetryDownloadDialog(int downloadLink, String filePath, String type, int itemId, String videoUrl,
                                        String preRollUrl, String postRollUrl, int videoType, String teleprojectName) {
        // The file, row and link are removed before the dialog appears, so dismissing the dialog
        // leaves the item with no download at all.
        VideoCacheHelper.removeSavedFile(getActivity(), downloadLink, filePath, type, itemId);

        // Holds everything both choices need, because the callbacks receive only the dialog.
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        args.putInt(ARG_ITEM_ID, itemId);
        args.putString(ARG_VIDEO_URL, videoUrl);
        args.putString(ARG_PRE_ROLL_URL, preRollUrl);
        args.putString(ARG_POST_ROLL_URL, postRollUrl);
        args.putInt(ARG_VIDEO_TYPE, videoType);
        args.putString(ARG_TELEPROJECT_NAME, teleprojectName);

        SimpleDialogFragment fragment = new SimpleDialogFragment.Builder()
                .content(getString(R.string.not_exist_file_dialog_title))
                .negativeText(getString(R.string.nef_play))
                .positiveText(getString(R.string.nef_download))
                .addArguments(args)
                .build();
        // Makes this fragment the dialog's target; it implements DialogActionsListener to receive
        // the choice.
        fragment.setTargetFragment(this, 0);
        showDialogSafely(fragment, TAG_RETRY_DIALOG);
    }

    /**
     * Downloads again: the stored URL's part before "#".
     */
    @Override
    public void onPositive(SimpleDialogFragment dialog) {
        Bundle args = dialog.getArguments();
        // Everything from the first "#" on is cut off before downloading, while onNegative plays
        // the full stored string; a URL without "#" is used whole. The null title means no title
        // is set on the download.
        VideoCacheHelper.downloadShowOnDisk(getActivity(), args.getString(ARG_VIDEO_URL).split("#")[0],
                args.getString(ARG_TYPE), args.getInt(ARG_ITEM_ID), null);
    }

    /**
     * Watches it online instead.
     */
    @Override
    public void onNegative(SimpleDialogFragment dialog) {
        Bundle args = dialog.getArguments();
        // Plays the stored URL unchanged, together with the saved advert URLs, video type and
        // project name; the last argument is null.
        startActivity(VideoActivity.getStartIntent(getActivity(), args.getString(ARG_VIDEO_URL), args.getInt(ARG_ITEM_ID),
                args.getString(ARG_PRE_ROLL_URL), args.getString(ARG_POST_ROLL_URL), args.getInt(ARG_VIDEO_TYPE),
                args.getString(ARG_TELEPROJECT_NAME), null));
    }

    /**
     * Neutral and cancel do nothing; the removal done before the dialog was shown stands.
     */
    @Override
    public void onNeutral(SimpleDialogFragment dialog) {
    }

    @Override
    public void onCancel(SimpleDialogFragment dialog) {
    }
}
