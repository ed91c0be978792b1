/*
 * The field is named projects to match the JSON key, while the getter calls it teleprojects; keep
 * the field name equal to the key.
 */
package ru.welsavia.channelone.api.response;

import java.util.List;

import ru.welsavia.channelone.api.model.Teleproject;

/**
 * Answer of the JSON API: the list under the key "projects".
 */
public class TeleprojectsResponse {
    private List<Teleproject> projects;

    public List<Teleproject> getTeleprojects() {
        return projects;
    }
}
