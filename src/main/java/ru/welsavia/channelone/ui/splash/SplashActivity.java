/*
 * Runs a splash screen that tries to show a fullscreen advert before opening MainActivity, driven
 * by a small state machine. Every SplashMachine event goes to the current SplashState object: an
 * advert loading or failing, the 3-second interval, the 7-second cap, a return from the advert, or
 * an activity pause. That state may swap in the next state and then act through the activity's
 * private helpers. onCreate starts in EmptyState and fires startLoadAdvert, which tries a video
 * advert first and falls back to a banner advert. Each path ends in launchMainActivity or
 * finishSplashActivity, and both clear the Handler's pending timers.
 */
package ru.welsavia.channelone.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ivengo.ads.AdType;
import com.ivengo.ads.Interstitial;
import com.ivengo.ads.InterstitialListener;
import com.ivengo.ads.Request;

import java.net.URL;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.ui.AutoRotationActivity;
import ru.welsavia.channelone.ui.MainActivity;
import ru.welsavia.channelone.util.Loggi;

public class SplashActivity extends AutoRotationActivity implements SplashMachine {

    private static final String TAG = "SplashActivity";

    private static final boolean SHOULD_SHOW_SPLASH_IN_DEBUG = true;

    /**
     * Each delay counts from the startLoadAdvert step that posts it, not from onCreate, and each
     * step posts its own pair.
     */
    private static final int SPLASH_INTERVAL_MILLIS = 3000;
    private static final int MAX_SPLASH_TIME_MILLIS = 7000;

    /**
     * Created in onCreate on the main thread, so timer callbacks and state changes run on one
     * thread; all timers go through it so a single removeCallbacksAndMessages call can cancel
     * them.
     */
    private Handler mHandler;

    private Handler getHandler() {
        return mHandler;
    }

    /**
     * Null until onCreate installs EmptyState, so no dispatch method may run before that.
     */
    private SplashState mState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Must exist before startLoadAdvert below posts its timers.
        mHandler = new Handler();

        setState(new EmptyState(this));
        startLoadAdvert();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Most states finish the splash on pause; AdvertShowState only logs it, so the splash
        // survives while the advert is shown.
        onActivityPause();
    }

    /**
     * Each default handler only logs the event as forbidden and ignores it. Subclasses override
     * just the events valid for them and call super first, so the "forbidden state" line is logged
     * even for events that are handled.
     */
    private static abstract class SplashState implements SplashMachine {
        protected final SplashActivity mSplashActivity;

        public SplashState(SplashActivity splashActivity) {
            mSplashActivity = splashActivity;
        }

        public void startLoadAdvert() {
            Loggi.d(TAG, "startLoadAdvert on forbidden state: " + this.getClass().getSimpleName() + "; " + System.currentTimeMillis());
        }

        public void onAdvertLoaded(Interstitial interstitial) {
            Loggi.d(TAG, "onAdvertLoaded on forbidden state: " + this.getClass().getSimpleName() + "; " + System.currentTimeMillis());
        }

        public void onAdvertError() {
            Loggi.d(TAG, "onAdvertError on forbidden state: " + this.getClass().getSimpleName() + "; " + System.currentTimeMillis());
        }

        public void onSplashIntervalCompleted() {
            Loggi.d(TAG, "onSplashIntervalCompleted on forbidden state: " + this.getClass().getSimpleName() + "; " + System.currentTimeMillis());
        }

        public void onMaxSplashTimeCompleted() {
            Loggi.d(TAG, "onMaxSplashTimeCompleted on forbidden state: " + this.getClass().getSimpleName() + "; " + System.currentTimeMillis());
        }

        public void returnFromAdvert() {
            Loggi.d(TAG, "returnFromAdvert on forbidden state: " + this.getClass().getSimpleName() + "; " + System.currentTimeMillis());
        }

        @Override
        public void onActivityPause() {
            Loggi.d(TAG, "onActivityPause on forbidden state: " + this.getClass().getSimpleName() + "; " + System.currentTimeMillis());
        }
    }

    private static class EmptyState extends SplashState {
        public EmptyState(SplashActivity splashActivity) {
            super(splashActivity);
        }

        /**
         * The next state is set before any action, so any event raised while the request runs is
         * handled by RequiredSplashState.
         */
        @Override
        public void startLoadAdvert() {
            super.startLoadAdvert();

            //set next state
            mSplashActivity.setState(new RequiredSplashState(mSplashActivity));

            //setup alarms
            mSplashActivity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSplashActivity.onSplashIntervalCompleted();
                }
            }, SPLASH_INTERVAL_MILLIS);

            // The cap timer fires at 7000 ms, but only SplashResumeState acts on it; every other
            // state ignores it.
            mSplashActivity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSplashActivity.onMaxSplashTimeCompleted();
                }
            }, MAX_SPLASH_TIME_MILLIS);

            //make action
            mSplashActivity.requestVideoAdvert();
        }

        /**
         * A pause before anything is requested ends the splash without opening MainActivity.
         */
        @Override
        public void onActivityPause() {
            super.onActivityPause();

            mSplashActivity.setState(new EndState(mSplashActivity));
            mSplashActivity.finishSplashActivity();
        }
    }

    /**
     * Waits for the video advert during the first interval; onMaxSplashTimeCompleted is ignored
     * here.
     */
    private static class RequiredSplashState extends SplashState {
        public RequiredSplashState(SplashActivity splashActivity) {
            super(splashActivity);
        }

        @Override
        public void onAdvertLoaded(Interstitial interstitial) {
            super.onAdvertLoaded(interstitial);

            //set next state
            mSplashActivity.setState(new AdvertWaiting1StepState(mSplashActivity, interstitial));
        }

        /**
         * A video error falls back to the banner stage. Example: the error arrives at 1000 ms, so
         * the banner is requested with new timers at 4000 and 8000 ms, while the first interval at
         * 3000 ms still fires into whatever state is current by then.
         */
        @Override
        public void onAdvertError() {
            super.onAdvertError();

            //повторяем действие, как при смене состояния

            startLoadAdvert();
        }

        /**
         * If the interval passes with no video result, the same banner fallback runs instead of
         * waiting longer.
         */
        @Override
        public void onSplashIntervalCompleted() {
            super.onSplashIntervalCompleted();

            //повторяем действие, как при смене состояния

            startLoadAdvert();
        }
        @Override
        public void onActivityPause() {
            super.onActivityPause();

            mSplashActivity.setState(new EndState(mSplashActivity));
            mSplashActivity.finishSplashActivity();
        }

        /**
         * Posts a second pair of timers; the first pair stays queued, so two interval events can
         * reach later states.
         */
        @Override
        public void startLoadAdvert() {
            super.startLoadAdvert();

            //set next state
            mSplashActivity.setState(new RequiredStep2SplashState(mSplashActivity));

            //setup alarms
            mSplashActivity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSplashActivity.onSplashIntervalCompleted();
                }
            }, SPLASH_INTERVAL_MILLIS);

            mSplashActivity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSplashActivity.onMaxSplashTimeCompleted();
                }
            }, MAX_SPLASH_TIME_MILLIS);

            //make action
            mSplashActivity.requestBannerAdvert();
        }
    }

    /**
     * Holds a loaded video until the interval ends, so the splash stays visible for its minimum
     * time before the advert covers it.
     */
    private static class AdvertWaiting1StepState extends SplashState {
        private Interstitial mInterstitial;
        public AdvertWaiting1StepState(SplashActivity splashActivity, Interstitial interstitial) {
            super(splashActivity);
            mInterstitial = interstitial;
        }

        @Override
        public void onSplashIntervalCompleted() {
            super.onSplashIntervalCompleted();

            //set next state
            mSplashActivity.setState(new AdvertShowState(mSplashActivity));

            //continue
            if(mInterstitial != null){
                Loggi.d(TAG, "onAdvertLoaded state: AdvertWaiting1StepState");
                mInterstitial.showFromActivity(mSplashActivity.getActivityContext());
            }
        }

        @Override
        public void onActivityPause() {
            super.onActivityPause();

            mSplashActivity.setState(new EndState(mSplashActivity));
            mSplashActivity.finishSplashActivity();
        }
    }

    /**
     * Same as AdvertWaiting1StepState but reached from the banner stage; it shows whichever
     * interstitial was passed in.
     */
    private static class AdvertWaiting2StepState extends SplashState {
        private Interstitial mInterstitial;

        public AdvertWaiting2StepState(SplashActivity splashActivity, Interstitial interstitial) {
            super(splashActivity);
            mInterstitial = interstitial;
        }

        @Override
        public void onSplashIntervalCompleted() {
            super.onSplashIntervalCompleted();

            //set next state
            mSplashActivity.setState(new AdvertShowState(mSplashActivity));

            //continue
            if(mInterstitial != null){
                Loggi.d(TAG, "onAdvertLoaded state: AdvertWaiting2StepState");
                mInterstitial.showFromActivity(mSplashActivity.getActivityContext());
            }
        }

        @Override
        public void onActivityPause() {
            super.onActivityPause();

            mSplashActivity.setState(new EndState(mSplashActivity));
            mSplashActivity.finishSplashActivity();
        }
    }

    /**
     * The interval ended before the banner result came in. A late load is shown at once, while an
     * error or the 7000 ms cap opens MainActivity.
     */
    private static class SplashResumeState extends SplashState {
        public SplashResumeState(SplashActivity splashActivity) {
            super(splashActivity);
        }
        @Override
        public void onAdvertLoaded(Interstitial interstitial) {
            super.onAdvertLoaded(interstitial);

            //set next state
            mSplashActivity.setState(new AdvertShowState(mSplashActivity));

            //continue
            if(interstitial != null){
                Loggi.d(TAG, "onAdvertLoaded state: SplashResumeState");
                interstitial.showFromActivity(mSplashActivity.getActivityContext());
            }
        }

        @Override
        public void onAdvertError() {
            super.onAdvertError();

            mSplashActivity.setState(new EndState(mSplashActivity));
            mSplashActivity.launchMainActivity();
        }

        @Override
        public void onMaxSplashTimeCompleted() {
            super.onMaxSplashTimeCompleted();

            mSplashActivity.setState(new EndState(mSplashActivity));
            mSplashActivity.launchMainActivity();
        }

        @Override
        public void onActivityPause() {
            super.onActivityPause();

            mSplashActivity.setState(new EndState(mSplashActivity));
            mSplashActivity.finishSplashActivity();
        }
    }

    /**
     * Waits for the banner advert. A load or an error only changes state here; showing the advert
     * or opening MainActivity waits for the next interval event.
     */
    private static class RequiredStep2SplashState extends SplashState {
        public RequiredStep2SplashState(SplashActivity splashActivity) {
            super(splashActivity);
        }

        @Override
        public void onAdvertLoaded(Interstitial interstitial) {
            super.onAdvertLoaded(interstitial);

            //set next state
            mSplashActivity.setState(new AdvertWaiting2StepState(mSplashActivity, interstitial));
        }

        @Override
        public void onAdvertError() {
            super.onAdvertError();

            //set next state
            mSplashActivity.setState(new AdvertErrorState(mSplashActivity));
        }

        /**
         * Reached either by the pending first-step interval or by this step's own one, whichever
         * comes first.
         */
        @Override
        public void onSplashIntervalCompleted() {
            super.onSplashIntervalCompleted();

            //set next state
            mSplashActivity.setState(new SplashResumeState(mSplashActivity));
        }

        @Override
        public void onActivityPause() {
            super.onActivityPause();

            mSplashActivity.setState(new EndState(mSplashActivity));
            mSplashActivity.finishSplashActivity();
        }
    }

    /**
     * The banner failed early; MainActivity opens only at the next interval so the splash still
     * stays up for its interval. The cap is ignored here.
     */
    private static class AdvertErrorState extends SplashState {

        public AdvertErrorState(SplashActivity splashActivity) {
            super(splashActivity);
        }

        @Override
        public void onSplashIntervalCompleted() {
            super.onSplashIntervalCompleted();

            mSplashActivity.setState(new EndState(mSplashActivity));
            mSplashActivity.launchMainActivity();
        }

        @Override
        public void onActivityPause() {
            super.onActivityPause();

            mSplashActivity.setState(new EndState(mSplashActivity));
            mSplashActivity.finishSplashActivity();
        }
    }

    /**
     * The advert is on screen. Pause is not overridden, so leaving for the advert does not finish
     * the splash, and MainActivity opens on an error or on returnFromAdvert.
     */
    private static class AdvertShowState extends SplashState {

        public AdvertShowState(SplashActivity splashActivity) {
            super(splashActivity);
        }

        @Override
        public void onAdvertError() {
            super.onAdvertError();

            //set next state
            mSplashActivity.setState(new EndState(mSplashActivity));

            //make action
            mSplashActivity.launchMainActivity();
        }

        @Override
        public void returnFromAdvert() {
            super.returnFromAdvert();

            //set next state
            mSplashActivity.setState(new EndState(mSplashActivity));

            //make action
            mSplashActivity.launchMainActivity();
        }
    }

    /**
     * launchMainActivity calls finish, and the pause that follows lands here; finishing again only
     * logs and clears the timers once more.
     */
    private static class EndState extends SplashState {
        public EndState(SplashActivity splashActivity) {
            super(splashActivity);
        }

        @Override
        public void onActivityPause() {
            super.onActivityPause();

            mSplashActivity.finishSplashActivity();
        }
    }

    /**
     * Lets the static state classes pass this activity to showFromActivity.
     */
    private Activity getActivityContext() {
        return this;
    }

    private void launchMainActivity() {
        Loggi.d(TAG, "launchMainActivity");

        // Cancels every queued interval and cap callback so none runs after the splash has moved
        // on.
        mHandler.removeCallbacksAndMessages(null);

        Intent mainActivityIntent = new Intent(this, MainActivity.class);

        startActivity(mainActivityIntent);
        finish();
    }

    private void finishSplashActivity() {
        Loggi.d(TAG, "finishSplashActivity");

        mHandler.removeCallbacksAndMessages(null);

        finish();
    }

    private void requestVideoAdvert() {
        // Both requests share one listener, so a video result that arrives late still reaches the
        // banner-stage states as onAdvertLoaded or onAdvertError.
        Interstitial interstitial = new Interstitial(AdType.VIDEO_FULLSCREEN);
        interstitial.setInterstitialListener(mInterstitialListener);
        interstitial.loadRequest(new Request());
    }
    
    private void requestBannerAdvert() {
        Interstitial interstitial = new Interstitial(AdType.BANNER_FULLSCREEN);
        interstitial.setInterstitialListener(mInterstitialListener);

        interstitial.loadRequest(new Request());
    }

    /**
     * Only swaps the reference; callers set the next state before acting, so the new state handles
     * any event the action triggers.
     */
    public void setState(SplashState state) {
        mState = state;
    }

    /**
     * Each SplashMachine method below forwards to mState, so the current state alone decides what
     * an event does.
     */
    @Override
    public void startLoadAdvert() {
        mState.startLoadAdvert();
    }

    @Override
    public void onAdvertLoaded(Interstitial interstitial) {
        mState.onAdvertLoaded(interstitial);
    }

    @Override
    public void onAdvertError() {
        mState.onAdvertError();
    }

    @Override
    public void onSplashIntervalCompleted() {
        mState.onSplashIntervalCompleted();
    }

    @Override
    public void onMaxSplashTimeCompleted() {
        mState.onMaxSplashTimeCompleted();
    }

    @Override
    public void returnFromAdvert() {
        mState.returnFromAdvert();
    }

    @Override
    public void onActivityPause() {
        mState.onActivityPause();
    }

    /**
     * Turns advert SDK callbacks into state-machine events; onInterstitialShowAd only logs, since
     * AdvertShowState is already set before the advert is shown.
     */
    private InterstitialListener mInterstitialListener = new InterstitialListener() {

        // Set when the advert sends the user out to a URL, so the return is signalled by
        // onInterstitialWillReturnToApplication instead of onInterstitialDidFinishAd; it is never
        // reset.
        private boolean openAdvertUrl = false;

        @Override
        public void onInterstitialReceiveAd(Interstitial interstitial) {
            Loggi.d(TAG, "IL: onInterstitialReceiveAd");
            onAdvertLoaded(interstitial);
        }

        @Override
        public void onInterstitialFailWithError(Interstitial interstitial, com.ivengo.ads.Error error) {
            Loggi.d(TAG, "IL: onInterstitialFailWithError " + error);
            onAdvertError();
        }

        @Override
        public void onInterstitialShowAd(Interstitial interstitial) {
            Loggi.d(TAG, "IL: onInterstitialShowAd");
        }

        @Override
        public void onInterstitialSkipAd(Interstitial interstitial) {
            Loggi.d(TAG, "IL: onInterstitialSkipAd");
            returnFromAdvert();
        }

        @Override
        public void onInterstitialWillLeaveApplicationWithUrl(Interstitial interstitial, URL url) {
            Loggi.d(TAG, "IL: onInterstitialWillLeaveApplicationWithUrl");
            openAdvertUrl = true;
        }

        @Override
        public void onInterstitialWillReturnToApplication(Interstitial interstitial) {
            Loggi.d(TAG, "IL: onInterstitialWillReturnToApplication");
            returnFromAdvert();
        }

        @Override
        public void onInterstitialDidFinishAd(Interstitial interstitial) {
            Loggi.d(TAG, "IL: onInterstitialDidFinishAd");
            // Skipped once a URL was opened, so the later return callback is the one that reports
            // returnFromAdvert.
            if (!openAdvertUrl) {
                returnFromAdvert();
            }
        }

    };
}
