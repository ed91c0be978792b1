package ru.welsavia.admodule;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
import ru.welsavia.channelone.StubApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdModuleTest {

    private static final String WRAPPER = "<VAST version=\"2.0\"><Ad id=\"w\"><Wrapper><AdSystem>s</AdSystem>"
            + "<VASTAdTagURI>http://ads.test/inline</VASTAdTagURI><Impression>http://t.test/w-impression</Impression>"
            + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"start\">http://t.test/w-start</Tracking>"
            + "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>";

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
        return Vast.newSerializer(AdFoxExtensionConverter.class).read(Vast.class, xml);
    }

    private static Set<String> urls(VideoAdInfo info) {
        Set<String> urls = new HashSet<>();
        for (Tracking tracking : info.getTrackings()) {
            urls.add(tracking.getType() + " " + tracking.getUrl());
        }
        return urls;
    }

    private static VideoAdInfo inline() throws Exception {
        VastAdConverter<VideoAdInfo> converter = new VastAdConverter<>(new AdFoxVastToVideoAdInfoConvertStrategy());
        assertTrue(converter.convertAndAppend(parse(INLINE)));
        return converter.returnResult();
    }

    @Test
    public void anInlineAdIsReadWithTheAdFoxExtensions() throws Exception {
        VideoAdInfo info = inline();

        assertEquals("http://m.test/a.mp4", info.getVideoUrl());
        assertEquals(90000, info.getVideoDuration());
        assertEquals(5000, info.getSkipTime());
        assertEquals("http://advertiser.test", info.getClickThroughUrl());
        assertEquals(new HashSet<>(Arrays.asList("impression http://t.test/i-impression", "error http://t.test/i-error",
                "firstQuartile http://t.test/q1", "midpoint http://t.test/q2", "thirdQuartile http://t.test/q3",
                "complete http://t.test/end", "onVastLoad http://t.test/loaded")), urls(info));
    }

    @Test
    public void aWrapperLeadsToTheInlineAdAndKeepsItsOwnTrackings() throws Exception {
        VastAdConverter<VideoAdInfo> converter = new VastAdConverter<>(new AdFoxVastToVideoAdInfoConvertStrategy());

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
        AdManager manager = new AdManager(app, null);
        Ad ad = manager.addNewEmptyAd(Ad.AD_PLACEMENT_TYPE_PREROLL, "http://127.0.0.1:1/ad?puid30=a&dl=b");
        manager.start(null);
        ad.setInfo(inline());
        ad.onLoaded();

        ad.adStarted();
        ad.adCompleted();
        ad.adMidpointPlayed();
        ad.adFirstQuartilePlayed();
        // A pause and resume keep what was played: the first quartile is not tracked again.
        ad.adPaused();
        ad.adResumed();
        ad.adFirstQuartilePlayed();
        ad.adMidpointPlayed();
        ad.adThirdQuartilePlayed();
        ad.adCompleted();
        ad.adCompleted();

        List<String> tracked = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            tracked.add(intent.getStringExtra("tracking_type"));
        }
        assertEquals(Arrays.asList("onVastLoad", "impression", "firstQuartile", "midpoint", "thirdQuartile", "complete"), tracked);
    }
}
