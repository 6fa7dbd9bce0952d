/*
 * Gson TypeAdapters for fields that default reflection would not map to the server's JSON.
 * Timestamps are read from either a local date-time string or epoch milliseconds. A second
 * Timestamp form uses milliseconds only, Date uses a day-only string, and Device is handled as a
 * fixed-order object. Unparsable dates are logged and become null instead of failing the whole
 * parse.
 */
package it.cnr.iit.smartmobility.toolbox.network;

import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import it.cnr.iit.smartmobility.data.Device;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Adapters {

    /**
     * Holder for nested adapter classes; instances are never needed.
     */
    private Adapters() {
    }

    /**
     * Adapter used to convert to/form Datetime object in ISO 8601 and in EpochTime
     */
    public static class TimestampTypeAdapter extends TypeAdapter<Timestamp> {
        private static final String TAG = "TimestampTypeAdapter";
        /**
         * No zone or milliseconds in the pattern, so values are read and written in the device's
         * default time zone, and write drops the sub-second part.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        @Override
        public void write(JsonWriter jsonWriter, Timestamp timestamp) throws IOException {
            if (timestamp == null)
                jsonWriter.nullValue();
            else
                jsonWriter.value(dateFormat.format(new Date(timestamp.getTime())));
        }

        @Override
        public Timestamp read(JsonReader jsonReader) throws IOException {
            Timestamp tstamp = null;
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
            } else {
                String milis = jsonReader.nextString();
                // A string such as "1500" fails here because the pattern expects '-' after the
                // year digits, so it falls through to the millisecond branch and becomes
                // Timestamp(1500).
                try {    // if the string is a real Date
                    tstamp = new Timestamp(dateFormat.parse(milis).getTime());
                } catch (ParseException e) {
                    try {// the string is a Long
                        Long millis = Long.parseLong(milis);
                        tstamp = new Timestamp(millis);
                    } catch (NumberFormatException e1) {
                        // Logs both failures, the date parse and the Long parse, then returns null
                        // so the field stays unset.
                        Log.e(TAG, "Timestamp ain't even a Long: " + e1.getMessage());
                        Log.e(TAG, "Error parsing Timestamp " + milis + ": " + e.getMessage());
                    }
                }
            }
            return tstamp;
        }
    }

    /**
     * Writes epoch milliseconds as a JSON string.
     */
    public static class TimestampInMillsTypeAdapter extends TypeAdapter<Timestamp> {

        @Override
        public void write(JsonWriter jsonWriter, Timestamp value) throws IOException {
            if (value == null)
                jsonWriter.nullValue();
            else
                jsonWriter.value(String.valueOf(value.getTime()));
        }

        @Override
        public Timestamp read(JsonReader jsonReader) throws IOException {
            Timestamp tstamp = null;
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
            } else {
                // Gson's nextLong accepts a numeric string as well as a number, so this reads back
                // the quoted value that write emits.
                Long milis = jsonReader.nextLong();
                tstamp = new Timestamp(milis);
            }
            return tstamp;
        }
    }

    /**
     * Adapter used to convert to/from Date objects in the yyyy-MM-dd format
     */
    public static class DateTypeAdapter extends TypeAdapter<Date> {
        private static final String TAG = "DateTypeAdapter";
        /**
         * The format is kept per adapter instance; parse fails unless the text starts with a
         * year-month-day sequence.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        @Override
        public void write(JsonWriter jsonWriter, Date date) throws IOException {
            if (date == null)
                jsonWriter.nullValue();
            else
                jsonWriter.value(dateFormat.format(new Date(date.getTime())));
        }

        @Override
        public Date read(JsonReader jsonReader) throws IOException {
            Date date = null;
            if (jsonReader.peek() == JsonToken.NULL)
                jsonReader.nextNull();
            else {
                String textDate = jsonReader.nextString();
                try {    // if the string is a real Date
                    // On failure the error is logged and null is returned rather than thrown.
                    date = dateFormat.parse(textDate);
                } catch (ParseException e) {
                    Log.e(TAG, "Error parsing Date " + textDate + ": " + e.getMessage());
                }
            }
            return date;
        }
    }

    public static class DeviceTypeAdapter extends TypeAdapter<Device> {

        @Override
        public void write(JsonWriter jsonWriter, Device device) throws IOException {
            if (device == null)
                jsonWriter.nullValue();
            else {
                jsonWriter.beginObject();
                jsonWriter.name("deviceType").value(device.deviceType);
                jsonWriter.name("pushToken").value(device.pushToken);
                jsonWriter.name("accessToken").value(device.accessToken);
                jsonWriter.name("os").value(device.os);
                jsonWriter.name("userId").value(device.userId);
                // Written as epoch milliseconds, matching the nextLong in read.
                jsonWriter.name("lastLogin").value(device.lastLogin.getTime());
                jsonWriter.endObject();
            }

        }

        @Override
        public Device read(JsonReader jsonReader) throws IOException {
            Device device = null;
            if (jsonReader.peek() == JsonToken.NULL)
                jsonReader.nextNull();
            else {
                device = new Device();
                jsonReader.beginObject();
                // Reading is positional: each nextName discards the key, so the fields must come
                // in exactly this order, deviceType, pushToken, accessToken, os, userId,
                // lastLogin, with no extras.
                jsonReader.nextName();
                device.deviceType = jsonReader.nextInt();
                jsonReader.nextName();
                // pushToken is the only field here that accepts a JSON null; a null in any other
                // position makes the typed next call throw.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                    device.pushToken = null;
                } else
                    device.pushToken = jsonReader.nextString();
                jsonReader.nextName();
                device.accessToken = jsonReader.nextString();
                jsonReader.nextName();
                device.os = jsonReader.nextString();
                jsonReader.nextName();
                device.userId = jsonReader.nextInt();
                jsonReader.nextName();
                device.lastLogin = new Timestamp(jsonReader.nextLong());
                jsonReader.endObject();
            }
            return device;
        }
    }
}
