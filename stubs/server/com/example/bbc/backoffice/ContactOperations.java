/*
 * Registers the contact operations on the server by name; each reads the request's JSON body and
 * answers from the live rows of Data, matched through Data.is, which compares text
 * case-insensitively. LoadContacts keeps the rows whose name, codes, city, e-mail or phone contain
 * the trimmed, lower-cased filter. It sorts them by lower-cased "last first" name and cuts out
 * skip/top, so skip 10 with top 5 over 12 rows gives rows 10 and 11. SaveContact replaces a row
 * with the same ContactId by the request body, keeping the old NumericId and CreateTime, or gives
 * a new row the next ContactNumericId counter value. LoadContactBestsellers sums each
 * ProductFamilyId's Quantity and NetRowValueVatIncluded over the contact's movements, largest sum
 * first.
 */
package com.example.bbc.backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.example.bbc.backoffice.Data.array;
import static com.example.bbc.backoffice.Data.number;
import static com.example.bbc.backoffice.Data.is;
import static com.example.bbc.backoffice.Data.text;

/**
 * The stand-in back office's operations for contacts and a contact's card: the contact list (sorted by last name,
 * then first name; a filter matches names, codes, city, e-mail and phone), save and delete (refused while the
 * contact has receipts or work orders), and the card's counts, receipts, work orders, last prescription and
 * best-selling product families (the contact's movements summed by family, largest first).
 */
class ContactOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;

        server.on("LoadContacts", b -> {
            String filter = text(b, "filter");
            List<JsonObject> rows = data.rows("Contacts", c -> filter == null || matches(c, filter,
                    "FirstName", "LastName", "FiscalCode", "VatCode", "City", "Email", "Mobile", "Tel"));
            rows.sort(Comparator.comparing(ContactOperations::sortName));
            return page(rows, b);
        });
        server.on("LoadContact", b -> contact(data, text(b, "contactId")));
        server.on("SaveContact", b -> {
            JsonObject saved = contact(data, text(b, "ContactId"));
            if (saved != null) {
                data.table("Contacts").remove(saved);
                b.add("NumericId", saved.get("NumericId"));
                b.add("CreateTime", saved.get("CreateTime"));
            } else {
                b.addProperty("NumericId", data.next("ContactNumericId"));
            }
            data.table("Contacts").add(b);
            return b;
        });
        server.on("DeleteContact", b -> {
            String contactId = text(b, "ContactId");
            JsonObject contact = contact(data, contactId);
            if (contact == null) return Operations.result(1, "Unknown contact " + contactId);
            if (!receipts(data, contactId).isEmpty() || !workOrders(data, contactId).isEmpty())
                return Operations.result(2, "The contact has sales or work orders and cannot be deleted");
            data.table("Contacts").remove(contact);
            return Operations.result(0, null);
        });
        server.on("CountDocuments", b -> new JsonPrimitive(data.rows("Documents", d -> is(d, "ContactId", text(b, "contactId"))).size()));
        server.on("CountAppointments", b -> new JsonPrimitive(data.rows("Appointments", a -> is(a, "ContactId", text(b, "contactId"))).size()));
        server.on("LoadReceiptsByContact", b -> {
            List<JsonObject> rows = receipts(data, text(b, "contactId"));
            rows.sort(Comparator.comparing((JsonObject r) -> String.valueOf(text(r, "CreateTime"))).reversed());
            return array(rows);
        });
        server.on("LoadLastClinicalStatus", b -> {
            JsonObject last = null;
            for (JsonObject c : data.rows("ClinicalStatuses", c -> is(c, "ContactId", text(b, "contactId")) && text(c, "DisableTime") == null)) {
                if (last == null || String.valueOf(text(c, "CreateTime")).compareTo(String.valueOf(text(last, "CreateTime"))) > 0) last = c;
            }
            return last == null ? JsonNull.INSTANCE : last;
        });
        server.on("LoadContactBestsellers", b -> {
            String contactId = text(b, "contactId");
            Map<Integer, JsonObject> families = new LinkedHashMap<>();
            for (JsonObject m : data.rows("Movements", m -> is(m, "ContactId", contactId) && text(m, "ProductFamilyId") != null)) {
                int familyId = m.get("ProductFamilyId").getAsInt();
                JsonObject bestseller = families.computeIfAbsent(familyId, id -> {
                    JsonObject row = new JsonObject();
                    row.addProperty("ContactId", contactId);
                    row.addProperty("ProductFamilyId", id);
                    row.addProperty("ProductFamilyName", familyName(data, id, m));
                    row.addProperty("Quantity", 0.0);
                    row.addProperty("SalesNetValue", 0.0);
                    return row;
                });
                bestseller.addProperty("Quantity", bestseller.get("Quantity").getAsDouble() + number(m, "Quantity"));
                bestseller.addProperty("SalesNetValue", bestseller.get("SalesNetValue").getAsDouble() + number(m, "NetRowValueVatIncluded"));
            }
            List<JsonObject> rows = new ArrayList<>(families.values());
            rows.sort(Comparator.comparing((JsonObject r) -> r.get("SalesNetValue").getAsDouble()).reversed());
            return array(rows);
        });
        server.on("LoadCities", b -> {
            List<JsonObject> rows = data.rows("Cities", c -> true);
            rows.sort(Comparator.comparing((JsonObject c) -> String.valueOf(text(c, "Name"))));
            return array(rows);
        });
    }

    static JsonObject contact(Data data, String contactId) {
        return data.first("Contacts", c -> is(c, "ContactId", contactId));
    }

    static List<JsonObject> receipts(Data data, String contactId) {
        return data.rows("Receipts", r -> is(r, "contactId", contactId));
    }

    // a work order's contact: CreateContactId, or the contact it carries
    static List<JsonObject> workOrders(Data data, String contactId) {
        return data.rows("WorkOrders", w -> is(w, "CreateContactId", contactId)
                || (w.get("Contacts") instanceof JsonObject && is(w.getAsJsonObject("Contacts"), "ContactId", contactId)));
    }

    private static String sortName(JsonObject contact) {
        String last = text(contact, "LastName"), first = text(contact, "FirstName");
        return ((last != null && !last.isEmpty() ? last + " " : "") + (first != null ? first : "")).toLowerCase(Locale.ROOT);
    }

    private static boolean matches(JsonObject row, String filter, String... fields) {
        String wanted = filter.trim().toLowerCase(Locale.ROOT);
        String full = (String.valueOf(text(row, fields[0])) + " " + String.valueOf(text(row, fields[1]))).toLowerCase(Locale.ROOT);
        if (full.contains(wanted)) return true;
        for (String field : fields) {
            String value = text(row, field);
            if (value != null && value.toLowerCase(Locale.ROOT).contains(wanted)) return true;
        }
        return false;
    }

    // {top, skip} of the request; no top = all
    private static JsonArray page(List<JsonObject> rows, JsonObject request) {
        int skip = request.has("skip") ? request.get("skip").getAsInt() : 0;
        int top = request.has("top") ? request.get("top").getAsInt() : rows.size();
        return array(rows.subList(Math.min(skip, rows.size()), Math.min(skip + top, rows.size())));
    }

    // the family's name in the catalogue, else the one the movement's product carries
    private static String familyName(Data data, int familyId, JsonObject movement) {
        JsonObject family = data.first("ProductFamilies", f -> is(f, "ProductFamilyId", familyId));
        if (family != null) return text(family, "Name");
        JsonElement product = movement.get("WSStyleInfo");
        return product instanceof JsonObject ? text(product.getAsJsonObject(), "ProductFamilyName") : null;
    }
}
