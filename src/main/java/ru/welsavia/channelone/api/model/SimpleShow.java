/*
 * BaseShow used for default and movie schedule entries; it adds an HTML string read from
 * additional_info.
 */
package ru.welsavia.channelone.api.model;

public class SimpleShow extends BaseShow {
    private String additional_info;

    public String getAdditionalInfoHtmlString() {
        return additional_info;
    }
}
