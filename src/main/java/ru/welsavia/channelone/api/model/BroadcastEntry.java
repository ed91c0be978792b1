/*
 * One playback source from a source array: a MIME type matched against these constants, plus its
 * URL.
 */
package ru.welsavia.channelone.api.model;

public class BroadcastEntry {

    public static final String TYPE_FILE = "video/mp4";
    public static final String TYPE_STREAM = "application/x-mpegURL";

    public String type;
    public String src;

}
