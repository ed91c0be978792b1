/*
 * Gson model for one news item, filled by reflection through the private constructor. Its
 * getVideoUrl works like BaseShow's: it picks an HLS or MP4 source from the source list by
 * platform release and appends it after '#' to issues_videos.
 */
package ru.welsavia.channelone.api.model;

import android.os.Build;

import java.util.Date;
import java.util.List;

public class News {
    private Integer id;
    private Date air_date;
    private Integer view_count;
    private String news_url;
    private String title;
    private String title_a;
    private String description;
    private Date updated;
    private String category;
    private String image;
    private String issues_videos;
    private String m_preroll;
    private String m_postroll;
    private List<BroadcastEntry> source;


    private News() {
        //empty to prevent instantiation
    }

    public int getId() {
        return id;
    }

    public Date getAirDate() {
        return air_date;
    }

    public Integer getViewCount() {
        return view_count;
    }

    public String getNewsUrl() {
        return news_url;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoTitle() {
        return title_a;
    }

    public String getDescription() {
        return description;
    }

    public Date getLastUpdateDate() {
        return updated;
    }

    public String getCategory() {
        return category;
    }

    public String getImageUrl() {
        return image;
    }

    /**
     * Lollipop and later take the first HLS entry and fall back to the first MP4; older releases
     * take only MP4.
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
        // For example, issues_videos "n.mp4" with an MP4 source "s.mp4" gives "n.mp4#s.mp4"; with
        // no matching source, the base value is returned unchanged.
        return url == null? issues_videos : issues_videos + "#" + url;
    }

    public String getPrerollUrl() {
        return m_preroll;
    }

    public String getPostrollUrl() {
        return m_postroll;
    }

    /**
     * The first entry of the MP4 type wins; a null source list gives null.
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
