/*
 * Turns one parsed VAST ad into a VideoAdInfo by scanning the InLine part and, if present, the
 * Wrapper part for impressions, the error URL, extensions and the first creative's linear data,
 * gathering the findings in instance fields before the result is built. The fields are reset at
 * the start of every convert call, so one instance can convert several ads in turn, but calls must
 * not overlap. A wrapper is scanned after the inline part, so any single value it sets replaces
 * the inline one, while trackings from both go into one set.
 */
package ru.welsavia.admodule.parse;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.welsavia.admodule.VideoAdInfo;
import ru.welsavia.admodule.tracking.AdFoxTrackingType;
import ru.welsavia.admodule.tracking.Tracking;

public class AdFoxVastToVideoAdInfoConvertStrategy implements VastAdConverter.ConvertStrategy<VideoAdInfo> {

    private static final String TAG = "ConvertStrategy";
    private static final String VIDEO_MP4 = "video/mp4";

    private String mVideoUrl;
    private int mSkipTime;
    private String mClickThroughUrl;
    private int mVideoDuration;
    private Set<Tracking> mTrackings;
    private String mWrappedUri;

    /**
     * Restores the state every conversion starts from: no URLs, zero skip time and duration, and a
     * fresh tracking set, so nothing from a previous ad leaks into the next result.
     */
    private void initialize() {
        mVideoUrl = null;
        mSkipTime = 0;
        mClickThroughUrl = null;
        mVideoDuration = 0;
        mTrackings = new HashSet<>();
        mWrappedUri = null;
    }

    @Override
    public VideoAdInfo convert(Vast.Ad vastAd) {
        initialize();

        // A null ad still yields a VideoAdInfo, built from the empty state with no video URL and
        // no wrapped URI.
        if (vastAd != null) {
            if (vastAd.inLine != null) processCommonPartForInlineAndWrapper(vastAd.inLine);
            if (vastAd.wrapper != null) {
                processCommonPartForInlineAndWrapper(vastAd.wrapper);
                // Only a wrapper sets the wrapped URI; it stays null for an inline-only ad.
                mWrappedUri = vastAd.wrapper.VASTAdTagUri;
            }
        }

        return new VideoAdInfo(
                mVideoUrl,
                mSkipTime,
                mClickThroughUrl,
                mVideoDuration,
                mTrackings,
                mWrappedUri
        );
    }

    private void processCommonPartForInlineAndWrapper(Vast.Ad.BaseAdElement element) {
        insertImpressionsToTrackings(element.impressions);
        insertErrorToTrackings(element.error);
        processExtensions(element.extensions);

        if (element.creatives != null) {
            // Only the first creative is read, and it contributes only if it has Linear data.
            Vast.Ad.Creative creative = element.creatives.get(0);
            if (creative != null && creative.linear != null) {
                Vast.Ad.Creative.Linear linear = creative.linear;

                // Duration text such as 00:00:30 becomes 30000 milliseconds; a missing Duration
                // gives 0.
                mVideoDuration = convertPeriodToMillis(linear.duration);
                insertTrackingEventsToTrackings(linear.trackingEvents);
                processVideoClicks(linear.videoClicks);
                processMediaFiles(linear.mediaFiles);
            }
        }
    }

    private void processVideoClicks(Vast.Ad.Creative.Linear.VideoClicks videoClicks) {
        if (videoClicks != null && !TextUtils.isEmpty(videoClicks.clickThrough)) {
            mClickThroughUrl = videoClicks.clickThrough;
        }
    }

    private void processMediaFiles(List<Vast.Ad.Creative.Linear.MediaFile> mediaFiles) {
        //we have to support the first one that has the video/mp4 type
        if (mediaFiles != null) {
            for (Vast.Ad.Creative.Linear.MediaFile mediaFile : mediaFiles) {
                String videoUrl = mediaFile.url.trim();
                if (mediaFile.type.equals(VIDEO_MP4) && !TextUtils.isEmpty(videoUrl)) {
                    mVideoUrl = videoUrl;
                    // Returning here skips the final warning, so that warning is logged only when
                    // no entry matched, including when the list is null; an mp4 entry whose
                    // trimmed URL is empty is passed over like a non-mp4 one.
                    return;
                } else {
                    Log.w(TAG, "Media url is not of the " + VIDEO_MP4 + " type ( " + mediaFile.type + "). Looking for another one");
                }
            }
        }
        Log.w(TAG, "No media file for playback.");
    }

    private void insertTrackingEventsToTrackings(List<Vast.Ad.Tracking> trackingEvents) {
        if (trackingEvents != null) {
            for (Vast.Ad.Tracking tracking : trackingEvents) {
                // Only events that AdFoxTrackingType accepts and that carry a non-empty URL are
                // kept; impressions and the error URL are added elsewhere without this event
                // check.
                if (tracking != null && AdFoxTrackingType.isAllowed(tracking.event) && !TextUtils.isEmpty(tracking.url)) {
                    mTrackings.add(new Tracking(tracking.event, tracking.url));
                }
            }
        }
    }

    private void processExtensions(List<Vast.Ad.Extension> extensions) {
        if (extensions != null) {
            for (Vast.Ad.Extension extension : extensions) {
                if (extension instanceof AdFoxSkipTimeExtension) {
                    // If several skip-time extensions appear, the last one read wins, and a
                    // wrapper's replaces the inline one.
                    mSkipTime = convertPeriodToMillis(((AdFoxSkipTimeExtension) extension).skipTime);
                }
                if (extension instanceof AdFoxCustomTrackingExtension) {
                    insertExtensionCustomTrackingsToTrackings((AdFoxCustomTrackingExtension) extension);
                }
            }
        }
    }

    private void insertExtensionCustomTrackingsToTrackings(AdFoxCustomTrackingExtension extension) {
        List<Vast.Ad.Tracking> customTrackings = extension.customTrackings;
        for (Vast.Ad.Tracking customTracking : customTrackings) {
            if (customTracking != null && AdFoxTrackingType.isAllowed(customTracking.event) && !TextUtils.isEmpty(customTracking.url)) {
                mTrackings.add(new Tracking(customTracking.event, customTracking.url));
            }
        }
    }

    private int convertPeriodToMillis(String periodAsString) {
        // A null period gives 0. Parts before the last three are ignored, so 1:00:00:05 is read as
        // 5000, and a part that is not a number makes parseDouble throw out of convert.
        int result = 0;
        if (periodAsString != null) {
            String[] durationParts = periodAsString.trim().split(":");
            final int size = durationParts.length;
            // Reads at most the last three colon-separated parts as seconds, minutes and hours.
            // For example, "00:01:30" gives 30*1000 + 1*60*1000 = 90000, and the seconds may have
            // a fraction: "00:00:15.250" gives 15250.
            for (int i = size - 1; i > size - 4 && i >= 0; i--) {
                result += (int) Math.round(Double.parseDouble(durationParts[i]) * Math.pow(60, size - 1 - i) * 1000);
            }
        }
        return result;
    }

    private void insertErrorToTrackings(String error) {
        if (!TextUtils.isEmpty(error)) {
            // The error URL is kept as a tracking of the ERROR type, in the same set as the event
            // trackings.
            mTrackings.add(new Tracking(AdFoxTrackingType.ERROR.toString(), error));
        }
    }

    private void insertImpressionsToTrackings(List<Vast.Ad.Impression> impressions) {
        if (impressions != null) {
            for (Vast.Ad.Impression impression : impressions) {
                if (impression != null && !TextUtils.isEmpty(impression.url)) {
                    // Each non-empty impression URL becomes an IMPRESSION tracking; these skip the
                    // isAllowed filter used for tracking events.
                    mTrackings.add(new Tracking(AdFoxTrackingType.IMPRESSION.toString(), impression.url));
                }
            }
        }
    }
}
