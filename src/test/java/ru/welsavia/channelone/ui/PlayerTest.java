/*
 * Drives VideoActivity against the test server. Ad URLs point at the server's ad endpoint, and the
 * shadow VideoView stands in for the device player. Tests wait for the URI the player is given,
 * invoke the prepared and completion listeners by hand, and check the hits the server recorded for
 * ad tracking and statistics. Every poll first calls runStartedServices, then checks its
 * condition.
 */
package ru.welsavia.channelone.ui;

import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ru.welsavia.channelone.AppTestBase;
import ru.welsavia.channelone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTestBase {

    /**
     * Builds the ad request for a placement, which is sent as puid30, with dl pointing back at the
     * server's page. The placement "pre-a" is later served as /media/ad_pre-a.mp4.
     */
    private String adUrl(String placement) {
        return mServer.getBaseUrl() + "/adfox/getCode?p1=bsmvo&p2=emwl&puid30=" + placement + "&dl=" + mServer.getBaseUrl() + "/page";
    }

    /**
     * The shadow is looked up again on each call, so every call reads the current state of the
     * activity's video_view.
     */
    private static ShadowVideoView player(VideoActivity video) {
        return shadowOf((VideoView) video.findViewById(R.id.video_view));
    }

    /**
     * Waits until the player is given the video, then plays it as the device would.
     */
    private void awaitAndPrepare(final VideoActivity video, final String uriStart) {
        idleUntil(uriStart, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                String uri = player(video).getVideoURIString();
                return uri != null && uri.startsWith(uriStart);
            }
        });
        // Simulates the device finishing preparation. The listener receives null instead of a
        // MediaPlayer.
        player(video).getOnPreparedListener().onPrepared(null);
    }

    private void awaitHits(final String... hits) {
        idleUntil(Arrays.toString(hits), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                // containsAll ignores order and extra hits, so it only requires that every
                // expected hit has arrived.
                return mServer.getHits().containsAll(Arrays.asList(hits));
            }
        });
    }

    @Test
    public void aPreRollComesThroughItsWrapperAndIsTrackedBeforeTheVideo() {
        // The item's address holds two variants joined by "#". The assertion after the ad shows
        // the m3u8 one is played.
        VideoActivity video = launch(VideoActivity.class, VideoActivity.getStartIntent(mApp,
                "http://media.test/1.mp4#http://media.test/1.m3u8", 70001, adUrl("pre-a"), null, 493, "Ночное шоу", "5856"));

        awaitAndPrepare(video, mServer.getBaseUrl() + "/media/ad_pre-a.mp4");
        assertEquals(android.view.View.VISIBLE, video.findViewById(R.id.video_ad_controls).getVisibility());
        // Both the wrapper and the inline ad it resolves to record their impression and start
        // events.
        awaitHits("track ad=wrapper-pre-a&event=impression", "track ad=inline-pre-a&event=impression",
                "track ad=inline-pre-a&event=onVastLoad", "track ad=wrapper-pre-a&event=start", "track ad=inline-pre-a&event=start");

        // Completing the ad sends its last quartile and completion events, then hands the player
        // the item's video.
        player(video).getOnCompletionListener().onCompletion(null);
        awaitHits("track ad=inline-pre-a&event=thirdQuartile", "track ad=inline-pre-a&event=complete");
        // The stream variant of the item's video comes after the ad.
        assertEquals("http://media.test/1.m3u8", player(video).getVideoURIString());
    }

    @Test
    public void theLiveStreamPlaysTheStreamApisAddressAfterItsPreRoll() {
        final VideoActivity video = launch(VideoActivity.class, VideoActivity.getLiveStreamStartIntent(mApp));

        awaitAndPrepare(video, mServer.getBaseUrl() + "/media/ad_live.mp4");
        player(video).getOnCompletionListener().onCompletion(null);

        // The live URI must end in live.m3u8 with an s parameter of exactly 32 lowercase hex
        // digits. The actual URI serves as the failure message.
        assertTrue(player(video).getVideoURIString(),
                player(video).getVideoURIString().matches(java.util.regex.Pattern.quote(mServer.getBaseUrl()) + "/media/live\\.m3u8\\?s=[0-9a-f]{32}"));
    }

    @Test
    public void aSessionSendsItsStatistics() throws Exception {
        // A pre-roll and a post-roll, so the sequence is ad, video, ad, and each is prepared and
        // completed in turn.
        VideoActivity video = launch(VideoActivity.class, VideoActivity.getStartIntent(mApp,
                "http://media.test/2.mp4", 70002, adUrl("pre-b"), adUrl("post-b"), 493, "Ночное шоу", "5856"));
        awaitAndPrepare(video, mServer.getBaseUrl() + "/media/ad_pre-b.mp4");
        player(video).getOnCompletionListener().onCompletion(null);
        awaitAndPrepare(video, "http://media.test/2.mp4");
        player(video).getOnCompletionListener().onCompletion(null);
        awaitAndPrepare(video, mServer.getBaseUrl() + "/media/ad_post-b.mp4");
        player(video).getOnCompletionListener().onCompletion(null);
        // Finishing the post-roll finishes the activity.
        assertTrue(video.isFinishing());
        closeActivities();

        awaitHits("track ad=inline-post-b&event=complete");
        // endSession arrives only after the activities are closed, so the test polls for it.
        idleUntil("the end of the session", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                return statistics().contains("endSession");
            }
        });
        // The events must arrive in exactly this order, with ad blocks and ads tagged by position.
        assertEquals(Arrays.asList("startSession", "advertBlock preroll", "advert preroll", "play", "end",
                "advertBlock postroll", "advert postroll", "endSession"), statistics());
        // The session credits the install's user (the session id's second part) and the video.
        for (String hit : mServer.getHits()) {
            if (hit.contains("event=startSession") && hit.contains(":70002:493")) {
                // The regex takes the segment after "sid=<digits>:" up to the next colon. For
                // example, sid=12:u7:70002:493 yields u7.
                String userId = hit.replaceAll(".*sid=[0-9]+:([^:]+):.*", "$1");
                assertTrue(hit, hit.contains("&uid=" + userId + "&id=70002"));
            }
        }
    }

    /**
     * The statistics events received, with their ad position.
     */
    private List<String> statistics() {
        List<String> events = new ArrayList<>();
        for (String hit : mServer.getHits()) {
            // Keeps only statistics hits of this session, identified by ":70002:493".
            if (hit.startsWith("stats ") && hit.contains(":70002:493")) {
                String event = hit.replaceAll(".*event=([A-Za-z]+).*", "$1");
                // A hit with event=advert and adPosition=preroll becomes "advert preroll". A hit
                // without adPosition keeps just the event name.
                events.add(hit.contains("adPosition=") ? event + " " + hit.replaceAll(".*adPosition=([a-z]+).*", "$1") : event);
            }
        }
        return events;
    }
}
