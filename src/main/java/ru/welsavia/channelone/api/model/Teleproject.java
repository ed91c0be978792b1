/*
 * Gson model of one TV project from the project list, filled by reflection through the private
 * constructor; its rubrics come from a list request that always asks for them.
 */
package ru.welsavia.channelone.api.model;

import java.util.Date;
import java.util.List;

public class Teleproject {
    private Integer id;
    private String name;
    private String description;
    private String category;
    private String image;
    private String url_web;
    private Date last_updated;
    private Integer video_count;
    /**
     * This is a primitive boolean, so a missing favorite key reads as false.
     */
    private boolean favorite;
    /**
     * Holds the rubrics returned with the list, or null if the key is absent.
     */
    private List<TeleprojectRubric> rubrics;

    private Teleproject() {
        //empty to prevent instantiation
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return image;
    }

    public String getCategory() {
        return category;
    }

    public String getWebUrl() {
        return url_web;
    }

    public Date getLastUpdateDate() {
        return last_updated;
    }

    public Integer getVideoCount() {
        return video_count;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public List<TeleprojectRubric> getRubrics() {
        return rubrics;
    }
}
