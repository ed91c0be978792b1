/*
 * Shows one show, news item or telecast episode read through a content URI, with play, download
 * and reminder controls. getNewInstance checks the URI's type and stores the URI, a promo flag and
 * an optional telecast begin time in the fragment arguments. onActivityCreated sets up the
 * toolbar, its scroll animation and the buttons, then starts two loaders. Each item load is copied
 * into a ShowInformation snapshot by bind, which refreshes the views and starts or stops a
 * DownloadManager progress observer, while each reminder load decides which alarm icon the toolbar
 * shows. Download, cancel, delete and retry go through confirmation dialogs that carry a
 * serialized snapshot and report back to onPositive or onNegative, which call the video cache
 * helper.
 */
package ru.welsavia.channelone.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Serializable;
import java.util.regex.Pattern;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.storage.cache.VideoCacheHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.ui.custom.AnimateToolbarRecyclerScrollListener;
import ru.welsavia.channelone.ui.custom.AnimateToolbarRecyclerScrollListenerAdapter;
import ru.welsavia.channelone.ui.custom.ObservableScrollView;
import ru.welsavia.channelone.ui.dialog.ChooseShowNotificationTimeDialogFragment;
import ru.welsavia.channelone.ui.dialog.SimpleDialogFragment;
import ru.welsavia.channelone.util.GoogleAnalyticsUtils;
import ru.welsavia.channelone.util.Loggi;
import ru.welsavia.channelone.util.ShowNotificationHelper;
import ru.welsavia.channelone.util.TimeUtils;

/**
 * Receives cursors from its two loaders, and button answers from the confirmation dialogs whose
 * target it sets.
 */
public class ShowInfoFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SimpleDialogFragment.DialogActionsListener {

    private static final String TAG = "ShowInfoFragment";
    /**
     * Argument keys under which getNewInstance stores the item URI, the promo flag and the
     * telecast begin time; the three getters read them back.
     */
    private static final String EXTRA_URI = "sif_extra_uri";
    private static final String EXTRA_IS_PROMO_FLAG = "sif_extra_promo";
    private static final String EXTRA_SHOW_BEGIN_TIME = "sif_extra_show_begin_time";

    /**
     * Loader ids; onCreateLoader and onLoadFinished switch on them and throw for any other id.
     */
    private static final int LOADER_ID_SHOW_INFO = 0;
    private static final int LOADER_ID_NOTIFICATIONS = 1;

    /**
     * One tag is used for every confirmation dialog, and one key carries the ShowInformation
     * snapshot inside each dialog's arguments.
     */
    private static final String TAG_MESSAGE_DIALOG  = "sif_message_dialog";
    private static final String DIALOG_ARGUMENTS  = "df_dialog_arg";

    /**
     * Milliseconds for the toolbar background cross-fade, used in both directions.
     */
    private static final int TOOLBAR_BACKGROUND_TRANSITION_DURATION = 250;

    /**
     * Set as each dialog's target request code so onPositive and onNegative can tell which dialog
     * answered; they must differ because they are case labels in one switch.
     */
    private static final int RETRY_DIALOG_REQUEST_CODE = 2935;
    private static final int NEW_DOWNLOAD_DIALOG_REQUEST_CODE = 6132;
    private static final int CANCEL_DIALOG_REQUEST_CODE = 1982;
    private static final int DELETE_DIALOG_REQUEST_CODE = 6729;

    /**
     * Looked up in onViewCreated; every later method assumes they are already set.
     */
    private TextView mDate;
    private TextView mTitle;
    private TextView mAdditionalInfoText;
    private TextView mDescription;
    private ImageView mImage;
    private ObservableScrollView mScrollView;
    private View mPlayButton;
    private ProgressPieView mDownloadButton;
    private LinearLayout mEmptyView;

    /**
     * Snapshot of the current item row, replaced on each item load; null until the first non-empty
     * row arrives, which is why click handlers check it first.
     */
    private ShowInformation mInformation;

    /**
     * The toolbar's background as a two-layer transition; mToolbarIsTransparent records which end
     * it shows so makeToolbarOpaque never runs the same direction twice.
     */
    private TransitionDrawable mToolbarBackground;
    private View mToolbarShadow;
    private View mToolbarContainer;
    private boolean mToolbarIsTransparent;
    /**
     * Pixel sizes computed in calculateToolbarAnimationDimensions and handed to the scroll
     * listener's constructor.
     */
    private int mToolbarHeight;
    private int mContentOffset;
    private int mToolbarToPlayButtonDistance;
    private ShowNotificationHelper mShowNotificationHelper;
    /**
     * Whether a reminder row exists for this telecast's begin time, rebuilt on each reminder load;
     * it picks the toolbar icon and the toast wording.
     */
    private boolean mHasShowNotification;
    /**
     * Last state set by setUiState; it stays null until the item loader first delivers, so a
     * reminder load that arrives first still updates the toolbar.
     */
    private UiState mUiState;
    /**
     * Observer for the running download, replaced by each registerProgressListener call.
     */
    private DownloadObserver mDownloadObserver;
    /**
     * Created in onActivityCreated; the progress observer is delivered on it, and onDestroy clears
     * its pending messages.
     */
    private Handler mHandler;

    /**
     * Accepts only the three item types ShowInformation can parse, by asking the content resolver
     * for the URI's MIME type; any other type throws, and so does a URI the resolver cannot type,
     * because a switch on a null string throws NullPointerException.
     */
    public static ShowInfoFragment getNewInstance(Uri uri, boolean isPromo, long showBeginTimeFromTelecast, Context context) {
        ShowInfoFragment fragment;
        String uriType = context.getContentResolver().getType(uri);
        switch (uriType) {
            case Contract.SimpleShowsJoinDownloads.CONTENT_ITEM_TYPE:
            case Contract.NewsJoinDownloads.CONTENT_ITEM_TYPE:
            case Contract.TeleprojectEpisodesJoinDownloads.CONTENT_ITEM_TYPE:
                Loggi.i(TAG, "getNewInstance. uri = " + uri);
                fragment = new ShowInfoFragment();
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        // The values live in the arguments rather than in fields so they survive re-creation of
        // the fragment; the getters below read them from there.
        Bundle args = new Bundle();
        args.putParcelable(ShowInfoFragment.EXTRA_URI, uri);
        args.putBoolean(ShowInfoFragment.EXTRA_IS_PROMO_FLAG, isPromo);
        args.putLong(ShowInfoFragment.EXTRA_SHOW_BEGIN_TIME, showBeginTimeFromTelecast);

        fragment.setArguments(args);

        return fragment;
    }

    public Uri getShowUri() {
        return getArguments().getParcelable(EXTRA_URI);
    }

    public boolean isPromo() {
        return getArguments().getBoolean(EXTRA_IS_PROMO_FLAG);
    }

    /**
     * Returns 0 when no telecast time was given; bind and the reminder code treat 0 as no
     * telecast.
     */
    public long getShowBeginTimeFromTelecast() {
        return getArguments().getLong(EXTRA_SHOW_BEGIN_TIME, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports a screen view once per fragment creation.
        GoogleAnalyticsUtils.trackScreenView(getActivity().getApplication(), "episode_saved");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_show_info, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // Assigns the inherited toolbar field, which setupToolbar and
        // calculateToolbarAnimationDimensions both need.
        mToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        mToolbarShadow = root.findViewById(R.id.show_info_toolbar_shadow);
        mToolbarContainer = root.findViewById(R.id.toolbar_with_shadow_container);

        mDate = (TextView) root.findViewById(R.id.show_info_date_text);
        mTitle = (TextView) root.findViewById(R.id.show_info_title_text);
        mAdditionalInfoText = (TextView) root.findViewById(R.id.show_info_additional_text);
        mDescription = (TextView) root.findViewById(R.id.show_info_descr_text);

        mImage = (ImageView) root.findViewById(R.id.show_info_bg_image);
        mScrollView = (ObservableScrollView) root.findViewById(R.id.show_info_scrollview);

        mPlayButton = root.findViewById(R.id.show_info_play_bt);
        mDownloadButton = (ProgressPieView) root.findViewById(R.id.show_info_download_bt);

        mEmptyView = (LinearLayout) root.findViewById(R.id.show_info_empty_view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created before the loaders start, because bind may register the download observer with
        // this handler as soon as a row arrives.
        mHandler = new Handler();

        // Order matters: setupToolbar captures the background drawable, and the dimensions must be
        // computed before setupScrollViewBehavior passes them to the listener's constructor.
        setupToolbar();
        calculateToolbarAnimationDimensions();
        setupScrollViewBehavior();

        setupButtons();

        // The item row comes through the fragment's URI, and all reminder rows come from a second
        // loader; both report to onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID_SHOW_INFO, null, this);
        getLoaderManager().initLoader(LOADER_ID_NOTIFICATIONS, null, this);

        mShowNotificationHelper = new ShowNotificationHelper(getActivity());

        makeLinksClickable();
    }

    /**
     * Links in the description open on a plain tap, and long presses are not handled by the view.
     */
    private void makeLinksClickable() {

        mDescription.setMovementMethod(JustClickLinkMovementMethod.getInstance());
        mDescription.setFocusable(true);
        mDescription.setClickable(true);
        mDescription.setLongClickable(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops progress updates and removes pending handler posts, so a queued observer callback
        // does not touch views after destruction.
        unregisterProgressListener(getActivity());
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Wires the menu actions and sets the starting look: transparent background, no shadow, and
     * the share item hidden until bind finds a web URL.
     */
    private void setupToolbar() {
        mToolbar.inflateMenu(R.menu.show_info_menu);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items not handled here return false.
                boolean handled = true;

                switch (item.getItemId()) {
                    case R.id.action_notify:
                        // The reminder takes the item's title, so it waits for the item's row.
                        if (mInformation == null) {
                            break;
                        }

                        // The dialog is told whether a reminder already exists and hands the
                        // chosen minutes to turnOnShowNotification.
                        ChooseShowNotificationTimeDialogFragment.newInstance(
                                getString(R.string.show_notification_dialog_title),
                                mHasShowNotification)
                                .setOnTimeSelectedListener(new ChooseShowNotificationTimeDialogFragment.OnTimeSelectedListener() {
                                    @Override
                                    public void onTimeSelected(int notifyMinutesBefore) {
                                        turnOnShowNotification(notifyMinutesBefore);
                                    }
                                }).show(getChildFragmentManager(), null);

                        break;

                    case R.id.action_share_show:
                        // Share needs both the row and its web URL.
                        if (mInformation != null && mInformation.webUrl != null) {
                            shareTextUrl(mInformation.webUrl, mInformation.title);
                        }
                        break;
                    default:
                        handled = false;
                        break;
                }

                return handled;
            }
        });

        mToolbarIsTransparent = true;
        mToolbarShadow.setVisibility(View.GONE);
        updateToolbarShareIcon(false);

        // The cast requires the toolbar background from the layout to be a TransitionDrawable.
        mToolbarBackground = (TransitionDrawable) mToolbar.getBackground();
    }

    private void updateToolbarShareIcon(boolean isNeedToShow) {
        MenuItem menuItem = mToolbar.getMenu().findItem(R.id.action_share_show);
        menuItem.setVisible(isNeedToShow);
    }

    /**
     * A value of -1 from the dialog removes the reminder; any other value is minutes before the
     * start. A reminder is set only if its fire time is still in the future: a start at 20:00 with
     * 15 minutes gives 19:45, which must be later than now, otherwise a toast that names the
     * minutes explains the refusal.
     */
    private void turnOnShowNotification(int notifyMinutesBefore) {
        Loggi.v(TAG, "Chosen notification before " + notifyMinutesBefore + " minutes.");
        long showStartTimeMillis = getShowBeginTimeFromTelecast();

        if (notifyMinutesBefore != -1) {
            // Minutes are converted to milliseconds: 15 gives 15 * 60 * 1000 = 900000.
            if (showStartTimeMillis - notifyMinutesBefore * 60 * 1000 > System.currentTimeMillis()) {

                mShowNotificationHelper
                        .setupShowNotification(showStartTimeMillis, notifyMinutesBefore * 60 * 1000,
                                mInformation.title, false);

                // The wording depends on whether this call replaced an existing reminder.
                int msgToUser = mHasShowNotification
                        ? R.string.show_notification_changed_toast
                        : R.string.show_notification_set_toast;
                Toast.makeText(getActivity(), msgToUser, Toast.LENGTH_SHORT).show();
            } else {
                String wrongTimeMsg = getString(R.string.notification_wrong_time, notifyMinutesBefore);
                Toast.makeText(getActivity(), wrongTimeMsg, Toast.LENGTH_SHORT).show();
            }

        } else {
            // Removal is keyed by the begin time alone, the same value onLoadFinished matches
            // reminder rows against.
            mShowNotificationHelper.removeShowNotification(showStartTimeMillis);
            Toast.makeText(getActivity(), R.string.show_notification_removed_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a plain-text send intent whose text is a formatted string holding title and URL, and
     * always offers it through the system chooser.
     */
    private void shareTextUrl(String shareTextUrl, String shareTextTitle) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, shareTextTitle, shareTextUrl));

        startActivity(Intent.createChooser(share, getString(R.string.share_dialog_title)));
    }

    /**
     * Only non-tablet layouts get a scroll listener, so only there does the toolbar slide, fade
     * and shadow with scrolling and the image scroll at half speed.
     */
    private void setupScrollViewBehavior() {

        if (!isTablet()) {
            AnimateToolbarRecyclerScrollListener listener =
                    new AnimateToolbarRecyclerScrollListener(mToolbarHeight, mContentOffset, mToolbarToPlayButtonDistance) {

                        @Override
                        public void onMoved(int toolbarYOffset) {
                            // Slides the toolbar up by the reported offset; an offset equal to
                            // mToolbarHeight puts it fully off screen.
                            mToolbarContainer.setTranslationY(-toolbarYOffset);

                            boolean isToolbarHidden = toolbarYOffset == mToolbarHeight;
                            // Content or the play button is under the toolbar once scroll minus
                            // offset passes the distance, e.g. scrollY 400, offset 50 and distance
                            // 300 give 350 > 300, so the toolbar turns opaque.
                            boolean isOverFabOrContent = mScrollView.getScrollY() - toolbarYOffset
                                    > mToolbarToPlayButtonDistance;

                            // The shadow shows only while part of the toolbar is visible over
                            // content.
                            boolean shouldMakeToolbarShadowVisible =
                                    !isToolbarHidden && isOverFabOrContent;

                            makeToolbarOpaque(isOverFabOrContent);

                            mToolbarShadow.setVisibility(
                                    (shouldMakeToolbarShadowVisible) ? View.VISIBLE : View.INVISIBLE);
                        }

                        @Override
                        public void onShow() {
                            // When the toolbar comes back, the shadow and opaque background are
                            // set first, then it slides down to its resting place.
                            mToolbarShadow.setVisibility(View.VISIBLE);
                            makeToolbarOpaque(true);
                            mToolbarContainer.animate()
                                    .translationY(0)
                                    .setInterpolator(new DecelerateInterpolator(1.5f))
                                    .setListener(null)
                                    .start();
                        }

                        @Override
                        public void onHide() {
                            // The shadow is hidden only when the slide-out ends, so it leaves
                            // together with the toolbar.
                            mToolbarContainer.animate()
                                    .translationY(-mToolbarHeight)
                                    .setInterpolator(new DecelerateInterpolator(1.5f))
                                    .setListener(new AnimatorListenerAdapter() {

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            mToolbarShadow.setVisibility(View.INVISIBLE);
                                        }
                                    })
                                    .start();

                        }
                    };

            // The adapter turns scroll deltas into listener calls; the override adds the image
            // parallax on every scroll.
            mScrollView.setListener(new AnimateToolbarRecyclerScrollListenerAdapter(listener) {

                @Override
                public void onScrolled(int dx, int dy) {
                    super.onScrolled(dx, dy);
                    updateBgImagePosition();
                }
            });
        }
    }

    /**
     * Works out how far the content can scroll before the play button reaches the toolbar's bottom
     * edge: content top margin minus toolbar height plus the play button's margin, e.g. 300 - 56 +
     * 20 = 264 pixels. The toolbar height comes from its layout params, so the layout must give it
     * a fixed size for this to hold.
     */
    private void calculateToolbarAnimationDimensions() {
        Resources resources = getResources();
        mContentOffset = resources.getDimensionPixelSize(R.dimen.show_info_content_top_margin);
        mToolbarHeight = mToolbar.getLayoutParams().height;
        int playButtonNegativeMargin =
                resources.getDimensionPixelOffset(R.dimen.show_info_play_fab_negative_top_margin);

        mToolbarToPlayButtonDistance =
                mContentOffset - mToolbarHeight + playButtonNegativeMargin;
    }

    /**
     * Play prefers the local file of a finished download and otherwise streams the stored URL; if
     * the downloaded file is gone, the stale record is cleared and the retry dialog shown instead
     * of playing.
     */
    private void setupButtons() {

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String videoUrl = null;
                if (mInformation != null) {
                    videoUrl = mInformation.videoUrl;
                    // Only a finished download switches to the file; a running one still streams.
                    if (mInformation.hasDownloadState) {
                        if (mInformation.downloadState == Contract.Downloads.STATE_DOWNLOADED) {
                            File file = new File(mInformation.filePath);
                            if (file.exists()) {
                                Uri fileUri = Uri.fromFile(file);
                                videoUrl = fileUri.toString();
                            } else {
                                // With the file missing, the null URL also leads to the empty-URL
                                // toast below while the dialog opens.
                                videoUrl = null;
                                showRetryDownloadDialog();
                            }
                        }
                    }
                }
                if (videoUrl != null) {
                    getActivity().startActivity(VideoActivity.getStartIntent(
                            getActivity(),
                            videoUrl,
                            mInformation.itemId,
                            mInformation.preRollUrl,
                            mInformation.postRollUrl,
                            mInformation.videoType,
                            mInformation.teleprojectName,
                            null));
                } else {
                    Toast.makeText(getActivity(), R.string.empty_video_url_text, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Promo items never get a visible download button or a click handler.
        if (isPromo()) {
            mDownloadButton.setVisibility(View.GONE);
        } else {
            mDownloadButton.setVisibility(View.VISIBLE);
            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a download record, the button cancels a running download or, in any
                    // other recorded state, offers deletion; without a record it offers a new
                    // download when there is a URL.
                    if (mInformation != null) {
                        if (mInformation.hasDownloadState) {
                            if (mInformation.downloadState == Contract.Downloads.STATE_DOWNLOADING_IN_PROGRESS) {
                                showCancelDownloadDialog();
                            } else {
                                showDeleteDialog();
                            }
                        } else {
                            if (mInformation.videoUrl != null) {
                                showNewDownloadDialog();
                            } else {
                                Toast.makeText(getActivity(), R.string.empty_download_url_text, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the snapshot from the cursor's current row and refreshes every view from it; it
     * runs on each item delivery, so download state changes reach the button.
     */
    private void bind(Cursor cursor) {
        mInformation = new ShowInformation(cursor, getShowUri(), getActivity());

        updateToolbarShareIcon(!TextUtils.isEmpty(mInformation.webUrl));

        // Only simple-show rows fill additionalInfo, so other item types hide this view; the text
        // is rendered as HTML.
        if (TextUtils.isEmpty(mInformation.additionalInfo)) {
            mAdditionalInfoText.setVisibility(View.GONE);
        } else {
            mAdditionalInfoText.setText(Html.fromHtml(mInformation.additionalInfo));
            mAdditionalInfoText.setVisibility(View.VISIBLE);
        }

        setupButtonsVisibility();

        mTitle.setText(mInformation.title);
        mDescription.setText(TextUtils.isEmpty(mInformation.description)? "" :
                Html.fromHtml(mInformation.description));

        Pattern httpPattern = Pattern.compile("(https?:\\/\\/)?([\\w\\.]+)\\.([a-z]{2,6}\\.?)(\\/[\\w\\.]*)*\\/?(\\?)?([\\w\\-\\.]+[^#?\\s]+)?");
        Linkify.addLinks(mDescription, httpPattern, "http://");

        // A telecast time from the arguments wins over the row's own air date; 0 means none was
        // given.
        mDate.setText((getShowBeginTimeFromTelecast() != 0)
                ? TimeUtils.getDateNameWithYearOnlyIfNeeded(getShowBeginTimeFromTelecast())
                : mInformation.formattedDate);

        // Picasso loads the picture asynchronously into the image view.
        Picasso.with(getActivity())
                .load(mInformation.imageUrl)
                .into(mImage);
        // Only rows with a download record can be in progress, because downloadState stays -1
        // otherwise, so downloadIndex is set here. Other states drop the observer and show the pie
        // at 100 when done, or at 0 for anything else.
        if (mInformation.downloadState == Contract.Downloads.STATE_DOWNLOADING_IN_PROGRESS) {
            mDownloadButton.setImageResource(R.drawable.ic_file_download_white_18dp);
            registerProgressListener(mInformation.downloadIndex, getActivity());
        } else {
            unregisterProgressListener(getActivity());
            if (mInformation.downloadState == Contract.Downloads.STATE_DOWNLOADED) {
                mDownloadButton.setImageResource(R.drawable.ic_done_white_18dp);
                mDownloadButton.setProgress(100);
            } else {
                mDownloadButton.setImageResource(R.drawable.ic_file_download_white_18dp);
                mDownloadButton.setProgress(0);
            }
        }
    }

    /**
     * A finished download plays without a URL, so both buttons show. Otherwise both need a
     * non-empty video URL, except that a running download keeps the download button visible so it
     * can be cancelled. Promo items leave the download button as setupButtons hid it.
     */
    private void setupButtonsVisibility() {

        if (mInformation.downloadState != Contract.Downloads.STATE_DOWNLOADED) {
            mPlayButton.setVisibility(TextUtils.isEmpty(mInformation.videoUrl)
                    ? View.INVISIBLE
                    : View.VISIBLE);

            if (!isPromo()) {
                mDownloadButton.setVisibility(TextUtils.isEmpty(mInformation.videoUrl)
                        ? View.INVISIBLE
                        : View.VISIBLE);

                if (mInformation.downloadState == Contract.Downloads.STATE_DOWNLOADING_IN_PROGRESS) {
                    mDownloadButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mPlayButton.setVisibility(View.VISIBLE);

            if (!isPromo()) {
                mDownloadButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Future begin times get the reminder action, with an icon that depends on whether a reminder
     * exists; past times, and 0, remove the action.
     */
    private void checkAndSetNotifyToolbarAction(long showStartTimeMillis) {
        if (showStartTimeMillis > System.currentTimeMillis()) {
            if (mHasShowNotification) {
                setNotifyToolbarAction(R.drawable.ic_alarm_on_white_24dp);
            } else {
                setNotifyToolbarAction(R.drawable.ic_alarm_add_white_24dp);
            }
        } else {
            removeNotifyToolbarAction();
        }
    }

    /**
     * Adds the item if it is absent, since removeNotifyToolbarAction may have taken out the one
     * inflated from the menu, then sets its icon.
     */
    private void setNotifyToolbarAction(int iconRes) {
        Menu menu = mToolbar.getMenu();
        MenuItem notifyItem = menu.findItem(R.id.action_notify);
        if (notifyItem == null) {
            notifyItem = menu.add(Menu.NONE, R.id.action_notify, Menu.NONE, R.string.action_notify);
            notifyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        notifyItem.setIcon(iconRes);
    }

    private void removeNotifyToolbarAction() {
        mToolbar.getMenu().removeItem(R.id.action_notify);
    }

    /**
     * Starts a transition only on an actual change; repeated calls with the same value do nothing.
     */
    private void makeToolbarOpaque(boolean isOpaque) {
        if (isOpaque && mToolbarIsTransparent) {
            mToolbarBackground.startTransition(TOOLBAR_BACKGROUND_TRANSITION_DURATION);
            mToolbarIsTransparent = false;
        }

        if (!isOpaque && !mToolbarIsTransparent) {
            mToolbarBackground.reverseTransition(TOOLBAR_BACKGROUND_TRANSITION_DURATION);
            mToolbarIsTransparent = true;
        }
    }

    /**
     * Moves the image up by half the scroll distance for a parallax effect: scrollY 200 shifts it
     * by 100.
     */
    private void updateBgImagePosition() {
        mImage.setTranslationY(-mScrollView.getScrollY() / 2);
    }

    /**
     * The item loader queries the fragment's URI; the reminder loader reads the whole reminder
     * table without a filter, and matching happens in onLoadFinished.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;

        switch (id) {
            case LOADER_ID_SHOW_INFO:
                cursorLoader = new CursorLoader(getActivity(), getShowUri(), null, null, null, null);
            break;
            case LOADER_ID_NOTIFICATIONS:
                cursorLoader = new CursorLoader(getActivity(), Contract.ShowNotifications.CONTENT_URI, null, null, null, null);
                break;
            default:
                throw new IllegalArgumentException("Unsupported loader id.");
        }

        return cursorLoader;
    }

    /**
     * An empty item cursor switches to the empty state; otherwise the first row is bound before
     * the state becomes NORMAL, so the reminder check sees fresh data.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case LOADER_ID_SHOW_INFO:
                Loggi.d(TAG, "onLoadFinished cursor.getCount() = " + data.getCount());

                if (data.moveToFirst()) {
                    bind(data);
                    setUiState(UiState.NORMAL);
                } else {
                    setUiState(UiState.EMPTY);
                }
                break;

            case LOADER_ID_NOTIFICATIONS:
                // Skipped once the item has turned out missing, since the empty state removed the
                // reminder action. Otherwise the flag is rebuilt from scratch on each delivery,
                // and any row with an equal begin time counts; a begin time of 0 skips the search
                // and ends with the action removed.
                if (mUiState != UiState.EMPTY) {
                    mHasShowNotification = false;
                    long showStartTimeMillis = getShowBeginTimeFromTelecast();
                    if (showStartTimeMillis != 0) {
                        // From the first row, also when the same cursor is delivered again.
                        data.moveToPosition(-1);
                        while (data.moveToNext()) {
                            long existingNotificationTimeMillis = data.
                                    getLong(data.getColumnIndex(Contract.ShowNotifications.SHOW_NOTIFICATION_SHOW_BEGIN_TIME));

                            if (showStartTimeMillis == existingNotificationTimeMillis) {
                                mHasShowNotification = true;
                                break;
                            }
                        }
                    }

                    checkAndSetNotifyToolbarAction(showStartTimeMillis);
                }
                break;

            default:
                throw new IllegalArgumentException("Unsupported loader id.");
        }

    }

    /**
     * Nothing needs releasing, because bind copies the row's values into ShowInformation instead
     * of keeping the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Loggi.d(TAG, "onLoaderReset");
    }

    /**
     * NORMAL shows the content and re-evaluates the reminder action; EMPTY hides the content and
     * removes that action. The state is stored last so the reminder loader can check it.
     */
    private void setUiState(UiState uiState) {
        switch (uiState) {
            case NORMAL:
                mImage.setVisibility(View.VISIBLE);
                mScrollView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                checkAndSetNotifyToolbarAction(getShowBeginTimeFromTelecast());
                break;
            case EMPTY:
                mImage.setVisibility(View.GONE);
                mScrollView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                removeNotifyToolbarAction();
                break;
            default:
                throw new IllegalArgumentException("Unsupported state passed: " + uiState);
        }
        mUiState = uiState;
    }

    /**
     * Copy of the fields this screen needs from one row of any of the three joined item types,
     * read by column name. It is Serializable so confirmation dialogs can carry it in their
     * arguments and act on the row as it was when the dialog opened, even after the fragment's own
     * copy changes.
     */
    private static class ShowInformation implements Serializable {

        private String title;
        private String description;
        private String additionalInfo;
        private String webUrl;
        private String formattedDate;
        private String videoUrl;
        private String preRollUrl;
        private String postRollUrl;
        private String imageUrl;
        private String filePath;
        private int videoType;
        private int itemId;
        private String teleprojectName;

        /**
         * True when the item's download-id column is non-null; only then are the download columns
         * read, otherwise downloadState stays -1 and downloadIndex stays null.
         */
        private boolean hasDownloadState;
        private int downloadState = -1;
        /**
         * Passed as the DownloadManager id to the progress observer and to cancelLoading.
         */
        private Long downloadIndex;
        /**
         * Value of the item's download-id column, passed to the cache helper together with
         * tableName and itemId.
         */
        private int downloadLink;
        private String tableName;

        /**
         * Reads the cursor's current row, so the caller must have positioned it. The URI's type
         * picks the contract columns, and an unknown type throws.
         */
        public ShowInformation(Cursor cursor, Uri showUri, Context context) {
            Loggi.i(TAG, "ShowInformation uri = " + showUri.toString());
            long date;

            switch (context.getContentResolver().getType(showUri)) {
                case Contract.SimpleShowsJoinDownloads.CONTENT_ITEM_TYPE:
                    // Each item type stores its own videoType constant, which is handed to the
                    // video player.
                    this.videoType = 494;
                    this.itemId = cursor.getInt(cursor.getColumnIndex(Contract.SimpleShows.SHOW_ID));
                    this.title = cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_NAME));
                    this.additionalInfo = cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_ADDITIONAL_INFO));
                    this.description = cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_DESCRIPTION));
                    date = cursor.getLong(cursor.getColumnIndex(Contract.SimpleShows.SHOW_AIR_DATE));
                    this.imageUrl = cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_IMAGE_URL));
                    this.webUrl = cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_WEB_URL));
                    this.videoUrl = cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_VIDEO_URL));
                    this.preRollUrl = cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_PREROLL_URL));
                    this.postRollUrl = cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_POSTROLL_URL));
                    this.hasDownloadState = !cursor.isNull(cursor.getColumnIndex(Contract.SimpleShows.SHOW_DOWNLOAD_ID));
                    if (hasDownloadState) {
                        this.downloadLink = cursor.getInt(cursor.getColumnIndex(Contract.SimpleShows.SHOW_DOWNLOAD_ID));
                    }
                    this.tableName = Contract.SimpleShows.TABLE_NAME;
                    break;
                case Contract.NewsJoinDownloads.CONTENT_ITEM_TYPE:
                    this.videoType = 492;
                    this.itemId = cursor.getInt(cursor.getColumnIndex(Contract.News.NEWS_ID));
                    this.title = cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_VIDEO_TITLE));
                    this.description = cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_DESCRIPTION));
                    date = cursor.getLong(cursor.getColumnIndex(Contract.News.NEWS_AIR_DATE));
                    this.imageUrl = cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_IMAGE_URL));
                    this.webUrl = cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_URL));
                    this.videoUrl = cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_ISSUES_VIDEOS));
                    this.preRollUrl = cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_PREROLL_URL));
                    this.postRollUrl = cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_POSTROLL_URL));
                    this.hasDownloadState = !cursor.isNull(cursor.getColumnIndex(Contract.News.NEWS_DOWNLOAD_ID));
                    if (hasDownloadState) {
                        this.downloadLink = cursor.getInt(cursor.getColumnIndex(Contract.News.NEWS_DOWNLOAD_ID));
                    }
                    this.tableName = Contract.News.TABLE_NAME;
                    break;
                case Contract.TeleprojectEpisodesJoinDownloads.CONTENT_ITEM_TYPE:
                    this.videoType = 493;
                    this.teleprojectName = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_TELEPROJECT_NAME));
                    this.itemId = cursor.getInt(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_ID));
                    this.title = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_NAME));
                    this.description = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_DESCRIPTION));
                    date = cursor.getLong(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_AIR_DATE));
                    this.imageUrl = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_IMAGE_URL));
                    this.webUrl = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_WEB_URL));
                    this.videoUrl = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_VIDEO_URL));
                    this.preRollUrl = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_PREROLL_URL));
                    this.postRollUrl = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_POSTROLL_URL));
                    this.hasDownloadState = !cursor.isNull(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_DOWNLOAD_ID));
                    if (hasDownloadState) {
                        this.downloadLink = cursor.getInt(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_DOWNLOAD_ID));
                    }
                    this.tableName = Contract.TeleprojectEpisodes.TABLE_NAME;
                    break;
                default:
                    throw new IllegalArgumentException("Wrong URI: " + showUri);
            }

            // The air date is formatted once here; bind shows it only when no telecast time was
            // given.
            this.formattedDate = TimeUtils.getDateNameWithYearOnlyIfNeeded(date);

            // Download columns come from the joined downloads table and are read only when the
            // item links to a download.
            if (hasDownloadState) {
                this.downloadIndex = cursor.getLong(cursor.getColumnIndex(Contract.Downloads.DOWNLOAD_INDEX));
                this.filePath = cursor.getString(cursor.getColumnIndex(Contract.Downloads.DOWNLOAD_FILE_PATH));
                this.downloadState = cursor.getInt(cursor.getColumnIndex(Contract.Downloads.DOWNLOAD_STATE));
            }

        }

        // The stored URL may hold two variants separated by '#': the first one is used for downloading
        public String getVideoUrl(boolean forDownloading) {
            // Playback takes the second part if there is one and otherwise the whole string: "a#b"
            // gives a for downloading and b for playback, while "a" gives a for both.
            String url = videoUrl;
            String[] videoUrls = videoUrl.split("#");
            if (forDownloading) {
                url = videoUrls[0];
            } else {
                if (videoUrls.length > 1) {
                    url = videoUrls[1];
                }
            }

            return url;
        }
    }

    /**
     * Whether the item row was found.
     */
    private enum UiState {
        NORMAL,
        EMPTY
    }

    /**
     * All four dialogs follow one pattern: the snapshot goes into the dialog's arguments and this
     * fragment becomes its target with a request code, so the answer reaches onPositive or
     * onNegative tagged with which dialog it was.
     */
    private void showNewDownloadDialog() {

        if (mInformation != null) {
            Bundle args = new Bundle();
            args.putSerializable(DIALOG_ARGUMENTS, mInformation);

            SimpleDialogFragment fragment = new SimpleDialogFragment.Builder()
                    .content(getResources().getString(R.string.new_download_dialog_title))
                    .negativeText(getResources().getString(R.string.cancel))
                    .positiveText(getResources().getString(R.string.accept))
                    .canceledOnTouchOutside(false)
                    .addArguments(args)
                    .build();

            fragment.setTargetFragment(this, NEW_DOWNLOAD_DIALOG_REQUEST_CODE);
            showDialogSafely(fragment, TAG_MESSAGE_DIALOG);
        }
    }

    private void showCancelDownloadDialog() {

        if (mInformation != null) {
            Bundle args = new Bundle();
            args.putSerializable(DIALOG_ARGUMENTS, mInformation);

            SimpleDialogFragment fragment = new SimpleDialogFragment.Builder()
                    .content(getResources().getString(R.string.cancel_download_dialog_title))
                    .negativeText(getResources().getString(R.string.cancel))
                    .positiveText(getResources().getString(R.string.accept))
                    .canceledOnTouchOutside(false)
                    .addArguments(args)
                    .build();

            fragment.setTargetFragment(this, CANCEL_DIALOG_REQUEST_CODE);
            showDialogSafely(fragment, TAG_MESSAGE_DIALOG);
        }
    }

    private void showDeleteDialog() {

        if (mInformation != null) {
            Bundle args = new Bundle();
            args.putSerializable(DIALOG_ARGUMENTS, mInformation);

            SimpleDialogFragment fragment = new SimpleDialogFragment.Builder()
                    .content(getResources().getString(R.string.delete_download_dialog_title))
                    .negativeText(getResources().getString(R.string.cancel))
                    .positiveText(getResources().getString(R.string.accept))
                    .canceledOnTouchOutside(false)
                    .addArguments(args)
                    .build();

            fragment.setTargetFragment(this, DELETE_DIALOG_REQUEST_CODE);
            showDialogSafely(fragment, TAG_MESSAGE_DIALOG);
        }
    }

    /**
     * The missing file's record is removed before asking, so both answers start from an item with
     * no finished download: positive downloads again, negative streams the stored URL.
     */
    private void showRetryDownloadDialog() {

        if (mInformation != null) {
            VideoCacheHelper.removeSavedFile(getActivity(),
                    mInformation.downloadLink,
                    mInformation.filePath,
                    mInformation.tableName,
                    mInformation.itemId);

            Bundle args = new Bundle();
            args.putSerializable(DIALOG_ARGUMENTS, mInformation);

            SimpleDialogFragment fragment = new SimpleDialogFragment.Builder()
                    .content(getResources().getString(R.string.not_exist_file_dialog_title))
                    .negativeText(getResources().getString(R.string.nef_play))
                    .positiveText(getResources().getString(R.string.nef_download))
                    .canceledOnTouchOutside(false)
                    .addArguments(args)
                    .build();

            fragment.setTargetFragment(this, RETRY_DIALOG_REQUEST_CODE);
            showDialogSafely(fragment, TAG_MESSAGE_DIALOG);
        }
    }

    /**
     * Acts on the snapshot the dialog carried, not on mInformation, which may have changed while
     * the dialog was open.
     */
    @Override
    public void onPositive(SimpleDialogFragment fragment) {
        Bundle args = fragment.getArguments();
        ShowInformation information = (ShowInformation) args.getSerializable(DIALOG_ARGUMENTS);

        if (information != null) {
            switch (fragment.getTargetRequestCode()) {
                case CANCEL_DIALOG_REQUEST_CODE:
                    // A download still running when the dialog opened is cancelled; any other
                    // recorded state has its saved file removed.
                    if (information.downloadState == Contract.Downloads.STATE_DOWNLOADING_IN_PROGRESS) {
                        VideoCacheHelper.cancelLoading(getActivity(),
                                information.downloadLink,
                                information.downloadIndex,
                                information.tableName,
                                information.itemId);
                    } else {
                        VideoCacheHelper.removeSavedFile(getActivity(),
                                information.downloadLink,
                                information.filePath,
                                information.tableName,
                                information.itemId);
                    }
                    break;
                // New download and retry both fetch the first part of the stored URL.
                case NEW_DOWNLOAD_DIALOG_REQUEST_CODE:
                    VideoCacheHelper.downloadShowOnDisk(getActivity(),
                            information.getVideoUrl(true),
                            information.tableName,
                            information.itemId,
                            information.title);
                    break;
                case DELETE_DIALOG_REQUEST_CODE:
                    VideoCacheHelper.removeSavedFile(getActivity(),
                            information.downloadLink,
                            information.filePath,
                            information.tableName,
                            information.itemId);
                    break;
                case RETRY_DIALOG_REQUEST_CODE:
                    VideoCacheHelper.downloadShowOnDisk(getActivity(),
                            information.getVideoUrl(true),
                            information.tableName,
                            information.itemId,
                            information.title);
                    break;
            }
        }
    }

    /**
     * Only the retry dialog has a negative action, playing the stored URL online; the others just
     * close.
     */
    @Override
    public void onNegative(SimpleDialogFragment fragment) {
        Bundle args = fragment.getArguments();
        ShowInformation information = (ShowInformation) args.getSerializable(DIALOG_ARGUMENTS);

        if (information != null) {
            switch (fragment.getTargetRequestCode()) {
                case CANCEL_DIALOG_REQUEST_CODE:
                    break;
                case NEW_DOWNLOAD_DIALOG_REQUEST_CODE:
                    break;
                case DELETE_DIALOG_REQUEST_CODE:
                    break;
                case RETRY_DIALOG_REQUEST_CODE:
                    getActivity().startActivity(VideoActivity.getStartIntent(
                            getActivity(),
                            information.videoUrl,
                            information.itemId,
                            information.preRollUrl,
                            information.postRollUrl,
                            information.videoType,
                            information.teleprojectName,
                            null));
                    break;
            }
        }
    }

    /**
     * No action is taken for the neutral button or for dismissal; none of these dialogs is built
     * with neutral text.
     */
    @Override
    public void onNeutral(SimpleDialogFragment fragment) {

    }

    @Override
    public void onCancel(SimpleDialogFragment fragment) {

    }

    /**
     * Drops any previous observer, then watches all download-provider URIs and calls onChange once
     * straight away so the pie shows current progress without waiting for a change.
     */
    private void registerProgressListener(long downloadId, Context context) {
        unregisterProgressListener(context);
        mDownloadObserver = new DownloadObserver(mHandler, downloadId, context);
        Uri uri = Uri.parse("content://downloads");
        context.getContentResolver().registerContentObserver(uri, true, mDownloadObserver);
        mDownloadObserver.onChange(true);
    }

    /**
     * Does nothing before the first registration.
     */
    private void unregisterProgressListener(Context context) {
        if (mDownloadObserver != null) {
            context.getContentResolver().unregisterContentObserver(mDownloadObserver);
        }
    }

    /**
     * On each change it queries the DownloadManager for one download id and turns the byte counts
     * into a 0 to 100 percentage on the download button.
     */
    private class DownloadObserver extends ContentObserver {

        private DownloadManager mDownloadManager;
        private DownloadManager.Query mQuery;

        public DownloadObserver(Handler handler, long downloadId, Context context) {
            super(handler);
            mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            mQuery = new DownloadManager.Query();
            mQuery.setFilterById(downloadId);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any change under the download URIs triggers a query, even one for another download;
            // the id filter keeps the result to this one.
            Cursor cursor = mDownloadManager.query(mQuery);
            if (cursor.moveToFirst()) {
                int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                // Skips rows whose total size is not positive, which avoids dividing by zero; 3 MB
                // of 12 MB gives 3 / 12 * 100 = 25.
                if (totalBytes > 0 && downloadedBytes >= 0) {
                    int progress = (int) ((float) downloadedBytes / totalBytes * 100F);
                    Loggi.d(TAG, "progress: " + progress);
                    mDownloadButton.setProgress(progress);
                }

            }
            cursor.close();
        }
    }

    // Handles only taps on links, without selection or scrolling
    private static class JustClickLinkMovementMethod extends LinkMovementMethod {

        /**
         * One shared instance, created on first use; it keeps no state of its own.
         */
        private static JustClickLinkMovementMethod sInstance;

        public static MovementMethod getInstance() {
            if (sInstance == null)
                sInstance = new JustClickLinkMovementMethod();

            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Maps the touch point to a character offset by subtracting padding, adding scroll,
            // then finding the line for y and the offset on it for x. A link at that offset
            // consumes both down and up, and only up fires its click; every other touch returns
            // false without calling the base class, so no scrolling or selection happens here.
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // A touch at x 50 with 16 pixels of left padding and no scroll lands at layout x
                // 34.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    }
                    return true;
                }
            }

            return false;
        }
    }
}
