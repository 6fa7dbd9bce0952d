/*
 * Holds a chat message posted within a trip, with sender, text and send time.
 */
package it.cnr.iit.smartmobility.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.cnr.iit.smartmobility.toolbox.network.Adapters;

import java.sql.Timestamp;
import java.util.Date;

public class Message {
    public Integer messageId;
    public Integer tripId;
    public Timestamp messageTime;
    public User sender;
    public String text;

    /**
     * Each call builds a new Gson that parses Timestamp and Date fields through the app's own
     * adapters.
     */
    public static Gson getGson () {
        return new GsonBuilder()
                .registerTypeAdapter(Timestamp.class, new Adapters.TimestampInMillsTypeAdapter())
                .registerTypeAdapter(Date.class, new Adapters.DateTypeAdapter())
                .create();
    }
}
