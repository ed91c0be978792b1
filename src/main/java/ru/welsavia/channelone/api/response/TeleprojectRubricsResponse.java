/*
 * The field name must equal the JSON key "rubrics" to be filled; if the key is missing, getRubrics
 * returns null.
 */
package ru.welsavia.channelone.api.response;

import java.util.List;

import ru.welsavia.channelone.api.model.TeleprojectRubric;

/**
 * Answer of the JSON API: the list under the key "rubrics".
 */
public class TeleprojectRubricsResponse {
    private List<TeleprojectRubric> rubrics;

    public List<TeleprojectRubric> getRubrics() {
        return rubrics;
    }
}
