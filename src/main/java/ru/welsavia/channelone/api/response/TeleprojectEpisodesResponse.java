/*
 * The field is named videos to match the JSON key, while the getter exposes it as episodes; keep
 * the field name equal to the key.
 */
package ru.welsavia.channelone.api.response;

import java.util.List;

import ru.welsavia.channelone.api.model.TeleprojectEpisode;

/**
 * Answer of the JSON API: the list under the key "videos".
 */
public class TeleprojectEpisodesResponse {
    private List<TeleprojectEpisode> videos;

    public List<TeleprojectEpisode> getTeleprojectEpisodes() {
        return videos;
    }
}
