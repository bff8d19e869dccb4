/*
 * Registers named operations on the server that read and change JSON tables held in server.data,
 * each handler taking the request body b. The list operations deep-copy each row, attach its
 * contact under "Contacts", and filter by the request's contactId. Prescriptions and work orders
 * are then sorted by CreateTime text, newest first, and sliced by skip and top. Appointments are
 * sorted by StartDate, oldest first, and are not paged. The add, modify and save operations drop
 * the body's "Contacts" and then store the body itself. They answer result(0, null), or result(1,
 * message) when the contact or id is unknown or, for a new prescription, already taken.
 */
package com.example.bbc.backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static com.example.bbc.backoffice.Data.is;
import static com.example.bbc.backoffice.Data.text;
import static com.example.bbc.backoffice.Operations.result;

/**
 * The stand-in back office's operations for optics: prescriptions (table ClinicalStatuses, the pick lists in
 * ClinicalParameters), work orders (WorkOrders, the contact in CreateContactId) and appointments (Appointments).
 * Lists are answered with each row's contact joined from Contacts as "Contacts", newest first (appointments by start).
 */
class OpticsOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;

        // ---- prescriptions
        server.on("LoadClinicalStatuses", b -> page(withContact(data, data.rows("ClinicalStatuses", c -> ofContact(c, "ContactId", b))), "CreateTime", b));
        server.on("LoadClinicalParameters", b -> data.table("ClinicalParameters"));
        server.on("GetLastClinicalStatusNumber", b -> {
            Integer last = null;
            for (JsonObject c : data.rows("ClinicalStatuses", c -> text(c, "ClinicalStatusNumber") != null)) {
                int number = c.get("ClinicalStatusNumber").getAsInt();
                if (last == null || number > last) last = number;
            }
            return last == null ? JsonNull.INSTANCE : new JsonPrimitive(last);
        });
        server.on("AddClinicalStatus", b -> {
            if (contact(data, text(b, "ContactId")) == null) return result(1, "Unknown contact " + text(b, "ContactId"));
            if (index(data.table("ClinicalStatuses"), "ClinicalStatusId", text(b, "ClinicalStatusId")) >= 0)
                return result(1, "Prescription " + text(b, "ClinicalStatusId") + " exists already");
            b.remove("Contacts");
            data.table("ClinicalStatuses").add(b);
            return result(0, null);
        });
        server.on("ModifyClinicalStatus", b -> {
            JsonArray all = data.table("ClinicalStatuses");
            int i = index(all, "ClinicalStatusId", text(b, "ClinicalStatusId"));
            if (i < 0) return result(1, "Unknown prescription " + text(b, "ClinicalStatusId"));
            b.remove("Contacts");
            all.set(i, b); // the app sends the whole prescription; fields it cleared are left out
            return result(0, null);
        });

        // ---- work orders: a contact's or all, the filter matching number, barcode or the contact's name
        server.on("LoadWorkOrders", b -> {
            List<JsonObject> orders = withContact(data, data.rows("WorkOrders", w -> ofContact(w, "CreateContactId", b)));
            String filter = text(b, "filter");
            if (filter != null) orders.removeIf(w -> !matches(w, filter.toLowerCase(Locale.ROOT)));
            return page(orders, "CreateTime", b);
        });

        // ---- appointments
        server.on("LoadAppointments", b -> {
            List<JsonObject> appointments = withContact(data, data.rows("Appointments", a -> ofContact(a, "ContactId", b)));
            appointments.sort(Comparator.comparing(a -> String.valueOf(text(a, "StartDate"))));
            JsonArray answer = new JsonArray();
            appointments.forEach(answer::add);
            return answer;
        });
        server.on("SaveAppointment", b -> {
            JsonArray all = data.table("Appointments");
            b.remove("Contacts");
            if (text(b, "UniqueID") == null) {
                b.addProperty("UniqueID", data.next("AppointmentId"));
                all.add(b);
                return result(0, null);
            }
            int i = index(all, "UniqueID", text(b, "UniqueID"));
            if (i < 0) return result(1, "Unknown appointment " + text(b, "UniqueID"));
            all.set(i, b);
            return result(0, null);
        });
        server.on("DeleteAppointment", b -> {
            JsonArray all = data.table("Appointments");
            int i = index(all, "UniqueID", text(b, "UniqueID"));
            if (i < 0) return result(1, "Unknown appointment " + text(b, "UniqueID"));
            all.remove(i);
            return result(0, null);
        });
    }

    // no contactId in the request: every row; a row may also hold its contact as "Contacts"
    private static boolean ofContact(JsonObject row, String contactField, JsonObject request) {
        String contactId = text(request, "contactId");
        JsonElement contact = row.get("Contacts");
        return contactId == null || is(row, contactField, contactId)
                || contact != null && contact.isJsonObject() && is(contact.getAsJsonObject(), "ContactId", contactId);
    }

    private static JsonObject contact(Data data, String contactId) {
        return contactId == null ? null : data.first("Contacts", c -> is(c, "ContactId", contactId));
    }

    // copies of the rows with their contact (ContactId or CreateContactId) as "Contacts"
    private static List<JsonObject> withContact(Data data, List<JsonObject> rows) {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject row : rows) {
            JsonObject copy = row.deepCopy();
            JsonObject contact = contact(data, text(row, row.has("ContactId") ? "ContactId" : "CreateContactId"));
            if (contact != null && !copy.has("Contacts")) copy.add("Contacts", contact);
            copies.add(copy);
        }
        return copies;
    }

    private static boolean matches(JsonObject order, String filter) {
        List<String> texts = new ArrayList<>();
        texts.add(text(order, "OrderNumber"));
        texts.add(text(order, "Barcode"));
        texts.add(text(order, "Name"));
        JsonElement contact = order.get("Contacts");
        if (contact != null && contact.isJsonObject()) {
            String first = text(contact.getAsJsonObject(), "FirstName"), last = text(contact.getAsJsonObject(), "LastName");
            texts.add(first);
            texts.add(last);
            texts.add(first + " " + last);
        }
        return texts.stream().anyMatch(t -> t != null && t.toLowerCase(Locale.ROOT).contains(filter));
    }

    // newest first, then {skip, top}
    private static JsonArray page(List<JsonObject> rows, String dateField, JsonObject request) {
        rows.sort(Comparator.comparing((JsonObject r) -> String.valueOf(text(r, dateField))).reversed());
        int skip = text(request, "skip") == null ? 0 : request.get("skip").getAsInt();
        int top = text(request, "top") == null ? rows.size() : request.get("top").getAsInt();
        JsonArray answer = new JsonArray();
        for (int i = skip; i < rows.size() && i < skip + top; i++) answer.add(rows.get(i));
        return answer;
    }

    private static int index(JsonArray rows, String field, String value) {
        for (int i = 0; i < rows.size(); i++) {
            if (value != null && is(rows.get(i).getAsJsonObject(), field, value)) return i;
        }
        return -1;
    }
}
