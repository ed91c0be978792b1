/*
 * Schedule entry model decoded by a custom Gson deserializer, which ApiHolder registers for
 * Telecast. The deserializer first lets Gson fill a subclass that also keeps the nested
 * telecast_object as raw JSON. It then copies the common fields into a fresh Telecast and decodes
 * the raw object into SimpleShow or TeleprojectEpisode according to telecast_type.
 */
package ru.welsavia.channelone.api.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class Telecast {
    public static final String TELECAST_TYPE_SIMPLE = "default";
    public static final String TELECAST_TYPE_MOVIE = "movie";
    public static final String TELECAST_TYPE_NEWS = "news";
    public static final String TELECAST_TYPE_TELEPROJECT = "teleproject";

    protected String telecast_type;
    protected String telecast_title;
    protected Date telecast_air_date;
    protected String telecast_preview_video;
    protected String telecast_preview_image;
    /**
     * Set only by the deserializer; it stays null for news and for any other type that has no
     * branch below.
     */
    protected BaseShow mTelecastShow;

    private Telecast() {
        //empty to prevent instantiation of this class
    }

    public String getTelecastTitle() {
        return telecast_title;
    }

    public Date getTelecastAirDate() {
        return telecast_air_date;
    }

    public String getTelecastPreviewVideoUrl() {
        return telecast_preview_video;
    }

    public String getTelecastPreviewImageUrl() {
        return telecast_preview_image;
    }

    public String getTelecastType() {
        return telecast_type;
    }

    public BaseShow getTelecastObject() {
        return mTelecastShow;
    }

    public static class TelecastDeserializer implements JsonDeserializer<Telecast> {
        @Override
        public Telecast deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Deserializing as the nested subclass rather than Telecast avoids recursing into this
            // adapter, which is registered for the exact Telecast type only. The subclass inherits
            // the protected fields, so Gson fills them alongside telecast_object.
            Telecast.TelecastDeserializer.BaseTelecastModel telecastModel
                    = context.deserialize(json, Telecast.TelecastDeserializer.BaseTelecastModel.class);

            Telecast telecast = new Telecast();
            telecast.telecast_title = telecastModel.telecast_title;
            telecast.telecast_air_date = telecastModel.telecast_air_date;
            telecast.telecast_preview_video = telecastModel.telecast_preview_video;
            telecast.telecast_preview_image = telecastModel.telecast_preview_image;
            telecast.telecast_type = telecastModel.telecast_type;

            // The types "default" and "movie" both map to SimpleShow, and "teleproject" maps to
            // TeleprojectEpisode; "news" has no branch, so getTelecastObject returns null for it.
            if (telecast.telecast_type.equals(Telecast.TELECAST_TYPE_SIMPLE)
                    || telecast.telecast_type.equals(Telecast.TELECAST_TYPE_MOVIE)) {
                telecast.mTelecastShow = context.deserialize(telecastModel.telecast_object, SimpleShow.class);
            } else if (telecast.telecast_type.equals(Telecast.TELECAST_TYPE_TELEPROJECT)) {
                telecast.mTelecastShow = context.deserialize(telecastModel.telecast_object, TeleprojectEpisode.class);
            }
            return telecast;
        }

        /**
         * Being nested, this class can call Telecast's private constructor; telecast_object holds
         * the payload raw until its type is known.
         */
        public static class BaseTelecastModel extends Telecast {
            private JsonObject telecast_object;
        }
    }
}
