/*
 * Holds the parsed data of one linear video ad: the media URL, skip time, duration, click-through
 * URL, tracking events and an optional wrapped URL. An instance whose wrapped URL is set counts as
 * a wrapper, and the code that builds ads feeds the resolved ad into it through append, which
 * fills gaps and merges trackings. Readers then get the fields through the getters, or filter
 * trackings by event type.
 */
package ru.welsavia.admodule;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.welsavia.admodule.parse.WrappableAdInfo;
import ru.welsavia.admodule.tracking.Tracking;

public class VideoAdInfo extends WrappableAdInfo {
    private String mClickThroughUrl;
    private int mSkipTime;
    private Set<Tracking> mTrackings;
    private String mVideoUrl;
    private int mVideoDuration = 0;
    private String mWrappedUrl = null;

    /**
     * The trackings set is stored as given, not copied, so append later adds to the caller's own
     * set; it must be non-null and allow adding.
     */
    public VideoAdInfo(String videoUrl, int skipTime, String clickThroughUrl, int videoDuration, Set<Tracking> trackings, String wrappedUrl) {
        this.mVideoUrl = videoUrl;
        this.mSkipTime = skipTime;
        this.mClickThroughUrl = clickThroughUrl;
        this.mVideoDuration = videoDuration;
        this.mTrackings = trackings;
        this.mWrappedUrl = wrappedUrl;
    }

    @Override
    public int getType() {
        return TYPE_LINEAR_VIDEO;
    }

    @Override
    protected void append(Ad.AdInfo adInfo) throws IllegalArgumentException {
        if (!(adInfo instanceof VideoAdInfo)) {
            throw new IllegalArgumentException("Can't deal with types other than VideoAdInfo!");
        }
        VideoAdInfo videoAdInfo = (VideoAdInfo) adInfo;
        if (this.mSkipTime == 0) {
            this.mSkipTime = videoAdInfo.getSkipTime();
        }
        if (this.mVideoDuration == 0) {
            this.mVideoDuration = videoAdInfo.getVideoDuration();
        }
        if (this.mClickThroughUrl == null) {
            this.mClickThroughUrl = videoAdInfo.getClickThroughUrl();
        }
        if (this.mVideoUrl == null) {
            this.mVideoUrl = videoAdInfo.getVideoUrl();
        }
        // Trackings from both sides are combined rather than chosen, so events declared on the
        // wrapper still get reported.
        this.mTrackings.addAll(videoAdInfo.getTrackings());
        // While this is a wrapper, its wrapped URL is replaced by the appended info's own wrapped
        // URL; if that value is null, this instance stops being a wrapper.
        if (isWrapper()) {
            this.mWrappedUrl = videoAdInfo.getWrappedUrl();
        }
    }

    @Override
    protected boolean isWrapper() {
        return this.mWrappedUrl != null;
    }

    @Override
    protected String getWrappedUrl() {
        return this.mWrappedUrl;
    }

    public String getVideoUrl() {
        return this.mVideoUrl;
    }

    public int getSkipTime() {
        return this.mSkipTime;
    }

    public String getClickThroughUrl() {
        return this.mClickThroughUrl;
    }

    public int getVideoDuration() {
        return this.mVideoDuration;
    }

    Set<Tracking> getTrackings() {
        return this.mTrackings;
    }

    @NonNull
    public List<Tracking> getTrackingsByType(String type) {
        ArrayList<Tracking> chosenTrackings = new ArrayList<>();
        for (Tracking tracking : this.mTrackings) {
            if (tracking.getType().equals(type)) {
                chosenTrackings.add(tracking);
            }
        }
        return chosenTrackings;
    }

    @Override
    public String toString() {
        return "VideoAdInfo {\n" + "mVideoUrl='" + this.mVideoUrl + "', \nmSkipTime=" + this.mSkipTime + ", \nmClickThroughUrl='" + this.mClickThroughUrl + "', \nmVideoDuration=" + this.mVideoDuration + ", \nmTrackings=" + this.mTrackings + ", \nmWrappedUrl='" + this.mWrappedUrl + "'" + "\n}";
    }
}
