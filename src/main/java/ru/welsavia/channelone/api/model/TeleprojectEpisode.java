/*
 * BaseShow subclass for a project episode, adding project identity, view count and rubric id; Gson
 * builds it for teleproject entries in the schedule.
 */
package ru.welsavia.channelone.api.model;

public class TeleprojectEpisode extends BaseShow {
    private Integer teleproject_id;
    private String teleproject_name;
    private String teleproject_url;
    private Integer view_count;
    private Integer rub_id;

    private TeleprojectEpisode() {
        //empty to prevent instantiation
    }

    public Integer getTeleprojectId() {
        return teleproject_id;
    }

    public String getTeleprojectName() {
        return teleproject_name;
    }

    public String getTeleprojectUrl() {
        return teleproject_url;
    }

    public Integer getViewCount() {
        return view_count;
    }

    public Integer getRubricId() {
        return rub_id;
    }
}
