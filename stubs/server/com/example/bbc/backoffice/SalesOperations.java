package com.example.bbc.backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.example.bbc.backoffice.Data.array;
import static com.example.bbc.backoffice.Data.number;
import static com.example.bbc.backoffice.Data.round;
import static com.example.bbc.backoffice.Data.is;
import static com.example.bbc.backoffice.Data.text;

/**
 * The stand-in back office's operations for sales: payments, vouchers, transactions, invoices.
 * Tables (stubs/seed/sales.json): DiscountCauses, PaymentTypes, VoucherGenerators, Vouchers (VoucherInfo rows; their
 * generator by GeneratorId; Status 0 inactive, 2 active, 3 used), and the products, promotion and contacts the sales
 * tests sell and sell to. Counters per store and register: "Transaction/<store>/<register>",
 * "<progressiveType>/<store>/<register>", "Invoice<year>/<store>/<register>".
 * SaveTransaction (a PromoShoppingCart) writes the sale as rows shaped as ReceiptOperations reads them: Receipts
 * (Receipt without its joined Contacts2 and ReceiptPayments, plus ReceiptFiscalNumber, CreditNoteNumber and
 * AllowSendToHealthInsurance), Movements (Movement, one a cart row, WSStyleInfo = the row's barcode info; quantities
 * and values signed: a return is negative) and ReceiptPayments (ReceiptPayment); it redeems the vouchers paid with
 * and activates the credit-note vouchers it holds. (LoadReceipt, which the transaction status reads, is
 * ReceiptOperations'.) It refuses (no TransactionId) a cart without rows, one paid less
 * than its total, or paid with a voucher that is not active or holds less.
 * CreateInvoice keeps Invoices rows and the receipt's InvoiceNumber / InvoiceContactId.
 * DecodeBarcode and LoadBarcodeInfo (ProductOperations) are answered as there, with the product's fiscal expense
 * type, medical-device and lot flags added.
 */
class SalesOperations {

    private static final String ODD = "BAFHJNPRTVCESULDGIMOQKWZYX"; // fiscal code: values of odd positions for A..Z / 0..9
    private static final double CENT = 0.005;

    static void register(BackOfficeServer server) {
        Data data = server.data;

        server.on("LoadDiscountCauses", b -> {
            JsonObject country = Operations.store(data, b.get("storeId").getAsInt()).getAsJsonObject("Companies").getAsJsonObject("Countries");
            return array(data.rows("DiscountCauses", c -> c.get("IsEnabled").getAsBoolean()
                    && (!c.has("CountryId") || is(c, "CountryId", text(country, "CountryId")))));
        });
        server.on("ValidateFiscalCode", b -> new JsonPrimitive(isValidFiscalCode(text(b, "fiscalCode"))));
        server.on("LoadPaymentTypes", b -> {
            List<JsonObject> types = data.rows("PaymentTypes", t -> true);
            types.sort(Comparator.comparingInt(t -> t.get("PaymentIndex").getAsInt()));
            return array(types);
        });
        server.on("GetNextTransactionNumber", b -> {
            int number = data.next(counter("Transaction", b.get("storeId"), b.get("cashRegister")));
            JsonObject answer = new JsonObject();
            answer.addProperty("TransactionNumber", number);
            answer.addProperty("TransactionBarcode", transactionBarcode(b.get("storeId"), b.get("cashRegister"), number));
            return answer;
        });
        server.on("GetNextProgressive", b -> {
            if (text(b, "progressiveType") == null) throw new BackOfficeServer.Refused("No progressive type");
            return new JsonPrimitive(data.next(counter(text(b, "progressiveType"), b.get("storeId"), b.get("cashRegister"))));
        });
        server.on("SaveTransaction", b -> saveTransaction(data, b));

        // ---- vouchers
        server.on("CreateVoucher", b -> {
            JsonObject generator = data.first("VoucherGenerators", g -> is(g, "VoucherGeneratorCode", text(b, "VoucherGeneratorCode")));
            if (generator == null) return voucherResult("GENERATOR_NOT_FOUND", "No voucher generator " + text(b, "VoucherGeneratorCode"), null);
            double amount = b.has("Amount") ? b.get("Amount").getAsDouble() : 0;
            if (amount < generator.get("MinValue").getAsDouble() - CENT || amount > generator.get("MaxValue").getAsDouble() + CENT)
                return voucherResult("AMOUNT_INV", "The amount is outside the limits of " + text(generator, "VoucherGeneratorName"), null);
            String code;
            do {
                code = String.format(Locale.ROOT, "S8V%07d", data.next("S8VoucherCode"));
            } while (voucher(data, code) != null);
            Date now = new Date();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.DAY_OF_YEAR, generator.get("ValidityDays").getAsInt());
            JsonObject voucher = new JsonObject();
            voucher.addProperty("VoucherCode", code);
            voucher.addProperty("SecurityCode", String.format(Locale.ROOT, "%04d", Math.abs(code.hashCode()) % 10000));
            voucher.addProperty("CreateTime", date(now));
            voucher.addProperty("ValidityStartDate", date(day(now)));
            voucher.addProperty("ValidityEndDate", date(day(end.getTime())));
            voucher.addProperty("InitialAmount", amount);
            voucher.addProperty("Amount", amount);
            voucher.addProperty("CurrencyId", text(Operations.store(data, b.get("StoreId").getAsInt()), "CurrencyId"));
            voucher.addProperty("Status", 0); // active once the transaction that holds it is saved
            voucher.add("GeneratorId", generator.get("VoucherGeneratorId"));
            voucher.addProperty("SalePaymentCategory", "CASH");
            voucher.add("StoreId", b.get("StoreId"));
            voucher.add("CashRegister", b.get("CashRegister"));
            data.table("Vouchers").add(voucher);
            return voucherResult("OK", null, voucherInfo(data, voucher));
        });
        server.on("ValidateVoucher", b -> {
            JsonObject voucher = voucher(data, text(b, "VoucherCode"));
            if (voucher == null) return voucherResult("NOT_FOUND", "Voucher " + text(b, "VoucherCode") + " not found", null);
            return voucherResult("OK", null, voucherInfo(data, voucher));
        });

        // ---- invoices
        server.on("CreateInvoice", b -> {
            JsonObject receipt = data.first("Receipts", r -> is(r, "ReceiptId", text(b, "ReceiptId")));
            if (receipt == null) throw new BackOfficeServer.Refused("Unknown receipt " + text(b, "ReceiptId"));
            JsonObject invoice = data.first("Invoices", i -> is(i, "ReceiptId", text(b, "ReceiptId")));
            if (invoice == null) {
                JsonObject contact = data.first("Contacts", c -> is(c, "ContactId", text(b, "ContactId")));
                if (contact == null) throw new BackOfficeServer.Refused("Unknown contact " + text(b, "ContactId"));
                Date now = new Date();
                String year = new SimpleDateFormat("yyyy").format(now);
                invoice = new JsonObject();
                invoice.addProperty("InvoiceNumber", String.format(Locale.ROOT, "%s/%05d", year,
                        data.next(counter("Invoice" + year, b.get("StoreId"), b.get("CashRegister")))));
                invoice.addProperty("InvoiceDate", date(now));
                invoice.add("ReceiptId", receipt.get("ReceiptId"));
                invoice.add("ContactId", contact.get("ContactId"));
                invoice.add("StoreId", b.get("StoreId"));
                invoice.add("CashRegister", b.get("CashRegister"));
                data.table("Invoices").add(invoice);
                receipt.add("InvoiceNumber", invoice.get("InvoiceNumber"));
                receipt.add("InvoiceContactId", contact.get("ContactId"));
            }
            JsonObject answer = new JsonObject();
            answer.add("InvoiceNumber", invoice.get("InvoiceNumber"));
            answer.add("InvoiceDate", invoice.get("InvoiceDate"));
            return answer;
        });
    }

    // ---- the sale

    private static JsonObject saveTransaction(Data data, JsonObject cart) throws BackOfficeServer.Refused {
        JsonArray items = cart.has("Items") ? cart.getAsJsonArray("Items") : new JsonArray();
        if (items.size() == 0) return transactionRefused("The transaction has no rows");
        int sign = cart.has("TransactionSign") ? cart.get("TransactionSign").getAsInt() : 1;
        double total = 0, discount = 0;
        for (JsonElement e : items) {
            total += number(e.getAsJsonObject(), "NetRowValueVatIncluded");
            discount += number(e.getAsJsonObject(), "RowDiscountValue");
        }
        total = Math.abs(round(total));
        JsonArray payments = cart.has("Payments") ? cart.getAsJsonArray("Payments") : new JsonArray();
        double paid = -number(cart, "RestValue");
        for (JsonElement e : payments) {
            JsonObject payment = e.getAsJsonObject();
            paid += number(payment, "Amount");
            String code = text(payment, "VoucherCode");
            if (code != null && sign > 0) {
                JsonObject voucher = voucher(data, code);
                if (voucher == null || voucherStatus(voucher) != 2)
                    return transactionRefused("Voucher " + code + " cannot be used");
                if (number(payment, "Amount") > number(voucher, "Amount") + CENT)
                    return transactionRefused("Voucher " + code + " holds less than " + number(payment, "Amount"));
            }
        }
        if (paid < total - CENT) return transactionRefused(String.format(Locale.ROOT, "Paid %.2f of %.2f", paid, total));

        Integer store = cart.get("StoreId").getAsInt();
        JsonElement register = cart.get("CashRegister");
        int number = cart.has("TransactionNumber") && cart.get("TransactionNumber").getAsInt() > 0
                ? cart.get("TransactionNumber").getAsInt() : data.next(counter("Transaction", cart.get("StoreId"), register));
        String receiptId = UUID.randomUUID().toString();
        Date now = new Date();

        JsonObject receipt = new JsonObject();
        receipt.addProperty("ReceiptId", receiptId);
        receipt.addProperty("ReceiptNumber", number);
        receipt.add("FiscalCode", cart.get("ClientFiscalCode"));
        receipt.add("FiscalPrinterSN", cart.get("FiscalPrinterSN"));
        receipt.add("ZReportNumber", cart.get("ZReportNumber"));
        receipt.add("ReceiptFiscalNumber", cart.get("ReceiptFiscalNumber"));
        receipt.add("CreditNoteNumber", cart.get("CreditNoteNumber"));
        receipt.add("AllowSendToHealthInsurance", cart.get("AllowSendToHealthInsurance"));
        receipt.add("CashRegister", register);
        receipt.addProperty("TransactionSign", sign);
        receipt.addProperty("Day", date(day(now)));
        receipt.addProperty("CreateTime", date(now));
        receipt.addProperty("TotalAmount", total);
        receipt.addProperty("DiscountValue", Math.abs(round(discount)));
        receipt.addProperty("ReceiptBarcode", transactionBarcode(cart.get("StoreId"), register, number));
        receipt.addProperty("receiptType", "");
        receipt.add("contactId", cart.get("ContactId"));
        receipt.addProperty("StoreId", store);
        receipt.addProperty("HasLotteryCode", cart.has("HasLotteryCode") && cart.get("HasLotteryCode").getAsBoolean());

        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            double quantity = number(item, "Quantity");
            double rowSign = Math.signum(quantity) < 0 ? -1 : 1;
            double net = Math.abs(number(item, "NetRowValueVatIncluded")) * rowSign;
            JsonObject style = data.first("Styles", s -> is(s, "StyleId", text(item, "StyleId")));
            JsonObject product = data.first("Products", p -> is(p, "ProductId", text(item, "ProductId")));
            JsonObject movement = new JsonObject();
            movement.addProperty("MovementId", UUID.randomUUID().toString());
            movement.addProperty("ReceiptId", receiptId);
            movement.add("ContactId", cart.get("ContactId"));
            movement.addProperty("StoreId", store);
            movement.addProperty("ProductFamilyId", product == null ? null : text(product, "ProductFamilyId"));
            movement.add("MovementNumber", item.get("RowNumber"));
            movement.addProperty("MovementTime", date(now));
            movement.add("GrossUnitValueVatIncluded", item.get("GrossUnitValueVatIncluded"));
            movement.addProperty("NetUnitValueVatIncluded", quantity == 0 ? 0 : round(net / quantity));
            movement.addProperty("NetRowValueVatIncluded", round(net));
            movement.addProperty("NetRowValueVatExcluded", round(net / (1 + number(item, "NewVatRate") / 100)));
            movement.addProperty("TotalDiscountValue", Math.abs(number(item, "RowDiscountValue")) * rowSign);
            movement.addProperty("Quantity", quantity);
            if (item.has("Lot") && item.get("Lot").isJsonObject()) {
                movement.add("SeasonId", item.getAsJsonObject("Lot").get("SeasonId"));
                movement.add("SeasonName", item.getAsJsonObject("Lot").get("SeasonName"));
            }
            movement.add("WSStyleInfo", style == null || product == null ? JsonNull.INSTANCE : ProductOperations.barcodeInfo(data, style));
            data.table("Movements").add(movement);
        }

        for (JsonElement e : payments) {
            JsonObject payment = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("ReceiptPaymentId", UUID.randomUUID().toString());
            row.addProperty("ReceiptId", receiptId);
            row.add("PosPaymentTypes", payment.get("PaymentType"));
            row.add("PosPaymentTypeId", payment.get("PaymentTypeId"));
            row.add("VoucherGeneratorId", payment.get("VoucherGeneratorId"));
            row.add("VoucherCode", payment.get("VoucherCode"));
            row.add("Amount", payment.get("Amount"));
            row.add("Ticket", payment.get("Ticket"));
            row.add("STAN", payment.get("STAN"));
            row.add("PAN", payment.get("PAN"));
            data.table("ReceiptPayments").add(row);

            JsonObject voucher = text(payment, "VoucherCode") == null ? null : voucher(data, text(payment, "VoucherCode"));
            if (voucher != null && sign > 0) { // paid with it: what is left stays on it
                double left = round(number(voucher, "Amount") - number(payment, "Amount"));
                voucher.addProperty("Amount", left);
                if (left < CENT) voucher.addProperty("Status", 3);
            } else if (voucher != null) { // the credit-note voucher of this refund
                voucher.addProperty("Status", 2);
                voucher.addProperty("ActivationTime", date(now));
                voucher.addProperty("ReceiptId", receiptId);
            }
        }
        data.table("Receipts").add(receipt);

        JsonObject answer = new JsonObject();
        answer.addProperty("TransactionNumber", number);
        answer.addProperty("TransactionId", receiptId);
        return answer;
    }

    private static JsonObject transactionRefused(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ResultMessage", message);
        return answer;
    }

    // ---- vouchers

    private static JsonObject voucher(Data data, String code) {
        return code == null ? null : data.first("Vouchers", v -> is(v, "VoucherCode", code));
    }

    /** The stored status, or 1 (validity not started) / 4 (expired) for an active voucher outside its dates. */
    private static int voucherStatus(JsonObject voucher) {
        int status = voucher.has("Status") ? voucher.get("Status").getAsInt() : 5;
        Date now = new Date();
        if (status == 2 && voucher.has("ValidityStartDate") && parse(text(voucher, "ValidityStartDate")).after(now)) return 1;
        if (status == 2 && voucher.has("ValidityEndDate") && parse(text(voucher, "ValidityEndDate")).before(day(now))) return 4;
        return status;
    }

    private static JsonObject voucherInfo(Data data, JsonObject voucher) {
        JsonObject info = voucher.deepCopy();
        info.remove("GeneratorId");
        info.remove("StoreId");
        info.remove("CashRegister");
        info.remove("ReceiptId");
        info.addProperty("Status", voucherStatus(voucher));
        info.add("Generator", data.first("VoucherGenerators", g -> is(g, "VoucherGeneratorId", text(voucher, "GeneratorId"))));
        return info;
    }

    private static JsonObject voucherResult(String code, String message, JsonObject voucherInfo) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ResultCode", code);
        answer.addProperty("ResultMessage", message);
        answer.add("VoucherInfo", voucherInfo);
        return answer;
    }

    // ---- fiscal codes: 16 characters, the last one the check character of the other 15

    static boolean isValidFiscalCode(String code) {
        if (code == null) return false;
        String upper = code.trim().toUpperCase(Locale.ROOT);
        if (!upper.matches("[A-Z]{6}\\d{2}[A-EHLMPRST]\\d{2}[A-Z]\\d{3}[A-Z]")) return false;
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            char c = upper.charAt(i);
            int index = Character.isDigit(c) ? c - '0' : c - 'A';
            sum += i % 2 == 0 ? ODD.charAt(index) - 'A' : index;
        }
        return upper.charAt(15) == 'A' + sum % 26;
    }

    // ---- helpers

    private static String counter(String name, JsonElement store, JsonElement register) {
        return name + "/" + store + "/" + register;
    }

    private static String transactionBarcode(JsonElement store, JsonElement register, int number) {
        return String.format(Locale.ROOT, "T%03d%03d%06d", store.getAsInt(), register.getAsInt(), number);
    }

    private static String date(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    private static Date parse(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    private static Date day(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }
}
