/*
 * Robolectric tests for the ad module. They cover reading VAST answers into VideoAdInfo, the order
 * in which an Ad's playback events start tracking services, TrackingService moving past an
 * unreachable host, and AdManager loading ads one after another and staying silent once stopped.
 * Tracking is observed as started-service intents on the shadow application. The network tests go
 * through the server from StubApi, which they stop, restart and poll with StubApi.idleUntil.
 */
package ru.welsavia.admodule;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.welsavia.admodule.parse.AdFoxExtensionConverter;
import ru.welsavia.admodule.parse.AdFoxVastToVideoAdInfoConvertStrategy;
import ru.welsavia.admodule.parse.Vast;
import ru.welsavia.admodule.parse.VastAdConverter;
import ru.welsavia.admodule.tracking.Tracking;
import ru.welsavia.admodule.tracking.TrackingService;
import ru.welsavia.channelone.StubApi;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdModuleTest {

    /**
     * A wrapper with its own impression and start trackings. It is never fetched: the wrapper test
     * feeds INLINE as the answer to its VASTAdTagURI.
     */
    private static final String WRAPPER = "<VAST version=\"2.0\"><Ad id=\"w\"><Wrapper><AdSystem>s</AdSystem>"
            + "<VASTAdTagURI>http://ads.test/inline</VASTAdTagURI><Impression>http://t.test/w-impression</Impression>"
            + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"start\">http://t.test/w-start</Tracking>"
            + "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>";

    /**
     * Built to test choices: the expected video URL is the mp4 one with its padding trimmed, not
     * the webm one. 00:01:30 gives 90000 ms, and the skipTime2 extension gives 5000 ms. The
     * acceptInvitation tracking and the "other" extension are missing from the expected set, so
     * they must be dropped.
     */
    private static final String INLINE = "<VAST version=\"2.0\"><Ad id=\"i\"><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle>"
            + "<Impression>http://t.test/i-impression</Impression><Error>http://t.test/i-error</Error>"
            + "<Creatives><Creative><Linear><Duration>00:01:30</Duration><TrackingEvents>"
            + "<Tracking event=\"firstQuartile\">http://t.test/q1</Tracking><Tracking event=\"midpoint\">http://t.test/q2</Tracking>"
            + "<Tracking event=\"thirdQuartile\">http://t.test/q3</Tracking><Tracking event=\"complete\">http://t.test/end</Tracking>"
            + "<Tracking event=\"acceptInvitation\">http://t.test/unknown</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://advertiser.test</ClickThrough></VideoClicks><MediaFiles>"
            + "<MediaFile delivery=\"progressive\" type=\"video/webm\" width=\"1\" height=\"1\">http://m.test/a.webm</MediaFile>"
            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"1\" height=\"1\"> http://m.test/a.mp4 </MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives><Extensions><Extension type=\"skipTime2\">00:00:05</Extension>"
            + "<Extension type=\"CustomTracking\"><Tracking event=\"onVastLoad\">http://t.test/loaded</Tracking></Extension>"
            + "<Extension type=\"other\"><Anything/></Extension></Extensions></InLine></Ad></VAST>";

    private static Vast parse(String xml) throws Exception {
        // The serializer is given the extension converter class, which the inline tests rely on to
        // read skipTime2 and the CustomTracking tracking from the Extensions block.
        return Vast.newSerializer(AdFoxExtensionConverter.class).read(Vast.class, xml);
    }

    private static Set<String> urls(VideoAdInfo info) {
        // A set of "type url" strings, so the assertions ignore the order of trackings.
        Set<String> urls = new HashSet<>();
        for (Tracking tracking : info.getTrackings()) {
            urls.add(tracking.getType() + " " + tracking.getUrl());
        }
        return urls;
    }

    private static VideoAdInfo inline() throws Exception {
        VastAdConverter<VideoAdInfo> converter = new VastAdConverter<>(new AdFoxVastToVideoAdInfoConvertStrategy());
        // true means a complete ad was reached. A wrapper gives false, as the wrapper test shows.
        assertTrue(converter.convertAndAppend(parse(INLINE)));
        return converter.returnResult();
    }

    @Test
    public void anInlineAdIsReadWithTheAdFoxExtensions() throws Exception {
        VideoAdInfo info = inline();

        assertEquals("http://m.test/a.mp4", info.getVideoUrl());
        // 00:01:30 is 1 × 60 + 30 = 90 s, that is 90000 ms.
        assertEquals(90000, info.getVideoDuration());
        assertEquals(5000, info.getSkipTime());
        assertEquals("http://advertiser.test", info.getClickThroughUrl());
        assertEquals(new HashSet<>(Arrays.asList("impression http://t.test/i-impression", "error http://t.test/i-error",
                "firstQuartile http://t.test/q1", "midpoint http://t.test/q2", "thirdQuartile http://t.test/q3",
                "complete http://t.test/end", "onVastLoad http://t.test/loaded")), urls(info));
    }

    @Test
    public void durationAndSkipTimeMayHaveAFractionOfASecond() throws Exception {
        VastAdConverter<VideoAdInfo> converter = new VastAdConverter<>(new AdFoxVastToVideoAdInfoConvertStrategy());
        // Each target includes the closing "<" so only element text changes. 00:01:30.250 gives
        // 90250 ms, and 00:00:05.5 gives 5500 ms.
        assertTrue(converter.convertAndAppend(parse(INLINE.replace("00:01:30<", "00:01:30.250<").replace("00:00:05<", "00:00:05.5<"))));

        assertEquals(90250, converter.returnResult().getVideoDuration());
        assertEquals(5500, converter.returnResult().getSkipTime());
    }

    @Test
    public void anEmptyAnswerIsAnAdWithNothingToPlay() throws Exception {
        VastAdConverter<VideoAdInfo> converter = new VastAdConverter<>(new AdFoxVastToVideoAdInfoConvertStrategy());
        // An empty VAST answer still counts as complete, but its info has no video URL.
        assertTrue(converter.convertAndAppend(parse("<VAST version=\"2.0\"/>")));
        assertEquals(null, converter.returnResult().getVideoUrl());
    }

    @Test
    public void aWrapperLeadsToTheInlineAdAndKeepsItsOwnTrackings() throws Exception {
        VastAdConverter<VideoAdInfo> converter = new VastAdConverter<>(new AdFoxVastToVideoAdInfoConvertStrategy());

        // false with getLastWrappedUrl set tells the caller which URL to fetch next. The inline
        // answer is then appended to the same converter, so the result keeps the wrapper's
        // trackings next to the inline ones.
        assertFalse(converter.convertAndAppend(parse(WRAPPER)));
        assertEquals("http://ads.test/inline", converter.getLastWrappedUrl());
        assertTrue(converter.convertAndAppend(parse(INLINE)));

        VideoAdInfo info = converter.returnResult();
        assertEquals("http://m.test/a.mp4", info.getVideoUrl());
        assertEquals(5000, info.getSkipTime());
        assertTrue(urls(info).containsAll(Arrays.asList("impression http://t.test/w-impression", "start http://t.test/w-start",
                "impression http://t.test/i-impression")));
    }

    @Test
    public void quartilesAreTrackedOnceInOrderAndCompleteOnlyAfterThem() throws Exception {
        // The ad module's server URLs are read once: they must point at the stub server.
        StubApi.server();
        Application app = RuntimeEnvironment.getApplication();
        // The ad is given its info and loaded state directly below, instead of waiting for a load
        // of its unreachable URL.
        AdManager manager = new AdManager(app, null);
        Ad ad = manager.addNewEmptyAd(Ad.AD_PLACEMENT_TYPE_PREROLL, "http://127.0.0.1:1/ad?puid30=a&dl=b");
        manager.start(null);
        VideoAdInfo info = inline();
        // INLINE has no mute or unmute trackings, so they are added to see how those events fit
        // into the order.
        info.getTrackings().add(new Tracking("mute", "http://t.test/mute"));
        info.getTrackings().add(new Tracking("unmute", "http://t.test/unmute"));
        ad.setInfo(info);
        ad.onLoaded();

        // Events arrive out of order on purpose. The expected list shows that complete before the
        // quartiles, midpoint before the first quartile, a repeated first quartile and a second
        // complete send nothing.
        ad.adStarted();
        ad.adCompleted();
        ad.adMidpointPlayed();
        ad.adFirstQuartilePlayed();
        // A pause and resume keep what was played and the volume: the first quartile is not
        // tracked again, and an unmute while paused is.
        ad.adMuted();
        ad.adPaused();
        ad.adUnmuted();
        ad.adResumed();
        ad.adFirstQuartilePlayed();
        ad.adMidpointPlayed();
        ad.adThirdQuartilePlayed();
        ad.adCompleted();
        ad.adCompleted();

        List<String> tracked = new ArrayList<>();
        Intent intent;
        // Draining the started-service queue gives the send order. The services are never run
        // here, so no tracking request goes out.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            tracked.add(intent.getStringExtra("tracking_type"));
        }
        assertEquals(Arrays.asList("onVastLoad", "impression", "firstQuartile", "mute", "unmute", "midpoint", "thirdQuartile",
                "complete"), tracked);
    }

    private static Intent tracking(String url) {
        // Only the two extras TrackingService is started with, with the type fixed to start.
        return new Intent().putExtra("tracking_url", url).putExtra("tracking_type", "start");
    }

    @Test
    public void aTrackingHostThatCannotBeReachedEndsItsItemAndTheNextOneIsSent() {
        StubServer server = StubApi.server();
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class).create();
        // startIds 1 and 2. The first item targets a loopback port with no server, and the second
        // targets the server.
        service.withIntent(tracking("http://127.0.0.1:1/track")).startCommand(0, 1);
        service.withIntent(tracking(server.getBaseUrl() + "/track?ad=after-unreachable&event=start")).startCommand(0, 2);

        // Hits are recorded as "path query". The test ends only when the second item arrives, so a
        // failed first item must not stall the queue.
        StubApi.idleUntil("the next tracking", () -> server.getHits().contains("track ad=after-unreachable&event=start"));
        service.destroy();
    }

    private static String adUrl(StubServer server, String placement) {
        // The placement value is sent as puid30, and dl carries a page URL on the same server.
        return server.getBaseUrl() + "/adfox/getCode?p1=a&p2=b&puid30=" + placement + "&dl=" + server.getBaseUrl() + "/page";
    }

    /**
     * Starts the ad with the ad server down, so that each of its impression trackings fails.
     */
    private static void startWithFailedImpressions(Application app, Ad ad) {
        // Starting the ad queues its impression tracking intents. The server is stopped before
        // they run, so each of them fails.
        ad.adStarted();
        StubApi.stop();
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class).create();
        Intent intent;
        int startId = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each intent gets the next startId, 1 to n, so the last one tells when the service
            // has handled them all.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        final int last = startId;
        // Waits until the service stops itself with the last startId. The server is restarted
        // afterwards so the next ad can load.
        StubApi.idleUntil("the failed trackings", () -> shadowOf(service.get()).getStopSelfId() == last);
        service.destroy();
        StubApi.restart();
    }

    /**
     * A listener that records what its manager tells it: each loaded ad, and "error" for a failure.
     */
    private static AdManagerListener recorder(final List<Object> told) {
        return new AdManagerListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                told.add(ad);
            }

            @Override
            public void onAdError(Ad ad) {
                told.add("error");
            }
        };
    }

    @Test
    public void eachAdsFailedImpressionsOpenTheWayToTheNextAd() {
        StubServer server = StubApi.server();
        Application app = RuntimeEnvironment.getApplication();
        AdManager manager = new AdManager(app, null);
        final List<Object> loaded = new ArrayList<>();
        // Three ads are queued, but only one is loaded at a time.
        for (String placement : new String[]{"fail-a", "fail-b", "fail-c"}) {
            manager.addNewEmptyAd(Ad.AD_PLACEMENT_TYPE_PREROLL, adUrl(server, placement));
        }
        manager.start(recorder(loaded));

        // Rounds 1 and 2 handle the first and second ads. After an ad loads, its impressions fail
        // and the next load is asked for. The test passes only if the third ad still loads.
        for (int count = 1; count < 3; count++) {
            // A final copy for the lambda, because count changes.
            final int expected = count;
            StubApi.idleUntil("ad " + count, () -> loaded.size() == expected);
            startWithFailedImpressions(app, (Ad) loaded.get(count - 1));
            manager.loadNextAd();
        }
        StubApi.idleUntil("the third ad", () -> loaded.size() == 3);
        manager.stop();
    }

    @Test
    public void aManagerStoppedWhileItsAdLoadsTellsItsListenerNothing() throws Exception {
        StubServer server = StubApi.server();
        List<Object> told = new ArrayList<>();
        AdManager manager = new AdManager(RuntimeEnvironment.getApplication(), null);
        manager.addNewEmptyAd(Ad.AD_PLACEMENT_TYPE_PREROLL, adUrl(server, "stopped"));
        manager.start(recorder(told));
        manager.stop();

        // About 2 s of real time, 200 × 10 ms, with the main looper idled after each sleep, so
        // that a late answer would have reached the listener. Neither onAdLoaded nor onAdError may
        // be recorded.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(new ArrayList<Object>(), told);
    }
}
