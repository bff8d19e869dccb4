package com.example.bbc.backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import static com.example.bbc.backoffice.Data.array;
import static com.example.bbc.backoffice.Data.number;
import static com.example.bbc.backoffice.Data.round;
import static com.example.bbc.backoffice.Data.is;
import static com.example.bbc.backoffice.Data.text;

/**
 * The stand-in back office's operations for the products catalogue, barcodes and the promo engine.
 * Tables (stubs/seed/products.json): ProductFamilies, ProductSubfamilies, Producers, Products (one row a product: price,
 * VAT, family, producer, sold quantity, creation time, default barcode), Styles (colour/size variants with their EAN-13
 * barcode and stock), ProductImages (base64 PNG image and icon), Promotions (a percentage off a product),
 * FiscalCodePlaces (the place codes inside Italian fiscal codes); DecodeBarcode also reads Contacts, Receipts,
 * Vouchers and WorkOrders.
 */
class ProductOperations {

    private static final String MONTHS = "ABCDEHLMPRST";

    static void register(BackOfficeServer server) {
        Data data = server.data;

        server.on("LoadProductFamilies", b -> array(data.rows("ProductFamilies", f -> contains(f, "Name", text(b, "filter")))));
        server.on("LoadProductSubfamilies", b -> array(data.rows("ProductSubfamilies",
                s -> is(s, "ProductFamilyId", text(b, "productFamilyId")) && contains(s, "Name", text(b, "filter")))));
        server.on("LoadProductsView", b -> {
            List<JsonObject> products = products(data, b, text(b, "field"));
            String[] orderBy = text(b, "orderBy") == null ? new String[0] : text(b, "orderBy").split(" ");
            if (orderBy.length > 0) {
                Comparator<JsonObject> order = Comparator.comparing(p -> sortKey(p, orderBy[0]));
                products.sort(orderBy.length > 1 && orderBy[1].equalsIgnoreCase("desc") ? order.reversed() : order);
            }
            int skip = b.has("skip") ? b.get("skip").getAsInt() : 0;
            int top = b.has("top") ? b.get("top").getAsInt() : products.size();
            JsonArray answer = new JsonArray();
            for (int i = skip; i < Math.min(products.size(), skip + top); i++) answer.add(productView(data, products.get(i)));
            return answer;
        });
        server.on("LoadProducersView", b -> {
            TreeMap<String, JsonObject> producers = new TreeMap<>();
            for (JsonObject product : products(data, b, null)) {
                JsonObject producer = data.first("Producers", p -> is(p, "ProducerId", text(product, "ProducerId")));
                JsonObject view = producers.computeIfAbsent(text(producer, "ProducerName"), name -> producer.deepCopy());
                view.addProperty("CountProducts", view.has("CountProducts") ? view.get("CountProducts").getAsInt() + 1 : 1);
            }
            return array(new ArrayList<>(producers.values()));
        });
        server.on("LoadBarcodeInfo", b -> {
            JsonObject product = product(data, text(b, "productId"));
            if (product == null) throw new BackOfficeServer.Refused("Unknown product " + text(b, "productId"));
            JsonObject style = data.first("Styles", s -> is(s, "Barcode", text(product, "DefaultBarcode")));
            return barcodeInfo(data, style != null ? style : data.first("Styles", s -> is(s, "ProductId", text(product, "ProductId"))));
        });
        server.on("LoadStylesView", b -> {
            JsonObject product = product(data, text(b, "productId"));
            JsonArray answer = new JsonArray();
            for (JsonObject style : data.rows("Styles", s -> is(s, "ProductId", text(b, "productId")))) {
                JsonObject view = style.deepCopy();
                view.add("SalePrice", product.get("SalePrice"));
                view.add("ProductName", product.get("Name"));
                view.add("ProducerId", product.get("ProducerId"));
                view.add("ProducerName", producer(data, product).get("ProducerName"));
                JsonObject barcode = new JsonObject();
                barcode.addProperty("BarcodeTypeId", 1);
                barcode.addProperty("BarcodeTypeName", "EAN13");
                barcode.add("Barcode", style.get("Barcode"));
                barcode.addProperty("IsDefault", true);
                barcode.addProperty("StyleId", text(style, "StyleId"));
                JsonArray barcodes = new JsonArray();
                barcodes.add(barcode);
                view.add("StyleBarcodes", barcodes);
                answer.add(view);
            }
            return answer;
        });
        server.on("LoadProductImages", b -> array(data.rows("ProductImages", i -> is(i, "ProductId", text(b, "productId")))));
        server.on("DecodeBarcode", b -> decode(data, text(b, "Barcode"), b.getAsJsonObject("Filter")));
        server.on("ApplyPromoEngine", b -> {
            for (JsonElement e : b.getAsJsonArray("Items")) {
                JsonObject item = e.getAsJsonObject();
                double quantity = number(item, "Quantity");
                double gross = number(item, "GrossUnitValueVatIncluded");
                double discount = number(item, "RowDiscountValue");
                JsonArray effects = new JsonArray();
                if (!item.has("CanApplyPromotions") || item.get("CanApplyPromotions").getAsBoolean()) {
                    // priced from the product; the promotion of the product, if any, is the row's discount
                    JsonObject style = data.first("Styles", s -> is(s, "StyleId", text(item, "StyleId")));
                    JsonObject product = style == null ? null : product(data, text(style, "ProductId"));
                    if (product != null) gross = number(product, "SalePrice");
                    JsonObject promotion = product == null ? null : data.first("Promotions", p -> is(p, "ProductId", text(product, "ProductId")));
                    double percent = promotion == null ? 0 : number(promotion, "DiscountPercent");
                    discount = round(gross * quantity * percent / 100);
                    item.addProperty("DiscountPercentage", percent);
                    if (promotion != null) {
                        JsonObject effect = new JsonObject();
                        for (String field : new String[]{"PromotionId", "PromotionCode", "PromotionName"}) effect.add(field, promotion.get(field));
                        effect.addProperty("EffectCategory", "PD%");
                        effect.add("RowNumber", item.get("RowNumber"));
                        effect.addProperty("RowDiscountPercent", percent);
                        effect.addProperty("RowDiscountValue", discount);
                        effect.addProperty("IsRowDiscountEffect", true);
                        effect.addProperty("IsExclusivePromotion", false);
                        effect.addProperty("IsManualDiscount", false);
                        effects.add(effect);
                    }
                }
                // rows that can't take promotions keep their price and manual discount (the app keeps their manual
                // effects itself); a returned row keeps the value it was sold at
                item.addProperty("GrossUnitValueVatIncluded", gross);
                item.addProperty("RowDiscountValue", discount);
                if (!item.has("ReturnProductMovementId"))
                    item.addProperty("NetRowValueVatIncluded", round(gross * quantity - discount));
                item.add("Effects", effects);
            }
            return b;
        });
    }

    // ---- catalogue

    /** Products of the body's family, subfamily and producers whose field (any of Name, Code, DefaultBarcode when null) holds the filter. */
    private static List<JsonObject> products(Data data, JsonObject b, String field) {
        List<Integer> producers = new ArrayList<>();
        if (b.has("producerIds")) b.getAsJsonArray("producerIds").forEach(id -> producers.add(id.getAsInt()));
        String filter = text(b, "filter");
        return data.rows("Products", p -> (!b.has("productFamilyId") || is(p, "ProductFamilyId", text(b, "productFamilyId")))
                && (!b.has("productSubfamilyId") || is(p, "ProductSubfamilyId", text(b, "productSubfamilyId")))
                && (producers.isEmpty() || producers.contains(p.get("ProducerId").getAsInt()))
                && (field != null ? contains(p, field, filter)
                : contains(p, "Name", filter) || contains(p, "Code", filter) || contains(p, "DefaultBarcode", filter)));
    }

    // numbers zero-padded, so that all keys sort as text (dates are ISO text)
    private static String sortKey(JsonObject product, String field) {
        JsonElement value = product.get(field);
        if (value == null || value.isJsonNull()) return "";
        return value.getAsJsonPrimitive().isNumber() ? String.format(Locale.US, "%020.4f", value.getAsDouble()) : value.getAsString();
    }

    private static JsonObject product(Data data, String productId) {
        return data.first("Products", p -> is(p, "ProductId", productId));
    }

    private static JsonObject producer(Data data, JsonObject product) {
        return data.first("Producers", p -> is(p, "ProducerId", text(product, "ProducerId")));
    }

    private static JsonElement icon(Data data, JsonObject product) {
        JsonObject image = data.first("ProductImages", i -> is(i, "ProductId", text(product, "ProductId")) && i.get("IsDefault").getAsBoolean());
        return image == null ? null : image.get("ProductImageIcon");
    }

    private static JsonObject productView(Data data, JsonObject product) {
        JsonObject view = product.deepCopy();
        JsonObject family = data.first("ProductFamilies", f -> is(f, "ProductFamilyId", text(product, "ProductFamilyId")));
        JsonObject subfamily = data.first("ProductSubfamilies", s -> is(s, "ProductSubfamilyId", text(product, "ProductSubfamilyId")));
        view.add("ProductFamilyName", family.get("Name"));
        view.add("ProductSubfamilyName", subfamily.get("Name"));
        view.add("ProducerName", producer(data, product).get("ProducerName"));
        view.add("ImageIcon", icon(data, product));
        view.addProperty("StoreId", 1);
        view.addProperty("isPosSaleEnabled", true);
        view.addProperty("isDiscountEnabled", true);
        view.addProperty("isOutOfStockSaleEnabled", true);
        return view;
    }

    /** The WSBarcodeInfo of one style: its product, colour, size, barcode and stock. */
    static JsonObject barcodeInfo(Data data, JsonObject style) {
        JsonObject product = product(data, text(style, "ProductId"));
        JsonObject family = data.first("ProductFamilies", f -> is(f, "ProductFamilyId", text(product, "ProductFamilyId")));
        JsonObject info = new JsonObject();
        for (String field : new String[]{"ProductId", "Code", "Name", "Description", "SalePrice", "VatId", "VatRate", "DecimalPlaces", "UnitOfMeasure"})
            info.add(field, product.get(field));
        for (String field : new String[]{"StyleId", "Barcode", "ColorName", "SizeCode", "AvailableStockQuantity", "StoreId"})
            info.add(field, style.get(field));
        info.add("Product", product.get("Name"));
        info.add("ProductFamilyName", family.get("Name"));
        info.add("ImageIcon", icon(data, product));
        info.addProperty("IsDiscountEnabled", true);
        info.addProperty("IsOutOfStockSaleEnabled", true);
        info.addProperty("IsPosSaleEnabled", true);
        info.addProperty("IsPriceChangeRequired", false);
        info.addProperty("HasLotNumber", false);
        info.addProperty("FiscalPrinterDepartment", 1);
        for (String field : new String[]{"FiscalExpenseTypeId", "FiscalExpenseTypeCode", "MedicalDevice", "HasLotNumber"})
            if (product.has(field)) info.add(field, product.get(field));
        return info;
    }

    // ---- barcodes

    /**
     * What a scanned code is: a product's barcode, a contact's external, fidelity-card or fiscal code, a receipt,
     * voucher or work-order barcode; else an Italian fiscal code (decoded) or, for digits, an EAN of the wrong length
     * (BARCODE_LEN_INV) or with a wrong check digit (BARCODE_INV).
     */
    private static JsonObject decode(Data data, String code, JsonObject filter) throws BackOfficeServer.Refused {
        if (code == null || code.trim().isEmpty()) throw new BackOfficeServer.Refused("No barcode");
        JsonObject style = data.first("Styles", s -> is(s, "Barcode", code));
        if (style != null) return decoded("OK", 1, barcodeInfo(data, style));
        JsonObject contact = data.first("Contacts", c -> is(c, "ExternalCode", code) || is(c, "FiscalCode", code));
        if (contact != null) return decoded("OK", 3, contact);
        contact = data.first("Contacts", c -> c.has("FidelityCard") && is(c.getAsJsonObject("FidelityCard"), "FidelityCardCode", code));
        if (contact != null) {
            boolean asContact = filter == null || !filter.has("AllowDownloadContactOnProcessFidelity") || filter.get("AllowDownloadContactOnProcessFidelity").getAsBoolean();
            return asContact ? decoded("OK", 3, contact) : decoded("OK", 4, contact.get("FidelityCard"));
        }
        JsonObject receipt = data.first("Receipts", r -> is(r, "ReceiptBarcode", code));
        if (receipt != null) return decoded("OK", 5, receipt);
        JsonObject voucher = data.first("Vouchers", v -> is(v, "VoucherCode", code));
        if (voucher != null) return decoded("OK", 2, voucher);
        JsonObject workOrder = data.first("WorkOrders", w -> is(w, "Barcode", code));
        if (workOrder != null) return decoded("OK", 6, workOrder);
        String upper = code.trim().toUpperCase(Locale.ROOT);
        if (upper.matches("[A-Z]{6}\\d{2}[A-EHLMPRST]\\d{2}[A-Z]\\d{3}[A-Z]")) {
            if (!SalesOperations.isValidFiscalCode(upper)) return decoded("BARCODE_INV", 0, null);
            return decoded("OK", 7, decodeFiscalCode(data, upper));
        }
        if (code.matches("\\d+")) {
            if (code.length() != 8 && code.length() != 12 && code.length() != 13) return decoded("BARCODE_LEN_INV", 0, null);
            int sum = 0;
            for (int i = 0; i < code.length() - 1; i++)
                sum += (code.charAt(code.length() - 2 - i) - '0') * (i % 2 == 0 ? 3 : 1);
            if ((10 - sum % 10) % 10 != code.charAt(code.length() - 1) - '0') return decoded("BARCODE_INV", 0, null);
        }
        return decoded("OK", 0, null);
    }

    private static JsonObject decoded(String resultCode, int type, JsonElement object) {
        JsonObject result = new JsonObject();
        result.addProperty("ResultCode", resultCode);
        result.addProperty("ResultMessage", resultCode.equals("OK") ? null : resultCode.equals("BARCODE_LEN_INV")
                ? "The barcode has an invalid length" : "The barcode is not valid");
        result.addProperty("ResultType", type);
        result.add("ResultObject", object);
        return result;
    }

    private static JsonObject decodeFiscalCode(Data data, String code) {
        int day = Integer.parseInt(code.substring(9, 11));
        int year = Integer.parseInt(code.substring(6, 8));
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        year += year > thisYear % 100 ? 1900 : 2000;
        JsonObject decoded = new JsonObject();
        decoded.addProperty("Gender", day > 40 ? "F" : "M");
        decoded.addProperty("BirthDate", String.format(Locale.US, "%04d-%02d-%02dT00:00:00", year, MONTHS.indexOf(code.charAt(8)) + 1, day % 40));
        JsonObject place = data.first("FiscalCodePlaces", p -> is(p, "Code", code.substring(11, 15)));
        if (place != null) {
            decoded.add("BirthCity", place.get("City"));
            decoded.add("Region", place.get("Region"));
        }
        return decoded;
    }

    // ---- helpers

    private static boolean contains(JsonObject row, String field, String filter) {
        String value = text(row, field);
        return filter == null || value != null && value.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
    }

}
