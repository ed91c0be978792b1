package ru.welsavia.admodule;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.simpleframework.xml.core.Persister;

import ru.welsavia.admodule.network.AdFoxUtils;
import ru.welsavia.admodule.network.RequestQueueKeeper;
import ru.welsavia.admodule.network.SimpleXmlRequest;
import ru.welsavia.admodule.parse.AdFoxExtensionConverter;
import ru.welsavia.admodule.parse.AdFoxVastToVideoAdInfoConvertStrategy;
import ru.welsavia.admodule.parse.Lpdid;
import ru.welsavia.admodule.parse.Vast;
import ru.welsavia.admodule.parse.VastAdConverter;
import ru.welsavia.admodule.tracking.AdFoxTrackingType;
import ru.welsavia.admodule.tracking.Tracking;
import ru.welsavia.admodule.tracking.TrackingService;

/**
 * Primary public API for inserting ads.
 * To play ads from this framework, must declare them using method {@link #addNewEmptyAd(int, String)}.
 * <p />
 * Before using need to initialize ads using {@link #start(AdManagerListener)} method.
 * To finish playing and finish loading ads this should be used {@link #stop()} method call.
 * Ads can be added to this manager only before the {@link #start(AdManagerListener)} was call.
 * <p />
 * Loading of the next ad waits until the impressions of the current ad are tracked.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AdManager {

    private static final String TAG = "AdManager";

    private static final boolean VOLLEY_LOG = false;
    private static final boolean LOCAL_LOG = false;

    // The counter is raised before the check, so up to 5 wrappers are followed. With the first
    // request that makes at most 6 requests per ad, and a sixth wrapper ends loading with an
    // error.
    private static final int MAX_WRAPPER_REDIRECTS = 5;
    // Volley retries each request this many times, so there are at most 3 attempts per request.
    public static final int REQUEST_RETRIES_COUNT = 2;
    private static final String ACTION_BROADCAST_IMPRESSION_TRACKED = "ru.welsavia.admodule.broadcast.IMPRESSION_TRACKED";

    public static final String BROADCAST_PERMISSION_SUFFIX = ".permission.BROADCAST_LOCALLY";

    // Derived from the package name. For package "solletia.hunky" it is
    // "solletia.hunky.permission.BROADCAST_LOCALLY".
    public final String BROADCAST_PERMISSION;
    private TrackingServiceFeedbackReceiver mTrackingServiceFeedbackReceiver = new TrackingServiceFeedbackReceiver();

    private List<Ad> mAdsSequence = new ArrayList<>();
    private Ad mCurrentAd;
    private AdManagerListener mListener;

    private Context mContext;
    private int mWrapperRedirectsNumber = 0;

    private boolean wasStarted = false;
    private boolean wasStopped = false;

    private AtomicInteger mAdLogNumberGenerator = new AtomicInteger();

    // Gate for the next load. It is false while the impressions of the current ad are pending.
    // mIsLoadNextAdWaiting records a loadNextAd() call that arrived during that time.
    private boolean mCanLoadNextAd = true;
    private boolean mIsLoadNextAdWaiting = false;
    private int mImpressionsCount;

    private String mLpdid;
    private String advertisingId;

    // Error results are counted for the current ad, and the gate opens only once that count
    // equals its impression count. Any other result opens the gate at once.
    private class TrackingServiceFeedbackReceiver extends BroadcastReceiver {

        private int mErrorsCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_BROADCAST_IMPRESSION_TRACKED.equals(intent.getAction())) {
                if (getResultCode() == TrackingService.TRACKING_RESULT_ERROR) {
                    mErrorsCount++;
                    if (mErrorsCount == mImpressionsCount) {
                        onImpressionTracked();
                    }
                } else {
                    onImpressionTracked();
                }
            }
        }

        private void onImpressionTracked() {
            mCanLoadNextAd = true;

            if (mIsLoadNextAdWaiting) {
                AdManager.this.loadNextAd();
            }
        }
    }

    /**
     * Constructs new ad manager instance with specified context.
     *
     * @param context context of the application
     */
    public AdManager(Context context, String advertisingId) {
        // The application context is kept, and the receiver is registered and unregistered on this
        // same context.
        mContext = context.getApplicationContext();
        BROADCAST_PERMISSION = context.getPackageName() + BROADCAST_PERMISSION_SUFFIX;
        this.advertisingId=advertisingId;
    }

    /**
     * Adds a new playable ad to sequence of ads of this manager.
     * <p />
     * Can be called only before the {@link #start(AdManagerListener)} was call.
     * Otherwise {@link IllegalStateException} will be thrown.
     * <p />
     * This ad is added to the end of sequence.
     * This ad should be empty. If ad info wil be loaded, this ad will be assign with them after manager will be start.
     *
     * @param placementType ad placement type. Must be one of the {@link Ad#PlacementType}.
     * @param url           server url
     * @return ad instance for view content to user
     *
     * @throws IllegalStateException if {@link #start(AdManagerListener)} was already called
     * @see #start(AdManagerListener)
     * @see #stop()
     */
    public Ad addNewEmptyAd(int placementType, @NonNull String url) {
        // Ads may only be added before start(), because the sequence is walked by index once
        // loading begins.
        if (wasStarted) {
            throw new IllegalStateException("This method can be called only before the start() method call.");
        }
        Ad ad = Ad.newEmptyAd(placementType, url, this, mAdLogNumberGenerator.incrementAndGet());
        mAdsSequence.add(ad);

        return ad;
    }

    /**
     * Starts this manager and set new {@link AdManagerListener}.
     * <p />
     * This method can be called only once.
     * It should be call after adding ads using {@link #addNewEmptyAd(int, String)}.
     *
     * @param listener listener that will be receive callbacks of the state
     *                 of ad creatives
     * @throws IllegalStateException if this manager was already started or the sequence of ads is empty
     * @see #addNewEmptyAd(int, String)
     */
    public void start(AdManagerListener listener) {
        if (wasStarted) {
            throw new IllegalStateException("Can't call this method twice!");
        }
        if (mAdsSequence.isEmpty()) {
            throw new IllegalStateException("Ads sequence is empty. Call addNewEmptyAd() before this method.");
        }
        wasStarted = true;

        // Loading always begins with the first ad added.
        mCurrentAd = mAdsSequence.get(0);
        mListener = listener;

        // Only senders holding BROADCAST_PERMISSION can reach this receiver.
        mContext.registerReceiver(mTrackingServiceFeedbackReceiver,
                new IntentFilter(ACTION_BROADCAST_IMPRESSION_TRACKED),
                BROADCAST_PERMISSION, null);

        loadCurrentAd();
    }

    private void loadCurrentAd() {
        // The stored lpdid is used when present. Otherwise it is fetched first, and this method
        // runs again after it is saved.
        mLpdid = AdFoxUtils.getLpdidFromStorage(mContext);
        if (mLpdid != null) {
            String url = AdFoxUtils.buildFullAdUrl(mCurrentAd.getUrl(), mLpdid, advertisingId);
            final VastAdConverter<VideoAdInfo> vastAdConverter = new VastAdConverter<>(new AdFoxVastToVideoAdInfoConvertStrategy());

            // The wrapper count is reset for each ad, so every ad gets its own redirect limit.
            mWrapperRedirectsNumber = 0;
            loadAdPart(url, vastAdConverter);
        } else {
            loadLpdidAndCurrentAd();
        }
    }

    private void loadLpdidAndCurrentAd() {
        SimpleXmlRequest<Lpdid> request = new SimpleXmlRequest<>(AdFoxUtils.buildLpdidUrl(), null, Lpdid.class, new Persister(),
                new Response.Listener<Lpdid>() {
                    @Override
                    public void onResponse(Lpdid response) {
                        mLpdid = response.getValue();
                        AdFoxUtils.putLpdidToStorage(mContext, mLpdid);
                        loadCurrentAd();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error = new VolleyError("Can't load lpdid." + error.getMessage(), error);
                        onCurrentAdLoadError(error);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, REQUEST_RETRIES_COUNT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this);
        RequestQueueKeeper.INSTANCE.addRequestToQueue(mContext, request);
    }

    private void onCurrentAdLoadSuccess(Ad.AdInfo adInfo) {
        mCurrentAd.setInfo(adInfo);
        // The next ad may be loaded only after the impressions of this one are tracked.
        mImpressionsCount=getAdImpressionsCount(mCurrentAd);
        mTrackingServiceFeedbackReceiver.mErrorsCount = 0;
        // An ad with no impression trackings opens the gate at once, because no impression result
        // will ever arrive for it.
        mCanLoadNextAd=mImpressionsCount==0;
        mCurrentAd.onLoaded();
        if (mListener!=null) {
            mListener.onAdLoaded(mCurrentAd);
        }
    }

    private int getAdImpressionsCount(Ad ad) {
        int impressionsCount=0;
        if (ad.hasAdInfo() && (ad.getInfo() instanceof VideoAdInfo)) {
            VideoAdInfo info = (VideoAdInfo) ad.getInfo();
            impressionsCount=info.getTrackingsByType(AdFoxTrackingType.IMPRESSION.toString()).size();
        }
        return impressionsCount;
    }

    private void onCurrentAdLoadError(VolleyError error) {
        // After a load error the gate opens, but the next ad is not loaded from here. The listener
        // is only notified.
        mCanLoadNextAd = true;
        if (mListener!=null) {
            mListener.onAdError(mCurrentAd);
        }
    }

    private void loadAdPart(String url, final VastAdConverter<?> vastAdConverter) {
        SimpleXmlRequest<Vast> request = new SimpleXmlRequest<>(url, null, Vast.class, Vast.newSerializer(AdFoxExtensionConverter.class),
                new Response.Listener<Vast>() {
                    @Override
                    public void onResponse(Vast vast) {
                        onAdPartLoadSuccess(vast, vastAdConverter);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onAdPartLoadError(error);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, REQUEST_RETRIES_COUNT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this);
        RequestQueueKeeper.INSTANCE.addRequestToQueue(mContext, request);
    }

    private void onAdPartLoadSuccess(Vast vast, final VastAdConverter<?> vastAdConverter) {
        // A false result means a wrapper was received and more data is needed from its url.
        boolean isEnoughData = vastAdConverter.convertAndAppend(vast);
        if (isEnoughData) {
            Ad.AdInfo adInfo = vastAdConverter.returnResult();
            onCurrentAdLoadSuccess(adInfo);
        } else {
            // A wrapper was received: follow its url, up to the redirects limit.
            mWrapperRedirectsNumber++;
            if (mWrapperRedirectsNumber <= MAX_WRAPPER_REDIRECTS) {
                String url = vastAdConverter.getLastWrappedUrl();
                loadAdPart(url, vastAdConverter);
            } else {
                VolleyError error = new VolleyError("Max wrapper redirects count exceeded.");
                onCurrentAdLoadError(error);
            }
        }
    }

    private void onAdPartLoadError(VolleyError error) {
        error = new VolleyError("Can't load requested ad part. " + error.getMessage(), error);
        onCurrentAdLoadError(error);
    }

    void loadNextAd() {
        if (mCanLoadNextAd) {
            mIsLoadNextAdWaiting = false;

            // Positions are found by identity, because Ad does not override equals(). Past the
            // last ad nothing happens, and the current ad stays the same.
            int nextIndex = mAdsSequence.indexOf(mCurrentAd) + 1;
            if (nextIndex < mAdsSequence.size()) {
                mCurrentAd = mAdsSequence.get(nextIndex);
                loadCurrentAd();
            }
        } else {
            // The call is remembered and replayed by the receiver once the impressions are
            // tracked.
            mIsLoadNextAdWaiting = true;
        }
    }

    /**
     * Stops this manager and finishes loading and play an ad.
     * <p />
     * Can be called only once. If the manager was started with {@link #start(AdManagerListener)},
     * the current ad is closed.
     *
     * @throws IllegalStateException if this manager is already stopped
     * @see #start(AdManagerListener)
     */
    public void stop() {
        if (wasStopped) {
            throw new IllegalStateException("Can't call this method twice!");
        }
        wasStopped = true;

        // The receiver is only registered by start(), so it is unregistered only after a start.
        // Requests still in flight are cancelled, so none of them reaches the listener.
        if (wasStarted) {
            RequestQueueKeeper.INSTANCE.getRequestQueue(mContext).cancelAll(this);
            mContext.unregisterReceiver(mTrackingServiceFeedbackReceiver);
            mCurrentAd.adClosed();
        }
    }

    void onAdError(Ad ad) {
        // A play error opens the gate, so the next ad loads without waiting for impressions.
        mCanLoadNextAd=true;
        trackCloseAndLoadNextAd(ad);
    }

    void trackCloseAndLoadNextAd(Ad ad) {
        // CLOSE is sent before loadNextAd() changes the current ad. Otherwise it would be dropped
        // for this ad.
        track(ad,AdFoxTrackingType.CLOSE.toString());
        loadNextAd();
    }
    void track(Ad ad, String trackingType) {
        // Tracking is sent only for the current ad and only after its info is loaded. Calls for
        // any other ad are dropped.
        if (ad == mCurrentAd && ad.hasAdInfo() && (ad.getInfo() instanceof VideoAdInfo)) {

            PendingIntent broadcast = null;
            VideoAdInfo info = (VideoAdInfo) ad.getInfo();
            List<Tracking> trackingsToSend = info.getTrackingsByType(trackingType);
            // Only IMPRESSION trackings carry a result broadcast. All of them share one
            // PendingIntent, because they use request code 0 and FLAG_UPDATE_CURRENT.
            if (!trackingsToSend.isEmpty() && trackingType.equals(AdFoxTrackingType.IMPRESSION.toString())) {
                broadcast = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_BROADCAST_IMPRESSION_TRACKED),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            for (Tracking t : trackingsToSend) {
                sendTrackingToService(t, broadcast);
            }
        }
    }

    private void sendTrackingToService(Tracking tracking, PendingIntent broadcast) {
        Intent i = new Intent(mContext, TrackingService.class);
        i.putExtra(TrackingService.EXTRA_TRACKING_URL, tracking.getUrl());
        i.putExtra(TrackingService.EXTRA_TRACKING_TYPE, tracking.getType());
        // The extra is null for every type other than IMPRESSION.
        i.putExtra(TrackingService.EXTRA_PENDING_BROADCAST, broadcast);
        mContext.startService(i);
    }

}
