/*
 * Rubric of a project, filled by Gson from rub_id and rub_name or built directly through the
 * public constructor.
 */
package ru.welsavia.channelone.api.model;

public class TeleprojectRubric {
    private int rub_id;
    private String rub_name;

    public TeleprojectRubric(int id, String name) {
        rub_id = id;
        rub_name = name;
    }

    public int getId() {
        return rub_id;
    }

    public String getName() {
        return rub_name;
    }
}
