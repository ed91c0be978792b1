/*
 * Checks that Telecast.TelecastDeserializer picks the body type from telecast_type, and that
 * ContentHelper turns the parsed telecast and its episode into database rows. A teleproject
 * telecast yields an episode whose project id, video URLs and flags reach the episode row, while a
 * news telecast drops its object. The Gson here parses the same date pattern as the JSON, so
 * offsets such as +0000 and +0300 become instants.
 */
package ru.welsavia.channelone.api.model;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.welsavia.channelone.storage.provider.ContentHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TelecastDeserializerTest {

    /**
     * The pattern must match the JSON strings below, with milliseconds and a numeric offset; the
     * deserializer is registered for Telecast only.
     */
    private final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .registerTypeAdapter(Telecast.class, new Telecast.TelecastDeserializer())
            .create();

    @Test
    public void teleprojectTelecastCarriesItsEpisodeIntoTheRows() {
        Telecast telecast = gson.fromJson("{\"telecast_type\":\"teleproject\",\"telecast_title\":\"Шоу\","
                + "\"telecast_air_date\":\"2026-12-15T20:00:00.000+0000\",\"telecast_object\":{"
                + "\"video_id\":7,\"video_name\":\"Выпуск\",\"teleproject_id\":5,"
                + "\"video_file\":\"http://h/7.mp4\",\"video_air_date\":\"2026-12-15T20:00:00.000+0000\","
                + "\"video_updated\":\"2026-12-15T21:00:00.000+0000\",\"source\":["
                + "{\"type\":\"video/mp4\",\"src\":\"http://h/7-file.mp4\"},"
                + "{\"type\":\"application/x-mpegURL\",\"src\":\"http://h/7.m3u8\"}]}}", Telecast.class);

        // For a teleproject telecast the object is deserialized as a TeleprojectEpisode.
        assertTrue(telecast.getTelecastObject() instanceof TeleprojectEpisode);
        ContentValues telecastRow = ContentHelper.createTelecastContentValues(telecast);
        // The air date is stored as milliseconds since the epoch; the given time at offset +0000
        // yields this value.
        assertEquals(1797364800000L, (long) telecastRow.getAsLong("telecast_air_date"));

        ContentValues episodeRow = ContentHelper.createTeleprojectEpisodeContentValues(
                (TeleprojectEpisode) telecast.getTelecastObject(), null, true, null, null, null);
        // teleproject_id of the object becomes the project column of the episode row.
        assertEquals(5, (int) episodeRow.getAsInteger("episode_teleproject_id"));
        // The stream is preferred to the file after "#"; the part before it is what gets downloaded.
        assertEquals("http://h/7.mp4#http://h/7.m3u8", episodeRow.getAsString("episode_video_url"));
        // The row is marked as coming from a telecast and is not a favourite.
        assertEquals(true, episodeRow.getAsBoolean("episode_flag_telecast"));
        assertEquals(false, episodeRow.getAsBoolean("episode_flag_favorite"));
    }

    @Test
    public void newsTelecastHasNoBody() {
        Telecast telecast = gson.fromJson("{\"telecast_type\":\"news\",\"telecast_title\":\"Новости\","
                + "\"telecast_air_date\":\"2026-12-15T18:00:00.000+0300\",\"telecast_object\":{\"video_id\":1}}",
                Telecast.class);

        assertEquals(Telecast.TELECAST_TYPE_NEWS, telecast.getTelecastType());
        // A news telecast keeps no object, even though the JSON carries one.
        assertNull(telecast.getTelecastObject());
    }
}
