/*
 * Plain holder for three string fields of a notification payload: video, project and live.
 */
package ru.welsavia.channelone.api.model;

public class NotificationData {
    public String video;
    public String project;
    public String live;
}
