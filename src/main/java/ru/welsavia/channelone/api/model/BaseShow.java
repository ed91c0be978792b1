/*
 * Gson model shared by schedule shows and project episodes, filled by reflection from snake_case
 * keys. Its getVideoUrl joins the base video_file with a playback source taken from the source
 * list. It prefers an HLS stream on Lollipop and later and takes an MP4 file otherwise.
 */
package ru.welsavia.channelone.api.model;

import android.os.Build;

import java.util.Date;
import java.util.List;

public class BaseShow {
    private Integer video_id;
    private String video_name;
    private String video_description;
    private String video_image;
    private String video_url;
    private String video_file;
    private String m_preroll;
    private String m_postroll;
    private List<BroadcastEntry> source;
    private Date video_updated;
    private Date video_air_date;

    protected BaseShow() {
        //empty to allow inheritance
    }

    public Integer getVideoId() {
        return video_id;
    }

    public String getVideoName() {
        return video_name;
    }

    public String getVideoDescription() {
        return video_description;
    }

    public String getVideoImage() {
        return video_image;
    }

    /**
     * On Lollipop and later an HLS entry wins, with MP4 as the fallback; older releases take only
     * the MP4 entry, even when an HLS entry exists.
     */
    public String getVideoUrl() {
        String url;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            url = getBroadcastStream();
            if (url == null) {
                url = getBroadcastFile();
            }
        } else {
            url = getBroadcastFile();
        }
        // The chosen source goes after a '#': video_file "a.mp4" with source "b.m3u8" gives
        // "a.mp4#b.m3u8". With no matching entry, video_file is returned alone.
        return url == null? video_file : video_file + "#" + url;
    }

    public Date getVideoAirDate() {
        return video_air_date;
    }

    public Date getVideoLastUpdateDate() {
        return video_updated;
    }

    public String getPrerollUrl() {
        return m_preroll;
    }

    public String getPostrollUrl() {
        return m_postroll;
    }

    public String getWebUrl() {
        return video_url;
    }

    /**
     * Returns the src of the first entry whose type matches, so later entries of that type are
     * ignored; a null list gives null.
     */
    private String getBroadcastFile() {
        if (source != null) {
            for (BroadcastEntry entry : source) {
                if (entry.type.equals(BroadcastEntry.TYPE_FILE)) {
                    return entry.src;
                }
            }
        }
        return null;
    }

    private String getBroadcastStream() {
        if (source != null) {
            for (BroadcastEntry entry : source) {
                if (entry.type.equals(BroadcastEntry.TYPE_STREAM)) {
                    return entry.src;
                }
            }
        }
        return null;
    }
}
