/*
 * Builds one shared Gson that turns objects into JSON and back, with its own rules for Date, UUID
 * and Bitmap values. The static parse writes any object as JSON. The instance parse binds a JSON
 * string, a JSON tree or an object Gson already built from JSON to a class. Each adapter is
 * wrapped with nullSafe, so a JSON null reads as null and a null value is written as JSON null
 * without reaching the adapter. Untyped numbers, such as the values in a map, become Long when
 * they are whole and Double otherwise.
 */
package com.example.bbc.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The app's one Gson, used for the back office (State) and for the local job files (Job).
 * Dates travel as local time "yyyy-MM-dd'T'HH:mm:ss" (read also with milliseconds, a zone suffix or as
 * "yyyy-MM-dd"), UUIDs as strings (an empty string reads as null), Bitmaps as base64 PNG.
 */
public class Parser<T> {

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * The Bitmap adapter is registered for the type hierarchy, so subclasses of Bitmap use it as
     * well. The Gson instance is built once and shared by every caller.
     */
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateAdapter().nullSafe())
            .registerTypeAdapter(UUID.class, new UUIDAdapter().nullSafe())
            .registerTypeHierarchyAdapter(Bitmap.class, new BitmapAdapter().nullSafe())
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    public static String parse(Object object) {
        return gson.toJson(object);
    }

    // json: a JSON string, a JsonElement or an object Gson made of JSON (e.g. a LinkedTreeMap)
    public T parse(Object json, Class<T> c) {
        if (json == null)
            return null;
        if (json instanceof String)
            return gson.fromJson((String) json, c);
        if (json instanceof JsonElement)
            return gson.fromJson((JsonElement) json, c);
        // Any other object, such as a LinkedTreeMap from an earlier untyped parse, is turned back
        // into a tree and bound again, so the Date, UUID and Bitmap adapters also apply to it.
        return gson.fromJson(gson.toJsonTree(json), c);
    }

    private static class DateAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // A new SimpleDateFormat is made on each call because it holds mutable state and can't
            // be shared between threads. The output has no zone and no milliseconds, so a write
            // and a read on the same device give back the time to the second.
            out.value(new SimpleDateFormat(DATE_FORMAT, Locale.US).format(value));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            // A numeric token is taken as milliseconds since the epoch.
            if (in.peek() == JsonToken.NUMBER)
                return new Date(in.nextLong());
            String text = in.nextString();
            if (text.isEmpty())
                return null;
            try {
                // A plain date has exactly 10 characters, so only a longer text uses the full
                // pattern. parse reads just what the pattern covers, so milliseconds or a zone
                // suffix after the seconds are left unread, and the time is taken as device-local
                // whatever the suffix says.
                return new SimpleDateFormat(text.length() > 10 ? DATE_FORMAT : "yyyy-MM-dd", Locale.US).parse(text);
            } catch (ParseException e) {
                // Wrapping the ParseException in an IOException lets it leave read, whose
                // signature only allows IOException.
                throw new IOException("Invalid date: " + text, e);
            }
        }
    }

    private static class UUIDAdapter extends TypeAdapter<UUID> {
        @Override
        public void write(JsonWriter out, UUID value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public UUID read(JsonReader in) throws IOException {
            String text = in.nextString();
            // A text that isn't a UUID makes UUID.fromString throw IllegalArgumentException, which
            // is not caught here.
            return text.isEmpty() ? null : UUID.fromString(text);
        }
    }

    private static class BitmapAdapter extends TypeAdapter<Bitmap> {
        @Override
        public void write(JsonWriter out, Bitmap value) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value is ignored. NO_WRAP keeps the base64 text on
            // one line inside the JSON string.
            value.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            out.value(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        }

        @Override
        public Bitmap read(JsonReader in) throws IOException {
            byte[] bytes = Base64.decode(in.nextString(), Base64.DEFAULT);
            // decodeByteArray returns null when the bytes are not an image it can decode, so a bad
            // value reads as a null Bitmap.
            return bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }
}
