/*
 * Answers label, label-type, barcode-check and container-export requests from the in-memory
 * tables. A barcode leads to a product through a matching style's ProductId, or else through a
 * product's DefaultBarcode. A label needs a promotion valid on the FilterDate day; among several,
 * the highest DiscountPercent wins, and the promo price is rounded to cents (price 20.00 at 15
 * percent gives round(20.00 × 85) = 1700, then 17.00). An export stores a copy of the request with
 * a new ExportId and the distinct unknown barcodes, and also returns those barcodes.
 */
package com.example.bbc.backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

import static com.example.bbc.backoffice.Data.is;
import static com.example.bbc.backoffice.Data.text;

/**
 * The stand-in back office's operations for labels and product containers. A product barcode is known when a style
 * (table Styles) or a product's DefaultBarcode (table Products) holds it. Labels are Zebra ZPL text built from the
 * product, its price and the promotion (table Promotions: ProductId, DiscountPercent, optional StartDate/EndDate)
 * valid on the asked day; exported containers are kept in the table ExportedProductContainers.
 */
class LabelOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;

        server.on("GetLabelForProduct", b -> {
            String barcode = text(b, "Barcode");
            JsonObject product = productOf(data, barcode);
            if (product == null) return labelResult(1, "Unknown barcode " + barcode, null);
            String day = day(text(b, "FilterDate"));
            JsonObject promotion = null;
            for (JsonObject p : data.rows("Promotions", p -> is(p, "ProductId", text(product, "ProductId")) && isValidOn(p, day))) {
                if (promotion == null || p.get("DiscountPercent").getAsDouble() > promotion.get("DiscountPercent").getAsDouble()) promotion = p;
            }
            if (promotion == null) return labelResult(1, "NO_PROMO_FOUND", null);
            JsonObject style = data.first("Styles", s -> is(s, "Barcode", barcode));
            String currency = b.has("StoreId") ? text(Operations.store(data, b.get("StoreId").getAsInt()), "CurrencyId") : "EUR";
            double price = product.get("SalePrice").getAsDouble();
            double promoPrice = Math.round(price * (100 - promotion.get("DiscountPercent").getAsDouble())) / 100.0;
            String label = "^XA^CI28\n"
                    + "^FO20,20^A0N,30,30^FD" + zpl(text(product, "Name")) + "^FS\n"
                    + "^FO20,60^A0N,22,22^FD" + zpl(text(product, "Code")) + (style == null ? "" : " " + zpl(text(style, "ColorName")) + " " + zpl(text(style, "SizeCode"))) + "^FS\n"
                    + "^FO20,95^A0N,26,26^FD" + zpl(text(promotion, "PromotionName")) + "^FS\n"
                    + String.format(Locale.ROOT, "^FO20,130^A0N,22,22^FDWas %.2f %s^FS\n", price, currency)
                    + String.format(Locale.ROOT, "^FO20,160^A0N,34,34^FDNow %.2f %s^FS\n", promoPrice, currency)
                    + "^FO20,205^BEN,50,Y,N^FD" + zpl(barcode) + "^FS\n"
                    + "^XZ\n";
            return labelResult(0, "OK", label);
        });
        server.on("LoadLabelTypes", b -> {
            String id = text(b, "labelTypeId");
            JsonArray answer = new JsonArray();
            data.rows("LabelTypes", t -> id == null || is(t, "IdLabelType", id)).forEach(answer::add);
            return answer;
        });
        server.on("ValidateBarcode", b -> new JsonPrimitive(productOf(data, text(b, "barcode")) != null));
        server.on("ExportProductContainer", b -> {
            JsonArray rejected = new JsonArray();
            JsonElement details = b.get("Details");
            if (details != null && details.isJsonArray()) {
                for (JsonElement e : details.getAsJsonArray()) {
                    JsonElement barcode = e.getAsJsonObject().get("Barcode");
                    if (productOf(data, text(e.getAsJsonObject(), "Barcode")) == null && !rejected.contains(barcode)) rejected.add(barcode);
                }
            }
            JsonObject container = b.deepCopy();
            container.addProperty("ExportId", data.next("ExportId"));
            container.add("RejectedBarcodes", rejected);
            data.table("ExportedProductContainers").add(container);
            return rejected;
        });
    }

    /** The product a style barcode or a product's default barcode belongs to; null when none. */
    static JsonObject productOf(Data data, String barcode) {
        if (barcode == null || barcode.isEmpty()) return null;
        JsonObject style = data.first("Styles", s -> is(s, "Barcode", barcode));
        String productId = style != null ? text(style, "ProductId") : null;
        return data.first("Products", p -> productId != null ? is(p, "ProductId", productId) : is(p, "DefaultBarcode", barcode));
    }

    // "yyyy-MM-dd..." -> "yyyy-MM-dd"; promotions hold from their StartDate's day to their EndDate's day (each optional)
    private static String day(String date) {
        return date == null || date.length() < 10 ? null : date.substring(0, 10);
    }

    private static boolean isValidOn(JsonObject promotion, String day) {
        String start = day(text(promotion, "StartDate"));
        String end = day(text(promotion, "EndDate"));
        return day == null || (start == null || start.compareTo(day) <= 0) && (end == null || end.compareTo(day) >= 0);
    }

    private static JsonObject labelResult(int code, String message, String label) {
        JsonObject result = Operations.result(code, message);
        result.addProperty("Label", label);
        return result;
    }

    // ZPL command characters out of the printed text
    private static String zpl(String text) {
        return text == null ? "" : text.replace('^', ' ').replace('~', ' ');
    }
}
