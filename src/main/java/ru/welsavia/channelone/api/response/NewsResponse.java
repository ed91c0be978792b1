/*
 * The field name must equal the JSON key for mapping; if the answer lacks the key, the field stays
 * unset and getNews returns null.
 */
package ru.welsavia.channelone.api.response;

import java.util.List;

import ru.welsavia.channelone.api.model.News;

/**
 * Answer of the JSON API: the list under the key "news".
 */
public class NewsResponse {
    private List<News> news;

    public List<News> getNews() {
        return news;
    }
}
