package com.example.bbc.backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static com.example.bbc.backoffice.Data.array;
import static com.example.bbc.backoffice.Data.is;
import static com.example.bbc.backoffice.Data.text;

/**
 * The stand-in back office's operations for receipts, reports, commissions and documents.
 *
 * The tables they read (rows in the app's model shapes, Gson format: dates "yyyy-MM-dd'T'HH:mm:ss", UUIDs as
 * strings); a saved sale (SaveTransaction) writes one Receipts row, its Movements rows and its ReceiptPayments rows:
 * - Receipts: a Receipt without its two joined fields: ReceiptId, ReceiptNumber, InvoiceNumber (null = none),
 *   FiscalCode, FiscalPrinterSN, ZReportNumber, CashRegister, TransactionSign (1 sale, -1 credit note), Day (the
 *   day, time 00:00:00), CreateTime, TotalAmount and DiscountValue (both positive; the sign is TransactionSign),
 *   ReceiptBarcode, contactId (lower-case c; null = no customer), receiptType, orderId (set when the receipt pays
 *   a work order: it counts as an order in the commissions), StoreId, HasLotteryCode, InvoiceContactId.
 *   Answered with "Contacts2" (the Contacts row of contactId) and "ReceiptPayments" (its rows below) joined.
 * - Movements: a Movement per row: MovementId, ReceiptId, MovementNumber (row number), MovementTime, StoreId,
 *   ContactId (the receipt's contact, upper-case C), ProductFamilyId (a String), SeasonId/SeasonName (lot),
 *   Quantity (negative on a credit note), GrossUnitValueVatIncluded (unit list price), NetUnitValueVatIncluded,
 *   NetRowValueVatIncluded (row value after discounts, signed like Quantity), NetRowValueVatExcluded,
 *   TotalDiscountValue, and "WSStyleInfo": the row's WSBarcodeInfo as the cart held it (Name, Code, StyleId,
 *   SalePrice, DecimalPlaces, HasLotNumber, FiscalExpenseTypeId ...).
 * - ReceiptPayments: a ReceiptPayment per payment: ReceiptPaymentId, ReceiptId, PosPaymentTypeId, Amount, ...
 * - ReturnProductReasons (ReturnProductReason), DocumentTypes (DocumentType), Documents (Document: DocumentId,
 *   ContactId, Name with the file's extension, DocumentTypeName, CreateTime, BinaryData base64), Contacts.
 */
class ReceiptOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;

        // the store's receipts of one day, in the order they were made
        server.on("LoadReceiptsByDay", b -> {
            List<JsonObject> rows = data.rows("Receipts", r -> is(r, "StoreId", text(b, "storeId")) && day(r).equals(text(b, "day")));
            rows.sort(Comparator.comparing((JsonObject r) -> String.valueOf(text(r, "CreateTime"))));
            JsonArray answer = new JsonArray();
            for (JsonObject receipt : rows) answer.add(receipt(data, receipt));
            return answer;
        });
        server.on("LoadReceipt", b -> {
            JsonObject receipt = data.first("Receipts", r -> is(r, "ReceiptId", text(b, "receiptId")));
            return receipt == null ? JsonNull.INSTANCE : receipt(data, receipt);
        });
        // a receipt's rows, or a contact's purchases of some product families
        server.on("LoadMovements", b -> {
            List<JsonObject> rows;
            if (text(b, "receiptId") != null) {
                rows = data.rows("Movements", m -> is(m, "ReceiptId", text(b, "receiptId")));
            } else {
                List<String> families = new ArrayList<>();
                if (b.get("families") instanceof JsonArray) b.getAsJsonArray("families").forEach(f -> families.add(f.getAsString()));
                rows = data.rows("Movements", m -> is(m, "ContactId", text(b, "contactId")) && families.contains(text(m, "ProductFamilyId")));
            }
            rows.sort(Comparator.comparing((JsonObject m) -> String.valueOf(text(m, "MovementTime")))
                    .thenComparing(m -> m.has("MovementNumber") ? m.get("MovementNumber").getAsInt() : 0));
            return array(rows);
        });
        server.on("GetReturnProductReasons", b -> array(data.rows("ReturnProductReasons", r -> is(r, "IsEnabled", true))));
        // per day of the range: the store's sales and its orders (receipts paying a work order), signed
        server.on("LoadCommissions", b -> {
            String from = text(b, "fromDay"), to = text(b, "toDay");
            Map<String, JsonObject> days = new TreeMap<>();
            for (JsonObject r : data.rows("Receipts", r -> is(r, "StoreId", text(b, "storeId")))) {
                String day = day(r);
                if (day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
                JsonObject commission = days.computeIfAbsent(day, d -> {
                    JsonObject row = new JsonObject();
                    row.add("StoreId", r.get("StoreId"));
                    row.addProperty("Day", text(r, "Day").substring(0, 10) + "T00:00:00");
                    row.addProperty("SalesAmount", 0.0);
                    row.addProperty("OrdersAmount", 0.0);
                    return row;
                });
                String field = text(r, "orderId") != null ? "OrdersAmount" : "SalesAmount";
                double sign = r.has("TransactionSign") && !r.get("TransactionSign").isJsonNull() ? r.get("TransactionSign").getAsDouble() : 1;
                commission.addProperty(field, commission.get(field).getAsDouble() + sign * r.get("TotalAmount").getAsDouble());
            }
            return array(new ArrayList<>(days.values()));
        });
        // a contact's documents without their content, or the one asked for with it
        server.on("LoadDocuments", b -> {
            String documentId = text(b, "documentId");
            List<JsonObject> rows = data.rows("Documents", d -> is(d, "ContactId", text(b, "contactId"))
                    && (documentId == null || is(d, "DocumentId", documentId)));
            rows.sort(Comparator.comparing((JsonObject d) -> String.valueOf(text(d, "CreateTime"))).reversed());
            JsonArray answer = new JsonArray();
            for (JsonObject document : rows) {
                JsonObject row = document.deepCopy();
                if (documentId == null) row.remove("BinaryData");
                answer.add(row);
            }
            return answer;
        });
        server.on("LoadDocumentTypes", b -> data.table("DocumentTypes"));
        // an Attachment of a contact becomes one of its documents
        server.on("AddDocument", b -> {
            if (!"Contacts".equals(text(b, "TableName")) || data.first("Contacts", c -> is(c, "ContactId", text(b, "TableKey"))) == null)
                return Operations.result(1, "Unknown contact " + text(b, "TableKey"));
            JsonObject type = data.first("DocumentTypes", t -> is(t, "AttachmentTypeId", text(b, "AttachmentTypeId")));
            JsonObject document = new JsonObject();
            document.addProperty("DocumentId", UUID.randomUUID().toString());
            document.addProperty("ContactId", text(b, "TableKey"));
            document.addProperty("Name", text(b, "Name"));
            document.addProperty("DocumentTypeName", type != null ? text(type, "Description") : "");
            document.addProperty("InvoiceNumber", "");
            document.addProperty("CreateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
            document.addProperty("BinaryData", text(b, "BinaryData"));
            data.table("Documents").add(document);
            return Operations.result(0, null);
        });
    }

    // "yyyyMMdd" of a receipt's Day
    private static String day(JsonObject receipt) {
        String day = text(receipt, "Day");
        return day == null ? "" : day.substring(0, 10).replace("-", "");
    }

    // the receipt with its contact and payments
    private static JsonObject receipt(Data data, JsonObject row) {
        JsonObject receipt = row.deepCopy();
        JsonObject contact = text(row, "contactId") == null ? null : data.first("Contacts", c -> is(c, "ContactId", text(row, "contactId")));
        if (contact != null) receipt.add("Contacts2", contact);
        receipt.add("ReceiptPayments", array(data.rows("ReceiptPayments", p -> is(p, "ReceiptId", text(row, "ReceiptId")))));
        return receipt;
    }
}
