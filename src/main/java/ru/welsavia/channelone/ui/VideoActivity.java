/*
 * Plays one item as a chain of stages: pre-roll ads, then the video, then post-roll ads, then the
 * activity finishes. Every VideoView callback (prepared, completed, error) and the mProgressTick
 * poll branch on two pieces of state: mCurrentAd, non-null while an ad video is loaded, and
 * mStage. onAdFinished is the single exit of an ad block, whatever its outcome, and it moves the
 * chain on. startPlayback opens the tracker session that onDestroy closes. The live stream first
 * fetches its address on a background thread and then joins the same chain.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import ru.welsavia.admodule.Ad;
import ru.welsavia.admodule.AdManager;
import ru.welsavia.admodule.AdManagerListener;
import ru.welsavia.admodule.VideoAdInfo;
import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.ApiHolder;
import ru.welsavia.channelone.api.model.AdvertStream;
import ru.welsavia.channelone.api.model.LiveStreamList;
import ru.welsavia.channelone.api.model.LiveStreamSession;
import ru.welsavia.channelone.tracker.ChanneloneTracker;
import ru.welsavia.channelone.tracker.TrackerEvents;
import ru.welsavia.channelone.util.Loggi;

/**
 * The player: the pre-roll ads of the item, then its video, then its post-roll ads, with the ad's
 * skip (once its skip time has passed) and click-through. Ads come through the ad module, which
 * tracks them as they play; the playback statistics go to ChanneloneTracker. The live stream gets
 * its address and its pre-roll from the stream API and the JSON API.
 */
public class VideoActivity extends BaseActivity {

    private static final String TAG = "VideoActivity";

    /**
     * getStartIntent fills every extra but EXTRA_IS_LIVE; getLiveStreamStartIntent sets only that
     * flag and the video type.
     */
    private static final String EXTRA_VIDEO_URL = "va_video_url";
    private static final String EXTRA_ITEM_ID = "va_item_id";
    private static final String EXTRA_PRE_ROLL_URL = "va_pre_roll_url";
    private static final String EXTRA_POST_ROLL_URL = "va_post_roll_url";
    private static final String EXTRA_VIDEO_TYPE = "va_video_type";
    private static final String EXTRA_TELEPROJECT_NAME = "va_teleproject_name";
    private static final String EXTRA_TELEPROJECT_ID = "va_teleproject_id";
    private static final String EXTRA_IS_LIVE = "va_is_live";

    /**
     * Video type of the live stream for the statistics; items are 492 news, 493 episode, 494 show.
     */
    public static final int VIDEO_TYPE_LIVE = 491;

    /**
     * Position-based events (quartiles, the skip countdown, the middle) can lag the real position
     * by up to this many milliseconds.
     */
    private static final int PROGRESS_PERIOD_MILLIS = 500;
    private static final int PLAYING_REPORT_PERIOD_SEC = 30;

    /**
     * While mCurrentAd is null in PRE_ROLL or POST_ROLL, the ad is still loading and the progress
     * view is showing.
     */
    private enum Stage {
        PRE_ROLL, VIDEO, POST_ROLL
    }

    private VideoView mVideoView;
    private View mProgress;
    private View mAdControls;
    private View mAdLabel;
    private TextView mSkipButton;

    private final Handler mHandler = new Handler();
    private ChanneloneTracker mTracker;
    private AdManager mAdManager;
    /**
     * Set with mCurrentAdInfo in onAdLoaded and cleared in onAdFinished; the callbacks and the
     * tick test it to tell ad playback from video playback.
     */
    private Ad mCurrentAd;
    private VideoAdInfo mCurrentAdInfo;
    private TrackerEvents.AdPosition mAdPosition;
    private Stage mStage;
    private String mVideoUrl;
    private String mPostRollUrl;
    /**
     * Set only when onPause actually stopped a playing video, so onResume never starts something
     * that was still loading or had ended.
     */
    private boolean mIsPaused;
    /**
     * The middle is reported once per activity; mLastPlayingReportSec starts at 0, so the first
     * playing report comes at 30 s.
     */
    private boolean mIsMiddleReported;
    private int mLastPlayingReportSec;

    /**
     * itemId and videoType are read back in startPlayback to open the tracker session.
     */
    public static Intent getStartIntent(Context context, String videoUrl, int itemId, String preRollUrl,
                                        String postRollUrl, int videoType, String teleprojectName, String teleprojectId) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(EXTRA_VIDEO_URL, videoUrl);
        intent.putExtra(EXTRA_ITEM_ID, itemId);
        intent.putExtra(EXTRA_PRE_ROLL_URL, preRollUrl);
        intent.putExtra(EXTRA_POST_ROLL_URL, postRollUrl);
        intent.putExtra(EXTRA_VIDEO_TYPE, videoType);
        intent.putExtra(EXTRA_TELEPROJECT_NAME, teleprojectName);
        intent.putExtra(EXTRA_TELEPROJECT_ID, teleprojectId);
        return intent;
    }

    /**
     * This intent carries no video URL; onCreate sees EXTRA_IS_LIVE and fetches the address
     * instead.
     */
    public static Intent getLiveStreamStartIntent(Context context) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(EXTRA_IS_LIVE, true);
        intent.putExtra(EXTRA_VIDEO_TYPE, VIDEO_TYPE_LIVE);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mProgress = findViewById(R.id.video_progress);
        mAdControls = findViewById(R.id.video_ad_controls);
        mAdLabel = findViewById(R.id.video_ad_label);
        mSkipButton = (TextView) findViewById(R.id.video_ad_skip);
        ((TextView) findViewById(R.id.video_title)).setText(getIntent().getStringExtra(EXTRA_TELEPROJECT_NAME));

        // All listeners are set before the first setVideoURI, so the first prepare is already
        // caught.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPlaybackPrepared();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackCompleted();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlaybackError();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not also call the completion listener.
                return true;
            }
        });
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is visible only for ads with a skip time, and it is enabled only once
                // the position reaches that time (reportAdProgress).
                mCurrentAd.adSkipped();
                onAdFinished();
            }
        });
        findViewById(R.id.video_ad_click_through).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read before onAdFinished clears mCurrentAdInfo.
                String clickThroughUrl = mCurrentAdInfo.getClickThroughUrl();
                mCurrentAd.adClickedThrough();
                mTracker.advertClick(mAdPosition);
                onAdFinished();
                if (!TextUtils.isEmpty(clickThroughUrl)) {
                    // The chain has already moved on (to the video after a pre-roll, or finish
                    // after a post-roll) when the browser or other app opens.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl)));
                }
            }
        });

        // Created before either path, because startPlayback opens a session on it.
        mTracker = new ChanneloneTracker(this);
        if (getIntent().getBooleanExtra(EXTRA_IS_LIVE, false)) {
            loadLiveStream();
        } else {
            startPlayback(getIntent().getStringExtra(EXTRA_VIDEO_URL),
                    getIntent().getStringExtra(EXTRA_PRE_ROLL_URL),
                    getIntent().getStringExtra(EXTRA_POST_ROLL_URL));
        }
    }

    /**
     * The HLS address of the playlist with the session's key, and the live stream's pre-roll.
     */
    private void loadLiveStream() {
        // The API calls block, so they run off the main thread; the result returns through
        // mHandler, which was built on the main thread with the activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = null;
                String preRollUrl = null;
                try {
                    LiveStreamList.Item[] items = ApiHolder.CHANNEL_ONE_STREAM_API.getStreamList().getItems();
                    LiveStreamSession session = ApiHolder.CHANNEL_ONE_STREAM_API.getLiveStreamSession();
                    String hls = items[0].getHls();
                    // The session key is added as one more query parameter: "p.m3u8" becomes
                    // "p.m3u8?s=KEY", and "p.m3u8?a=1" becomes "p.m3u8?a=1&s=KEY".
                    url = hls + (hls.contains("?") ? "&" : "?") + "s=" + session.getSession();
                    AdvertStream advert = ApiHolder.CHANNEL_ONE_API.getAdvertisingForLiveStreaming();
                    preRollUrl = advert.getPreRollUrl();
                } catch (RuntimeException e) {
                    Loggi.e(TAG, "Can't load the live stream", e);
                }
                final String liveUrl = url;
                final String livePreRollUrl = preRollUrl;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left while the request was running.
                        if (isFinishing()) {
                            return;
                        }
                        if (liveUrl == null) {
                            Toast.makeText(VideoActivity.this, R.string.network_error_message, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // The live stream has no post-roll.
                            startPlayback(liveUrl, livePreRollUrl, null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A stored URL may hold two variants, "download#stream": the stream is played.
     */
    private void startPlayback(String videoUrl, String preRollUrl, String postRollUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            Toast.makeText(this, R.string.empty_video_url_text, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The last part is played: "a.mp4#b.m3u8" gives "b.m3u8", and a URL without '#' is used
        // whole.
        String[] variants = videoUrl.split("#");
        mVideoUrl = variants[variants.length - 1];
        mPostRollUrl = postRollUrl;
        // Missing extras fall back to item id 0 and the live video type.
        mTracker.startSession(getIntent().getIntExtra(EXTRA_ITEM_ID, 0),
                getIntent().getIntExtra(EXTRA_VIDEO_TYPE, VIDEO_TYPE_LIVE));
        if (TextUtils.isEmpty(preRollUrl)) {
            playVideo();
        } else {
            playAds(Stage.PRE_ROLL, preRollUrl);
        }
    }

    /**
     * Each ad block gets a fresh AdManager with one ad of the stage's placement type; onAdFinished
     * stops it and drops it.
     */
    private void playAds(Stage stage, String adUrl) {
        mStage = stage;
        mAdPosition = stage == Stage.PRE_ROLL ? TrackerEvents.AdPosition.PRE_ROLL : TrackerEvents.AdPosition.POST_ROLL;
        mProgress.setVisibility(View.VISIBLE);
        mTracker.advertBlock(mAdPosition, 1);
        // The advertising id is not known to the app: the ad module then sends an empty one.
        mAdManager = new AdManager(this, null);
        mAdManager.addNewEmptyAd(stage == Stage.PRE_ROLL ? Ad.AD_PLACEMENT_TYPE_PREROLL : Ad.AD_PLACEMENT_TYPE_POSTROLL, adUrl);
        mAdManager.start(new AdManagerListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // A non-video ad, or a video ad without a URL, counts as a finished block, so the
                // chain goes straight on to its next stage.
                if (ad.getInfo() instanceof VideoAdInfo && !TextUtils.isEmpty(((VideoAdInfo) ad.getInfo()).getVideoUrl())) {
                    mCurrentAd = ad;
                    mCurrentAdInfo = (VideoAdInfo) ad.getInfo();
                    mSkipButton.setVisibility(View.GONE);
                    mAdControls.setVisibility(View.VISIBLE);
                    mAdLabel.setVisibility(View.VISIBLE);
                    // Ads play with no MediaController, so there are no seek or pause controls for
                    // them.
                    mVideoView.setMediaController(null);
                    // Preparing this URI leads to onPlaybackPrepared, which starts the ad and
                    // reports it.
                    mVideoView.setVideoURI(Uri.parse(mCurrentAdInfo.getVideoUrl()));
                } else {
                    onAdFinished();
                }
            }

            @Override
            public void onAdError(Ad ad) {
                onAdFinished();
            }
        });
    }

    /**
     * The ad block is over: the video comes after the pre-roll, the end after the post-roll.
     */
    private void onAdFinished() {
        // Every ad outcome ends here: skip, click-through, completion, play error, load error, or
        // an ad with no video.
        mCurrentAd = null;
        mCurrentAdInfo = null;
        mAdControls.setVisibility(View.GONE);
        mAdLabel.setVisibility(View.GONE);
        // Stops the ad's tick, so that no further quartile or skip update reads the cleared ad
        // fields.
        mHandler.removeCallbacks(mProgressTick);
        mAdManager.stop();
        mAdManager = null;
        // A post-roll block, whatever its outcome, ends the activity.
        if (mStage == Stage.PRE_ROLL) {
            playVideo();
        } else {
            finish();
        }
    }

    private void playVideo() {
        mStage = Stage.VIDEO;
        mProgress.setVisibility(View.VISIBLE);
        // The video gets a MediaController again, since the ads removed it.
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setVideoURI(Uri.parse(mVideoUrl));
    }

    /**
     * Ads and the video both pass through here; mCurrentAd decides whether the ad start or the
     * video play is reported.
     */
    private void onPlaybackPrepared() {
        mProgress.setVisibility(View.GONE);
        mVideoView.start();
        if (mCurrentAd != null) {
            mCurrentAd.adStarted();
            mTracker.advert(mAdPosition);
        } else if (mStage == Stage.VIDEO) {
            mTracker.play();
        }
        // Removing first keeps only one tick loop running even when prepare happens again.
        mHandler.removeCallbacks(mProgressTick);
        mHandler.post(mProgressTick);
    }

    private void onPlaybackCompleted() {
        mHandler.removeCallbacks(mProgressTick);
        if (mCurrentAd != null) {
            // Reports the full duration first, so every quartile is passed before the completion
            // event.
            reportAdProgress(mCurrentAdInfo.getVideoDuration());
            mCurrentAd.adCompleted();
            onAdFinished();
        } else if (mStage == Stage.VIDEO) {
            // The video's end is reported before any post-roll starts.
            mTracker.end();
            if (TextUtils.isEmpty(mPostRollUrl)) {
                finish();
            } else {
                playAds(Stage.POST_ROLL, mPostRollUrl);
            }
        }
    }

    private void onPlaybackError() {
        mHandler.removeCallbacks(mProgressTick);
        if (mCurrentAd != null) {
            mCurrentAd.adPlayError();
            onAdFinished();
        } else {
            Toast.makeText(this, R.string.video_error_text, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Reposts itself every PROGRESS_PERIOD_MILLIS until a callback, onAdFinished or onDestroy
     * removes it.
     */
    private final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            int position = mVideoView.getCurrentPosition();
            if (mCurrentAd != null) {
                reportAdProgress(position);
            } else if (mStage == Stage.VIDEO) {
                reportVideoProgress(position);
            }
            mHandler.postDelayed(this, PROGRESS_PERIOD_MILLIS);
        }
    };

    /**
     * The ad's quartiles as they are reached, and its skip button once the skip time has passed.
     */
    private void reportAdProgress(int position) {
        // The ad's own duration wins, and the player's is used otherwise; with 20000 ms the
        // thresholds are 5000, 10000 and 15000 ms. The quartile calls repeat on every tick once a
        // threshold is passed.
        int duration = mCurrentAdInfo.getVideoDuration() > 0 ? mCurrentAdInfo.getVideoDuration() : mVideoView.getDuration();
        if (duration > 0) {
            if (position >= duration / 4) {
                mCurrentAd.adFirstQuartilePlayed();
            }
            if (position >= duration / 2) {
                mCurrentAd.adMidpointPlayed();
            }
            if (position >= duration * 3 / 4) {
                mCurrentAd.adThirdQuartilePlayed();
            }
        }
        int skipTime = mCurrentAdInfo.getSkipTime();
        if (skipTime > 0) {
            mSkipButton.setVisibility(View.VISIBLE);
            boolean canSkip = position >= skipTime;
            mSkipButton.setEnabled(canSkip);
            mSkipButton.setText(canSkip ? getString(R.string.ad_skip)
                    : getString(R.string.ad_skip_in, (skipTime - position + 999) / 1000));
        }
    }

    /**
     * The position every PLAYING_REPORT_PERIOD_SEC seconds, and the middle once it is passed.
     */
    private void reportVideoProgress(int position) {
        // For example, at 61500 ms this gives 61 s; with the last report at 30 s, 61 >= 60, so 61
        // is reported and the next report comes at 91 s or later.
        int seconds = position / 1000;
        if (seconds >= mLastPlayingReportSec + PLAYING_REPORT_PERIOD_SEC) {
            mLastPlayingReportSec = seconds;
            mTracker.playing(seconds);
        }
        int duration = mVideoView.getDuration();
        // The duration can be unknown (not positive) while streaming, and then no middle is
        // reported.
        if (!mIsMiddleReported && duration > 0 && position >= duration / 2) {
            mIsMiddleReported = true;
            mTracker.middle();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing video is paused, so a preparing or loading one is left as it is.
        if (mVideoView.isPlaying()) {
            mIsPaused = true;
            mVideoView.pause();
            if (mCurrentAd != null) {
                mCurrentAd.adPaused();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsPaused) {
            mIsPaused = false;
            mVideoView.start();
            if (mCurrentAd != null) {
                mCurrentAd.adResumed();
            }
        }
    }

    /**
     * Leaving closes the ad on screen and ends the statistics session.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null token removes every callback and message: the progress tick and a pending
        // live-stream result.
        mHandler.removeCallbacksAndMessages(null);
        if (mAdManager != null) {
            mAdManager.stop();
        }
        // Closes the statistics session opened in startPlayback.
        mTracker.endSession();
    }
}
