/*
 * Registers the handlers of every operation group, then adds those for sign-in, registration,
 * store lookup and day openings. ValidateUser matches the Email and the plain Password. For a
 * disabled user it answers right after the disabled flag. It turns the country's two-letter code
 * into the three-letter one through Locale. RegisterUser copies store 1 and its company under new
 * ids and adds a disabled administrative user. An email that is already taken gets back just a
 * null UserId. Day openings are keyed by StoreId, CashRegister and a yyyyMMdd day.
 * CheckOpenDayClosure reports the Amount of that register's latest opening, or 0.0 when there is
 * none. store throws Refused for an unknown id.
 */
package com.example.bbc.backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import static com.example.bbc.backoffice.Data.is;
import static com.example.bbc.backoffice.Data.text;

/** The stand-in back office's operations, one handler each, named as State sends them. */
class Operations {

    static void register(BackOfficeServer server) {
        Data data = server.data;
        DeviceOperations.register(server);
        ContactOperations.register(server);
        ProductOperations.register(server);
        SalesOperations.register(server);
        ReceiptOperations.register(server);
        OpticsOperations.register(server);
        LabelOperations.register(server);
        LogisticOperations.register(server);

        // ---- sign in, register, start-up
        server.on("ValidateUser", b -> {
            JsonObject user = data.first("Users", u -> is(u, "Email", text(b, "username")));
            JsonObject answer = new JsonObject();
            if (user == null || !text(user, "Password").equals(text(b, "password"))) {
                answer.addProperty("IsUsernameOrPasswordInvalid", true);
                return answer;
            }
            answer.addProperty("IsUsernameOrPasswordInvalid", false);
            answer.addProperty("UserId", text(user, "UserId"));
            answer.addProperty("IsUsernameDisabled", user.get("IsDisabled").getAsBoolean());
            if (user.get("IsDisabled").getAsBoolean()) return answer;
            JsonObject store = store(data, user.get("StoreId").getAsInt());
            JsonObject company = store.getAsJsonObject("Companies");
            answer.add("StoreId", store.get("StoreId"));
            answer.add("StoreCode", store.get("Code"));
            answer.add("UserCode", user.get("UserCode"));
            answer.add("UserName", user.get("UserName"));
            answer.add("IsAdministrative", user.get("IsAdministrative"));
            answer.addProperty("IsFreeVersion", false);
            answer.add("CurrencyId", store.get("CurrencyId"));
            answer.add("CountryId", company.getAsJsonObject("Countries").get("CountryId"));
            // the three-letter ISO code (ITA), as the app compares it
            answer.addProperty("CountryCode", new Locale("", text(company.getAsJsonObject("Countries"), "CodeISO2")).getISO3Country());
            answer.add("CompanyId", company.get("CompanyId"));
            answer.add("CompanyCode", company.get("Code"));
            answer.add("CompanyName", company.get("Name"));
            answer.add("StoreSetup_Result", store.get("StoreSetup"));
            answer.add("AvailableModules", store.get("Modules"));
            return answer;
        });
        server.on("ResendValidationEmail", b -> {
            JsonObject user = data.first("Users", u -> is(u, "UserId", text(b, "userId")) && is(u, "Email", text(b, "email")));
            if (user == null) return result(1, "Unknown user");
            data.table("SentEmails").add(b);
            return result(0, null);
        });
        server.on("RegisterUser", b -> {
            JsonObject answer = new JsonObject();
            if (data.first("Users", u -> is(u, "Email", text(b, "email"))) != null) {
                answer.add("UserId", JsonNull.INSTANCE);
                return answer;
            }
            JsonObject template = store(data, 1); // a new account starts with the setup of the seed's first store
            JsonObject company = template.getAsJsonObject("Companies").deepCopy();
            company.addProperty("CompanyId", data.next("CompanyId"));
            company.addProperty("Name", text(b, "companyName"));
            company.addProperty("VatCode", text(b, "vatCode"));
            company.addProperty("City", text(b, "city"));
            company.addProperty("Tel", text(b, "phone"));
            company.addProperty("Email", text(b, "email"));
            JsonObject store = template.deepCopy();
            int storeId = data.next("StoreId");
            store.addProperty("StoreId", storeId);
            store.addProperty("Name", text(b, "companyName"));
            store.addProperty("City", text(b, "city"));
            store.add("Companies", company);
            data.table("Stores").add(store);
            JsonObject user = new JsonObject();
            String userId = UUID.randomUUID().toString();
            user.addProperty("UserId", userId);
            user.addProperty("Email", text(b, "email"));
            user.addProperty("Password", text(b, "password"));
            user.addProperty("UserName", text(b, "email"));
            user.addProperty("UserCode", data.next("UserCode"));
            user.addProperty("StoreId", storeId);
            user.addProperty("IsAdministrative", true);
            user.addProperty("IsDisabled", true); // until the e-mail is confirmed
            data.table("Users").add(user);
            data.table("SentEmails").add(b.get("email"));
            answer.addProperty("StoreId", storeId);
            answer.addProperty("UserId", userId);
            return answer;
        });
        server.on("GetAvailableModules", b -> store(data, b.get("storeId").getAsInt()).get("Modules"));
        server.on("LoadStore", b -> store(data, b.get("storeId").getAsInt()));
        server.on("LoadCountries", b -> data.table("Countries"));
        server.on("CheckOpenDayClosure", b -> {
            JsonObject opening = data.first("OpenDayClosures", o -> isTodaysOpening(o, b));
            JsonObject answer = result(0, null);
            answer.addProperty("IsOpenDayCreated", opening != null);
            JsonObject last = lastOpening(data, b);
            answer.add("Amount", last == null ? new JsonPrimitive(0.0) : last.get("Amount"));
            return answer;
        });
        server.on("CreateOpenDayClosure", b -> {
            if (data.first("OpenDayClosures", o -> isTodaysOpening(o, b)) != null)
                return result(1, "The day is already open for this register");
            b.addProperty("Day", today());
            data.table("OpenDayClosures").add(b);
            return result(0, null);
        });
        server.on("TestWSConnection", b -> {
            JsonElement storeId = b.get("storeId");
            if (storeId == null || storeId.isJsonNull() || data.first("Stores", s -> is(s, "StoreId", storeId.getAsString())) == null)
                throw new BackOfficeServer.Refused("Connected, but store " + storeId + " is unknown");
            return new JsonPrimitive("Connection established: store " + storeId.getAsString());
        });
    }

    static JsonObject store(Data data, int storeId) throws BackOfficeServer.Refused {
        JsonObject store = data.first("Stores", s -> s.get("StoreId").getAsInt() == storeId);
        if (store == null) throw new BackOfficeServer.Refused("Unknown store " + storeId);
        return store;
    }

    static JsonObject result(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("ResultCode", code);
        result.addProperty("ResultMessage", message);
        return result;
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    private static boolean isTodaysOpening(JsonObject opening, JsonObject request) {
        return sameRegister(opening, request) && is(opening, "Day", today());
    }

    private static boolean sameRegister(JsonObject opening, JsonObject request) {
        return is(opening, "StoreId", text(request, "StoreId")) && is(opening, "CashRegister", text(request, "CashRegister"));
    }

    private static JsonObject lastOpening(Data data, JsonObject request) {
        JsonArray all = data.table("OpenDayClosures");
        for (int i = all.size() - 1; i >= 0; i--) {
            if (sameRegister(all.get(i).getAsJsonObject(), request)) return all.get(i).getAsJsonObject();
        }
        return null;
    }
}
