/*
 * Loads every .json file of the seed folder, in sorted path order, into one object of tables. An
 * array joins onto an earlier array of the same name, an object's keys are merged in with later
 * files winning, and anything else replaces what was there. table creates a missing table empty,
 * and rows and first hand back the stored objects themselves, so changing them changes the data.
 */
package com.example.bbc.backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The stand-in back office's data: the tables (JSON arrays of the app's models) of the seed files in stubs/seed/
 * (each area has its own file; tables of the same name are joined), changed in memory.
 */
public class Data {
    private final JsonObject tables;

    private Data(JsonObject tables) {
        this.tables = tables;
    }

    static Data load(Path seedFolder) throws IOException {
        JsonObject tables = new JsonObject();
        List<Path> files;
        try (Stream<Path> list = Files.list(seedFolder)) {
            files = list.filter(f -> f.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
            for (String name : seed.keySet()) {
                JsonElement value = seed.get(name);
                if (value.isJsonArray() && tables.has(name)) tables.getAsJsonArray(name).addAll(value.getAsJsonArray());
                else if (value.isJsonObject() && tables.has(name)) value.getAsJsonObject().entrySet().forEach(e -> tables.getAsJsonObject(name).add(e.getKey(), e.getValue()));
                else tables.add(name, value);
            }
        }
        return new Data(tables);
    }

    public JsonArray table(String name) {
        if (!tables.has(name)) tables.add(name, new JsonArray());
        return tables.getAsJsonArray(name);
    }

    public List<JsonObject> rows(String table, Predicate<JsonObject> filter) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : table(table)) {
            if (filter.test(e.getAsJsonObject())) rows.add(e.getAsJsonObject());
        }
        return rows;
    }

    public JsonObject first(String table, Predicate<JsonObject> filter) {
        List<JsonObject> rows = rows(table, filter);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The next value of a named counter (kept in the "Counters" object of the seed). */
    int next(String counter) {
        if (!tables.has("Counters")) tables.add("Counters", new JsonObject());
        JsonObject counters = tables.getAsJsonObject("Counters");
        int value = counters.has(counter) ? counters.get(counter).getAsInt() + 1 : 1;
        counters.addProperty(counter, value);
        return value;
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }

    static double number(JsonObject row, String field) {
        JsonElement e = row.get(field);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static String text(JsonObject row, String field) {
        JsonElement e = row.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean is(JsonObject row, String field, Object value) {
        String text = text(row, field);
        return text != null && value != null && text.equalsIgnoreCase(String.valueOf(value));
    }
}
