/*
 * Builds XML command documents for a fiscal receipt printer, sends each one through
 * State.Instance.sendXmlToPrinter and reports the outcome to the caller's listener. Each public
 * print method creates a fresh EpsonPrinter builder for fiscal documents or an EpsonNonFiscal
 * builder for plain text documents. It appends elements in a fixed order (envelope opening, begin,
 * body lines, totals, end, envelope closing) and sends the finished string once. Fiscal sales and
 * refunds copy the receipt and Z report numbers from a successful response into State.Instance.
 * Status and serial number queries send a single command document and decode tags from the
 * response, chaining a second request when a reset or the RT type is needed.
 */
package com.example.bbc.printers;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.example.bbc.dataModels.Effect;
import com.example.bbc.dataModels.ElectronicPaymentResponse;
import com.example.bbc.dataModels.Movement;
import com.example.bbc.dataModels.Payment;
import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.dataModels.PrinterStatus;
import com.example.bbc.dataModels.Receipt;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.dataModels.VoucherInfo;
import com.example.bbc.interfaces.GetPrinterStatusListener;
import com.example.bbc.interfaces.OnPrintListener;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.Printer;
import com.example.bbc.interfaces.PrinterResponseListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.zebra.sdk.util.internal.StringUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EpsonFiscalPrinter implements Printer {

    /**
     * These are the messageType values written into printRecMessage elements.
     * ADDITIONAL_ROW_BEFORE_MF also makes printRecMessage and printRecFooter number the line from
     * footerLinesIndex instead of bodyLinesIndex.
     */
    public final static int ADDITIONAL_HEADER_BEFORE_BEGIN_FISCAL_RECEIPT = 1;
    public final static int ADDITIONAL_ROW_BEFORE_MF = 2;
    public final static int ADDITIONAL_PROMO_AFTER_MF = 3;
    public final static int ADDITIONAL_DESCRIPTION_IN_BODY = 4;

    /**
     * These are the expense type codes counted by calculateMedicalDeviceTotal. The match uses
     * equals, so it is case-sensitive.
     */
    private final String FISCALEXPENSETYPE_AD = "AD";
    private final String FISCALEXPENSETYPE_AA = "AA";

    /**
     * Written by calculateMedicalDeviceTotal and read by addMedicalDeviceTotalsMessagesToList.
     * Because it is a field, the calculation must run before the message call within one receipt.
     */
    private Double totalMedicalDevicesValue = 0.0;
    /**
     * These hold the next index for body-type and footer-type printRecMessage lines. Both start at
     * 1 and live on this outer object rather than on a builder. They are only ever incremented, so
     * numbering carries on across every receipt built through the same EpsonFiscalPrinter
     * instance.
     */
    int bodyLinesIndex = 1;
    int footerLinesIndex = 1;

    /**
     * Prints a sale as a fiscal receipt. Every outcome, including exceptions thrown while building
     * the XML, reaches onPrintListener through activity.runOnUiThread. A response counts as
     * success only if it contains response success="true".
     */
    @Override
    public void printShoppingCartReceipt(final Activity activity, ShoppingCart shoppingCart, final OnPrintListener onPrintListener) {
        // The builder's constructor has already opened the envelope, so beginReceipt must be the
        // next call.
        EpsonPrinter printer = new EpsonPrinter();

        try {

            printer.beginReceipt();

            for (ShoppingCartItem item : shoppingCart.cartItems) {

                StringBuilder result = new StringBuilder();

                // The "(DM) " prefix needs barcodeInfo.MedicalDevice to be true for an optical
                // client; a null flag adds nothing. This test is separate from the
                // fiscalExpenseTypeCode test used later for the deductible total.
                if (Settings.Instance.storeSetup.IsOpticalClient){
                    if (item.barcodeInfo.MedicalDevice != null && item.barcodeInfo.MedicalDevice) {
                        result.append("(DM) ");
                    }

                }

                result.append(item.barcodeInfo.Name);

                // Quantity and unit price are sent gross, and any discount follows as its own
                // adjustment element placed directly after the item it belongs to.
                printer.printRecItem(result.toString(), item.quantity, item.grossUnitValue, item.barcodeInfo.FiscalPrinterDepartment);

                // Only a positive discountValue prints; zero or negative values emit no adjustment
                // line.
                if (item.discountValue > 0) {
                    String discountDescription = getDiscountDescription(activity, item);
                    printer.printRecItemAdjustment(discountDescription, 0, item.discountValue);
                }

                // The product text becomes a body-type message and takes the next bodyLinesIndex
                // value. A null Product makes removeIllegalCharacters throw, and the catch below
                // then reports the error.
                printer.printRecMessage(item.barcodeInfo.Product, ADDITIONAL_DESCRIPTION_IN_BODY);
            }

            // An empty footer-type line separates the items from the barcode and totals. Like
            // every footer-type message, it consumes a footerLinesIndex value.
            printer.printRecMessage("", ADDITIONAL_ROW_BEFORE_MF);

            // The barcode and lottery code are emitted before printRecTotal, so they sit between
            // the item lines and the payment lines in the document.
            printer.printBarcode(State.Instance.transactionBarcode);

            if (State.Instance.isLotteryActive() && State.Instance.lotteryCode != null && !State.Instance.lotteryCode.isEmpty()) {
                printer.sendLotteryCode(State.Instance.lotteryCode);
            }

            // Payments are written with base index 0. See printRecTotal(List, int) for how cash is
            // moved last and how TICKET and EFT get index 1.
            printer.printRecTotal(shoppingCart.payments, 0);

            printer.printRecMessage("", ADDITIONAL_ROW_BEFORE_MF);

            printer.printRecMessage(
                    activity.getString(R.string.GeneralReceiptTrNumber,
                            State.Instance.newTransactionNumber,
                            Settings.Instance.cashRegister),
                    ADDITIONAL_ROW_BEFORE_MF
            );
            printer.printRecMessage("", ADDITIONAL_ROW_BEFORE_MF);

            // Without a lottery code, print the customer's fiscal code instead
            if ((!State.Instance.isLotteryActive() || (State.Instance.lotteryCode == null || State.Instance.lotteryCode.isEmpty())) &&
                    State.Instance.contactFiscalCodeForTransaction != null && !State.Instance.contactFiscalCodeForTransaction.isEmpty()) {

                printer.printRecMessage("************************************", ADDITIONAL_ROW_BEFORE_MF);
                printer.printRecMessage(activity.getString(R.string.GeneralPrintTicketFiscalCode), ADDITIONAL_ROW_BEFORE_MF);
                printer.printRecMessage("********* " + State.Instance.contactFiscalCodeForTransaction + " *********", ADDITIONAL_ROW_BEFORE_MF);
                printer.printRecMessage("", ADDITIONAL_ROW_BEFORE_MF);
            }

            // This block uses the same fiscal-code and lottery condition as the block above, so it
            // prints only on receipts that also carry the customer's fiscal code.
            if (Settings.Instance.storeSetup.IsOpticalClient) {
                if ((State.Instance.contactFiscalCodeForTransaction != null && !State.Instance.contactFiscalCodeForTransaction.isEmpty()) &&
                        (!State.Instance.isLotteryActive() || (State.Instance.lotteryCode == null || State.Instance.lotteryCode.isEmpty()))) {
                    // The opt-out notice prints only when allowSendToHealthInsurance is explicitly
                    // false and the user country code is exactly "ITA". A null flag skips it.
                    if (shoppingCart.allowSendToHealthInsurance != null && !shoppingCart.allowSendToHealthInsurance && Settings.Instance.userSettings.CountryCode.equals("ITA")) {
                        addTSTrailerMessage(printer);
                    }

                    // The total must be recomputed here because
                    // addMedicalDeviceTotalsMessagesToList reads the field this call sets.
                    calculateMedicalDeviceTotal(shoppingCart);
                    addMedicalDeviceTotalsMessagesToList(printer);
                }
            }

            // The footer lines continue the footer counter after the transaction number and fiscal
            // code lines written above.
            printer.printRecFooter(State.Instance.footerLines, ADDITIONAL_ROW_BEFORE_MF);
            printer.displayText(activity.getString(R.string.GeneralThankYou));
            // endReceipt also closes the SOAP envelope, so nothing may be appended to printer.xml
            // after this call.
            printer.endReceipt();

            State.Instance.sendXmlToPrinter(activity, printer.xml, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    String responseStr = (String) response;
                    // This is a plain substring test: any response text containing response
                    // success="true" is treated as printed.
                    if (responseStr != null && responseStr.contains("response success=\"true\"")) {


                        // A missing or unparsable fiscalReceiptNumber or zRepNumber tag leaves 0
                        // in State, the default passed to Util.tryParseInteger.
                        State.Instance.receiptFiscalNumber = Util.tryParseInteger(Util.getValueFromTag(responseStr, "fiscalReceiptNumber", null), 0);
                        State.Instance.zReportNumber = Util.tryParseInteger(Util.getValueFromTag(responseStr, "zRepNumber", null), 0);

                        activity.runOnUiThread(() -> onPrintListener.onSuccess());

                    } else {
                        activity.runOnUiThread(() -> onPrintListener.onError("Error printing"));
                    }
                }

                @Override
                public void onError(String errorText) {
                    activity.runOnUiThread(() -> onPrintListener.onError(errorText));
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "printElectronicPaymentReceipt: error printing", ex);
            ex.printStackTrace();
            // If the exception is thrown before sendXmlToPrinter is reached, nothing is sent and
            // only the exception message reaches the listener.
            activity.runOnUiThread(() -> onPrintListener.onError(ex.getMessage()));
        }
    }

    /**
     * Resetting to 0.0 first keeps a previous receipt's total from carrying over. Example: items
     * with codes AD (net 10.00), AA (net 5.50) and null (net 20.00) give 15.50.
     */
    private void calculateMedicalDeviceTotal(ShoppingCart shoppingCart) {
        totalMedicalDevicesValue = 0.0;
        for (ShoppingCartItem item : shoppingCart.cartItems) {
            if (item.fiscalExpenseTypeCode != null && (item.fiscalExpenseTypeCode.equals(FISCALEXPENSETYPE_AD) || item.fiscalExpenseTypeCode.equals(FISCALEXPENSETYPE_AA))) {
                totalMedicalDevicesValue += item.netRowValue;
            }
        }
    }

    /**
     * Nothing prints when the total is exactly 0, for example when no item has an AD or AA code.
     * Otherwise fixed Italian-language notice lines are written, followed by the formatted total
     * and State.Instance.defaultCurrencyCode.
     */
    private void addMedicalDeviceTotalsMessagesToList(EpsonPrinter printer) {
        if (totalMedicalDevicesValue != 0) {
            printer.printRecMessage("\n", ADDITIONAL_ROW_BEFORE_MF);
            printer.printRecMessage("------------------------------", ADDITIONAL_ROW_BEFORE_MF);
            printer.printRecMessage("(DM)=DISPOSITIVO MEDICO", ADDITIONAL_ROW_BEFORE_MF);
            printer.printRecMessage("Prod. con marcatura CE", ADDITIONAL_ROW_BEFORE_MF);
            printer.printRecMessage("dir. 93/42/CEE e ss.mm", ADDITIONAL_ROW_BEFORE_MF);
            printer.printRecMessage("------------------------------", ADDITIONAL_ROW_BEFORE_MF);
            printer.printRecMessage("Valore tot. detraibile nella", ADDITIONAL_ROW_BEFORE_MF);
            printer.printRecMessage(String.format("dich. dei redditi: %s %s", Util.doubleToStringWithTwoDecimalPlaces(totalMedicalDevicesValue), State.Instance.defaultCurrencyCode), ADDITIONAL_ROW_BEFORE_MF);
            printer.printRecMessage("------------------------------", ADDITIONAL_ROW_BEFORE_MF);
        }
    }

    /**
     * Appends fixed Italian-language notice lines as footer-type messages. The caller alone
     * decides when they are included.
     */
    private void addTSTrailerMessage(EpsonPrinter printer) {
        printer.printRecMessage("\n", ADDITIONAL_ROW_BEFORE_MF);
        printer.printRecMessage("Il paziente si oppone alla", ADDITIONAL_ROW_BEFORE_MF);
        printer.printRecMessage("trasmissione al Sistema TS ai sensi", ADDITIONAL_ROW_BEFORE_MF);
        printer.printRecMessage("dell'art.3 del DM 31-7-2015", ADDITIONAL_ROW_BEFORE_MF);
    }

    /**
     * Builds the label for an item discount line. When effects exist, only the first effect's
     * EffectCategory is checked. "PD%" gives RowDiscountPercent formatted by
     * Util.doubleToStringWithTwoDecimalPlaces plus "%", "PPC" gives the price-cut string, and
     * "PDV" or any other value gives the generic value string. Without effects, the discount label
     * is joined directly to item.discountPercentage with no separator, and the suffix is empty
     * when the percentage is null.
     */
    private String getDiscountDescription(Context context, ShoppingCartItem item) {
        String result;
        if (item.effects != null && item.effects.size() > 0) {
            Effect effect = item.effects.get(0);

            switch (effect.EffectCategory) {
                case "PDV":
                    result = context.getString(R.string.GeneralValue);
                    break;
                case "PD%":
                    result = Util.doubleToStringWithTwoDecimalPlaces(effect.RowDiscountPercent) + "%";
                    break;
                case "PPC":
                    result = context.getString(R.string.GeneralPriceCut);
                    break;
                default:
                    result = context.getString(R.string.GeneralValue);
                    break;
            }
        } else {
            String discountPercentage = "";
            if (item.discountPercentage != null) {
                discountPercentage = Util.doubleToStringWithTwoDecimalPlaces(item.discountPercentage);
            }
            result = context.getString(R.string.GeneralDiscount) + discountPercentage;
        }

        return result;
    }

    /**
     * Accumulates one XML document in xml. The constructor opens the SOAP envelope, and a begin
     * method opens the receipt. Each element method appends one line prefixed by NEWLINE.
     * endReceipt, createCommand or createCommandTag closes the envelope, after which the instance
     * is sent whole.
     */
    protected class EpsonPrinter implements Serializable {
        String xml;
        final static String NEWLINE = "\n";
        /**
         * This value is written into every element that carries a font attribute.
         */
        final static String font = "1";

        EpsonPrinter() {
            beginXml();
        }

        /**
         * beginReceipt writes this opening tag and beginFiscalReceipt in one call; this method and
         * beginSecondReceipt emit them separately.
         */
        void printerFiscalReceipt() {
            xml += "\n<printerFiscalReceipt>";
        }

        void beginSecondReceipt() {
            xml += "\n<beginFiscalReceipt/>";
        }

        void beginXml() {
            xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<s:Body>";
        }

        void endXml() {
            xml += "\n</s:Body>\n</s:Envelope>";
        }

        void beginReceipt() {
            xml += "\n<printerFiscalReceipt>\n<beginFiscalReceipt/>";
        }

        /**
         * bodyLinesIndex++ runs on every call, even when footerLinesIndex then replaces the index
         * for footer-type messages. Example: with both counters at 3, a footer-type call writes
         * index 3 and leaves both counters at 4. The text is escaped before it goes into the
         * message attribute.
         */
        void printRecMessage (String message, int messageType)
        {
            int index = bodyLinesIndex++;
            if (messageType == ADDITIONAL_ROW_BEFORE_MF) {
                index = footerLinesIndex++;
            }
            String msg = removeIllegalCharacters(message);

            xml += NEWLINE + String.format("<printRecMessage  operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"%s\" message=\"%s\" />",
                    messageType, index, font, msg);
        }

        /**
         * Writes each footer line as a printRecMessage of the given type, numbered from
         * footerLinesIndex. The elements are collected in a StringBuilder and appended once, and
         * an empty list appends nothing.
         */
        void printRecFooter(List<String> footerLines, int messageType) {
            StringBuilder stringBuilder = new StringBuilder();

            for (String footerItem : footerLines) {
                int index = footerLinesIndex++;

                String msg = removeIllegalCharacters(footerItem);

                stringBuilder.append(NEWLINE);
                stringBuilder.append(String.format("<printRecMessage  operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"%s\" message=\"%s\" />",
                        messageType, index, font, msg));
            }

            xml += stringBuilder.toString();
        }

        /**
         * The description is escaped, quantity and unitPrice go through
         * Util.doubleToStringWithTwoDecimalPlaces, and department is written as an integer.
         */
        void printRecItem (String description, Double quantity, Double unitPrice, int department)
        {
            String desc = removeIllegalCharacters(description);

            xml += NEWLINE + String.format("<printRecItem  operator=\"1\" font=\"%s\" description=\"%s\" quantity=\"%s\" unitPrice=\"%s\" department=\"%d\" justification=\"1\" />",
                    font, desc, Util.doubleToStringWithTwoDecimalPlaces(quantity), Util.doubleToStringWithTwoDecimalPlaces(unitPrice), department);
        }

        /**
         * Uses the same layout as printRecItem but emits printRecRefund with no font attribute.
         * The shown caller passes absolute values.
         */
        void printRecRefundItem (String description, Double quantity, Double unitPrice, int department)
        {
            String desc = removeIllegalCharacters(description);

            xml += NEWLINE + String.format("<printRecRefund  operator=\"1\" description=\"%s\" quantity=\"%s\" unitPrice=\"%s\" department=\"%d\" justification=\"1\" />",
                    desc, Util.doubleToStringWithTwoDecimalPlaces(quantity), Util.doubleToStringWithTwoDecimalPlaces(unitPrice), department);
        }

        /**
         * adjustment_type is written as given (the shown callers pass 0), and amount is formatted
         * the same way as prices.
         */
        void printRecItemAdjustment(String description, int adjustment_type, Double amount) {
            String desc = removeIllegalCharacters(description);
            xml += NEWLINE + String.format("<printRecItemAdjustment operator=\"1\" font=\"%s\" description=\"%s\" adjustmentType=\"%d\" amount=\"%s\" justification=\"2\" />",
                    font, desc, adjustment_type, Util.doubleToStringWithTwoDecimalPlaces(amount));
        }

        /**
         * A QR variant of printBarcode with fixed alignment, size and error-correction attributes.
         * The code is inserted without escaping.
         */
        void printBarcodeAsQRCode(String barcode) {
            xml += NEWLINE + String.format("<printBarCode operator=\"1\" qRCodeAlignment=\"1\" qRCodeSize =\"5\" qRCodeErrorCorrection=\"0\" codeType=\"QRCODE2\" code=\"%s\" />", barcode);
        }

        /**
         * Emits a CODE39 barcode with fixed position, width, height and human-readable-text
         * settings. Unlike the text methods, this one does not pass the barcode value through
         * removeIllegalCharacters.
         */
        void printBarcode(String barcode) {
            int position = 10;
            int width = 1;
            int height = 90;
            int hriPos = 2;
            String hriFont = "A";
            String barcodeType = "CODE39";

            xml += NEWLINE + String.format("<printBarCode  operator=\"1\" position=\"%d\" width=\"%d\" height=\"%d\" hRIPosition=\"%d\" hRIFont=\"%s\" codeType=\"%s\" code=\"%s\" />",
                    position, width, height, hriPos, hriFont, barcodeType, barcode);
        }

        // paymentType: "0" - cash, "1" - check, "2" - credit card, "6" - discount
        void printRecTotal (String description, Double payment, int paymentType, int index)
        {
            String desc = removeIllegalCharacters(description);

            xml += NEWLINE + String.format("<printRecTotal  operator=\"1\" font=\"%s\" description=\"%s\" payment=\"%s\" paymentType=\"%d\" index=\"%d\" justification=\"2\" />",
                    font, desc, Util.doubleToStringWithTwoDecimalPlaces(payment), paymentType, index);
        }



        /**
         * Emits a bare printRecTotal element carrying only the operator attribute.
         */
        void printRecTotal() {
            xml += NEWLINE + "<printRecTotal operator= \"1\" />";
        }

        /**
         * Writes one printRecTotal per payment and skips negative DISCOUNT-category payments. A
         * payment whose Code is "CASH" is held back and written after all the others with
         * paymentType 0 and index 0. The rest map CategoryCode to paymentType, with unknown
         * categories left at 0, and use the given index, except TICKET and EFT, which use 1.
         * Example: [EFT 30.00, CASH 20.00] with index 0 writes EFT as type 2 index 1, then cash as
         * type 0 index 0.
         */
        void printRecTotal(List<Payment> payments, int index) {
            Payment storedPaymentCash = null;
            for (Payment payment : payments) {
                if (payment.PaymentType.CategoryCode.equals("DISCOUNT") && payment.Amount < 0)
                    continue;

                // cash is printed last
                if (payment.PaymentType.Code.equals("CASH")) {
                    storedPaymentCash  = payment;
                    continue;
                }

                int paymentType = 0;
                switch (payment.PaymentType.CategoryCode) {
                    case "CASH":
                        paymentType = 0;
                        break;
                    case "CHECK":
                        paymentType = 1;
                        break;
                    case "EFT":
                        paymentType = 2;
                        break;
                    case "TICKET":
                        paymentType = 0;
                        break;
                    case "DISCOUNT":
                        paymentType = 6;
                        break;
                }
                int idx = index;

                if (payment.PaymentType.CategoryCode.equals("TICKET") || payment.PaymentType.CategoryCode.equals("EFT")) {
                    idx = 1;
                }

                xml += NEWLINE + String.format("<printRecTotal  operator=\"1\" font=\"%s\" description=\"%s\" payment=\"%s\" paymentType=\"%d\" index=\"%d\" justification=\"2\" />",
                        font, removeIllegalCharacters(payment.Name), Util.doubleToStringWithTwoDecimalPlaces(payment.Amount), paymentType, idx);
            }

            if (storedPaymentCash != null) {
                int paymentType = 0;
                int idx = 0;

                xml += NEWLINE + String.format("<printRecTotal  operator=\"1\" font=\"%s\" description=\"%s\" payment=\"%s\" paymentType=\"%d\" index=\"%d\" justification=\"2\" />",
                        font, removeIllegalCharacters(storedPaymentCash.Name), Util.doubleToStringWithTwoDecimalPlaces(storedPaymentCash.Amount), paymentType, idx);
            }
        }

        /**
         * Emits a displayText element, with its text escaped like message lines.
         */
        void displayText (String description)
        {
            String desc = removeIllegalCharacters(description);

            xml += NEWLINE + String.format("<displayText  operator=\"1\" data=\"%s\" />", desc);
        }

        /**
         * Closes the fiscal receipt and then the envelope, so the document is complete and ready
         * to send.
         */
        void endReceipt ()
        {
            xml += NEWLINE + "<endFiscalReceipt  operator=\"1\" />"
                    + "\n</printerFiscalReceipt>";
            endXml();
        }

        /**
         * Escapes the XML attribute characters, replacing "&" first so that the "&" inside the
         * later entities is not escaped again. Example: a<b & "c" becomes a&lt;b &amp;
         * &quot;c&quot;. A null message throws NullPointerException.
         */
        String removeIllegalCharacters(String message) {
            String msg = message;
            msg = msg.replace("&", "&amp;");
            msg = msg.replace("<", "&lt;");
            msg = msg.replace(">", "&gt;");
            msg = msg.replace("\"", "&quot;");
            msg = msg.replace("'", "&apos;");
            return msg;
        }

        /**
         * Wraps one element with an empty operator attribute in printerCommand and closes the
         * envelope at once, so the builder carries exactly that one command. It is used for
         * queryPrinterStatus and resetPrinter.
         */
        void createCommand(String command) {
            xml += NEWLINE + "<printerCommand>\n" + String.format("<%s operator=\"\" />", command) + "\n</printerCommand>";
            endXml();
        }

        /**
         * Works like createCommand but inserts the caller's element text verbatim, without
         * escaping.
         */
        void createCommandTag(String commandString) {
            xml += NEWLINE + "<printerCommand>\n" + commandString + "\n</printerCommand>";
            endXml();
        }


        /**
         * Emits one subtotal adjustment with adjustmentType 1 for each cart-level effect whose
         * PromotionId is null. Each is labelled with PromotionName, or with the supplied default
         * when that is null, and a null effects list emits nothing.
         */
        void printRecSubtotalAdjustment(ShoppingCart shoppingCart, String defaultDiscountName) {

                if (shoppingCart.effects != null) {

                    for (Effect effect : shoppingCart.effects) {
                        if (effect.PromotionId == null) {
                            String description = effect.PromotionName == null ? defaultDiscountName : effect.PromotionName;
                            String desc = removeIllegalCharacters(description);

                            xml += NEWLINE + String.format("<printRecSubtotalAdjustment operator=\"1\" font=\"%s\" description=\"%s\" adjustmentType=\"1\" amount=\"%s\" justification=\"2\" />",
                                    font, desc, Util.doubleToStringWithTwoDecimalPlaces(effect.RowDiscountValue));
                        }
                    }
                }
        }

        /**
         * Right-pads the code with spaces to 16 characters and places it between "01" and "0000"
         * in the data attribute; an 8-character code, for example, gets 8 spaces. Unlike
         * createCommandTag, this method does not close the envelope, so the receipt continues
         * after it.
         */
        void sendLotteryCode(String lotteryCode) {
            String lotteryCodeString = lotteryCode + StringUtilities.repeat(" ", 16 - lotteryCode.length());
            xml += NEWLINE + "<printerCommand>\n" + String.format("<directIO command=\"1135\" data=\"01%s0000\" />", lotteryCodeString) + "\n</printerCommand>";
        }
    }

    /**
     * A builder for plain text documents. It keeps EpsonPrinter's envelope handling but opens and
     * closes a printerNonFiscal block instead of a fiscal receipt, and it writes text as
     * printNormal lines.
     */
    protected class EpsonNonFiscal extends EpsonPrinter {
        /**
         * The line width that centerText and printCurrency use to compute padding.
         */
        int printerColumns = 40;
        EpsonNonFiscal()
        {
            super();
        }

        @Override
        void beginReceipt ()
        {
            xml += NEWLINE + "<printerNonFiscal>" + NEWLINE + "<beginNonFiscal operator=\"1\" />";
        }

        @Override
        void endReceipt ()
        {
            xml += NEWLINE + "<endNonFiscal operator=\"1\" />" + "\n</printerNonFiscal>";
            endXml();
        }

        void printNormal(String message)
        {
            String msg = removeIllegalCharacters(message);
            xml += NEWLINE + String.format("<printNormal  operator=\"1\" font=\"%s\" data=\"%s\" />", font, msg);
        }

        // "    Titlu....  "
        void printNormalCentred(String message)
        {
            String messageText = centerText(message, ' ');
            String msg = removeIllegalCharacters(messageText);

            xml += NEWLINE + String.format("<printNormal  operator=\"1\" font=\"%s\" data=\"%s\" />", font, msg);
        }

        /**
         * Asks Util.padLeft for (spaceLength / 2) - 1 padding characters on each side. Example: a
         * 20-character title gives spaceLength 20 and 9 padding characters per side. Text of 40 or
         * more characters is returned unchanged.
         */
        String centerText(String text, char space) {
            int spaceLength = printerColumns - text.length();
            if (spaceLength <= 0) {
                return text;
            }

            String spaceString = Util.padLeft("", (spaceLength / 2) - 1, space);
            return spaceString + text + spaceString;
        }

        /**
         * This element is appended without the NEWLINE prefix, so it lands on the same line of the
         * XML as the previous element.
         */
        void printEmptyLine() {
            xml += "<printNormal  operator=\"1\" font=\"1\" data =\"\" comment=\"New line\" />";
        }

        //"                Total......  "
        void printCurrency(String message) {
            // Right-aligns the escaped text within printerColumns. The padding is 40 minus the
            // escaped length, so entities such as &amp; count toward the width. Example: a
            // 12-character amount gets 28 leading spaces.
            String msg = removeIllegalCharacters(message);
            int spaceWidth = printerColumns - msg.length();

            String stringToShow = Util.padLeft("", spaceWidth, ' ') + msg;

            xml += NEWLINE + String.format("<printNormal  operator=\"1\" font=\"%s\" data=\"%s\" />", font, stringToShow);
        }

        /**
         * Writes the footer the same way as the fiscal version but as printNormal lines, which use
         * no index counter.
         */
        void printFooter(List<String> footerLines) {
            StringBuilder stringBuilder = new StringBuilder();

            for (String message : footerLines) {
                String msg = removeIllegalCharacters(message);

                stringBuilder.append(NEWLINE);
                stringBuilder.append(String.format("<printNormal  operator=\"1\" font=\"%s\" data=\"%s\" />", font, msg));
            }

            xml += stringBuilder.toString();
        }


    }


    /**
     * Prints the terminal ticket twice as separate non-fiscal documents: the client copy first (i
     * = 0), then the store copy with a signature line (i = 1). A null Ticket reports an error
     * without printing anything.
     */
    @Override
    public void printElectronicPaymentReceipt(final Activity activity, ElectronicPaymentResponse electronicPaymentResponse, final OnPrintListener onPrintListener) {
        // Collects one result per copy from the asynchronous callbacks. The listener is called
        // once the second result arrives, and it gets success only if both entries are true.
        final List<Boolean> actionSucceed = new ArrayList<>();

        if (electronicPaymentResponse.Ticket != null) {
            // The ticket is split only on "\r\n", so a ticket using bare "\n" stays a single
            // printNormal line.
            String[] lines = electronicPaymentResponse.Ticket.split("\r\n");

            // Each pass builds and sends its own document, so the second copy is sent without
            // waiting for the first response.
            for (int i = 0; i < 2; i++) {
                try {
                    EpsonNonFiscal printer = new EpsonNonFiscal();

                    printer.beginReceipt();

                    printer.printEmptyLine();

                    if (i == 1) {
                        printer.printNormal(activity.getString(R.string.PrinterStoreCopy));
                    } else {
                        printer.printNormal(activity.getString(R.string.PrinterClientCopy));
                    }

                    printer.printEmptyLine();

                    for (String line : lines) {
                        printer.printNormal(line);
                    }

                    printer.printEmptyLine();

                    // store copy gets the customer signature line
                    if (i == 1) {
                        printer.printNormal(activity.getString(R.string.PrinterCustomerSignature));
                        printer.printEmptyLine();
                    }

                    // The transaction line uses State.Instance.newTransactionNumber and
                    // Settings.Instance.cashRegister, and the date below is taken from the current
                    // clock.
                    printer.printNormal(activity.getString(R.string.GeneralReceiptTrNumber, State.Instance.newTransactionNumber, Settings.Instance.cashRegister));
                    printer.printNormal(Util.dateToLongDateString(new Date()));

                    printer.printEmptyLine();
                    printer.endReceipt();

                    State.Instance.sendXmlToPrinter(activity, printer.xml, new OnRequestListener() {
                        @Override
                        public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                            String responseStr = (String) response;
                            if (responseStr != null && responseStr.contains("response success=\"true\"")) {
                                actionSucceed.add(true);
                                if (actionSucceed.size() == 2) {
                                    activity.runOnUiThread(() -> {
                                        if (actionSucceed.get(0) && actionSucceed.get(1)) {
                                            onPrintListener.onSuccess();
                                        } else {
                                            onPrintListener.onError("Error occurred!");
                                        }
                                    });
                                }
                            } else {
                                actionSucceed.add(false);
                                if (actionSucceed.size() == 2) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onPrintListener.onError("Error occurred!");
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onError(String errorText) {
                            actionSucceed.add(false);
                            if (actionSucceed.size() == 2) {
                                activity.runOnUiThread(() -> onPrintListener.onError("Error occurred!"));
                            }
                        }
                    });

                } catch (Exception ex) {
                    Log.e(TAG, "printElectronicPaymentReceipt: error printing", ex);
                    ex.printStackTrace();
                    activity.runOnUiThread(() -> onPrintListener.onError(ex.getMessage()));
                }
            }
        } else {
            activity.runOnUiThread(() -> onPrintListener.onError("Error occurred!"));
        }
    }

    @Override
    public void printElectronicPaymentError(final Activity activity, ElectronicPaymentResponse response,
                                            Double paymentAmount, final OnPrintListener onPrintListener) {
        if (response.Ticket != null) {
            try {
                String[] lines = response.Ticket.split("\r\n");

                EpsonNonFiscal printer = new EpsonNonFiscal();

                printer.beginReceipt();

                printer.printEmptyLine();

                if (lines.length > 3) {
                    printer.printNormal(lines[3]);
                }

                if (lines.length > 9) {
                    printer.printNormal(lines[9]);
                }

                printer.printNormal("TML: " + Settings.Instance.terminalId);

                if (response.Pan != null) {
                    printer.printNormal("PAN: " + response.Pan);
                } else {
                    printer.printNormal("PAN: ");
                }

                printer.printNormal("SCAD. xx/xx/xx");

                if (response.Stan != null) {
                    printer.printNormal("STAN: " + response.Stan);
                } else {
                    printer.printNormal("STAN: ");
                }

                printer.printEmptyLine();
                // The amount is written with Double.toString rather than the two-decimal
                // formatter, so 12.5 prints as 12.5.
                printer.printNormal(State.Instance.defaultCurrencyCode + " " + paymentAmount.toString());

                printer.printEmptyLine();

                if (lines.length > 25) {
                    printer.printNormal("************************");
                    printer.printNormal(lines[25]);
                    printer.printNormal("************************");
                }

                printer.endReceipt();

                State.Instance.sendXmlToPrinter(activity, printer.xml, new OnRequestListener() {
                    @Override
                    public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                        String responseStr = (String) response;
                        if (responseStr != null && responseStr.contains("response success=\"true\"")) {
                            activity.runOnUiThread(() -> onPrintListener.onSuccess());
                        } else {
                            activity.runOnUiThread(() -> onPrintListener.onError("Error printing"));
                        }
                    }

                    @Override
                    public void onError(String errorText) {
                        activity.runOnUiThread(() -> onPrintListener.onError("Error occurred"));
                    }
                });
            } catch (Exception ex) {
                Log.e(TAG, "printElectronicPaymentError: error printing", ex);
                ex.printStackTrace();
                activity.runOnUiThread(() -> onPrintListener.onError(ex.getMessage()));
            }
        } else {
            activity.runOnUiThread(() -> onPrintListener.onError("Error occurred"));
        }
    }

    /**
     * Prints a non-fiscal gift receipt without prices. It lists each movement's barcode and name,
     * then the footer, the receipt barcode, the transaction line and the receipt's creation time.
     */
    @Override
    public void printShoppingCartGiftReceipt(final Activity activity, Receipt receipt, List<Movement> movements, PaymentType paymentType, final OnPrintListener onPrintListener) {
        EpsonNonFiscal printer = new EpsonNonFiscal();

        try {

            printer.beginReceipt();

            printer.printEmptyLine();

            for (Movement movement : movements) {
                // Movements with a null barcode print only their name.
                if (movement.BarcodeInfo.Barcode != null)
                    printer.printNormal(movement.BarcodeInfo.Barcode);

                printer.printNormal(movement.BarcodeInfo.Name);
                printer.printEmptyLine();
            }

            printer.printEmptyLine();

            // footer
            printer.printFooter(State.Instance.footerLines);
            printer.printEmptyLine();


            printer.printBarcode(receipt.ReceiptBarcode);

            printer.printEmptyLine();

            printer.printNormal(activity.getString(R.string.GeneralReceiptTrNumber,
                                                State.Instance.newTransactionNumber,
                                                Settings.Instance.cashRegister));
            printer.printNormal(Util.dateToNormalLongDateString(receipt.CreateTime));

            // displayText is inherited from EpsonPrinter and is written inside the
            // printerNonFiscal block.
            printer.displayText(activity.getString(R.string.GeneralThankYou));
            printer.endReceipt();

            State.Instance.sendXmlToPrinter(activity, printer.xml, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    String responseStr = (String) response;
                    if (responseStr != null && responseStr.contains("response success=\"true\"")) {
                        activity.runOnUiThread(() -> onPrintListener.onSuccess());
                    } else {
                        activity.runOnUiThread(() -> onPrintListener.onError("Error printing"));
                    }
                }

                @Override
                public void onError(String errorText) {
                    activity.runOnUiThread(() -> onPrintListener.onError("Error occurred"));
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "printGiftReceipt: error printing", ex);
            ex.printStackTrace();
            activity.runOnUiThread(() -> onPrintListener.onError(ex.getMessage()));
        }
    }

    /**
     * Prints a return as a fiscal refund document. Quantities, unit prices and the net total are
     * sent as absolute values, so negative cart values print as positive amounts. On success, the
     * receipt and Z report numbers are stored the same way as for a sale.
     */
    @Override
    public void printShoppingCartRefund(final Activity activity, ShoppingCart shoppingCart, final OnPrintListener onPrintListener) {
        try {
            EpsonPrinter printer = new EpsonPrinter();

            printer.beginReceipt();

            // header
            printer.printRecMessage(String.format("PRATICA DI RESO %d", State.Instance.newCreditNoteNumber), ADDITIONAL_DESCRIPTION_IN_BODY);

            // This one label, the discount text plus a space, is used for every item adjustment
            // and as the default name for subtotal adjustments.
            String strHeading = activity.getString(R.string.GeneralDiscount) + " ";

            for (ShoppingCartItem item : shoppingCart.cartItems) {

                String description = item.barcodeInfo.Name;
                Double quantity = Math.abs(item.quantity);                      // for credit note we need to send positive values
                Double unitPrice = Math.abs(item.grossUnitValue);               // for credit note we need to send positive values
                Integer department = item.barcodeInfo.FiscalPrinterDepartment;
                String product = item.barcodeInfo.Product;

                printer.printRecRefundItem(description, quantity, unitPrice, department);

                if (item.discountValue > 0) {
                    printer.printRecItemAdjustment(strHeading, 0, item.discountValue);
                }

                printer.printRecMessage(product, ADDITIONAL_DESCRIPTION_IN_BODY);
            }

            // Cart-level effects without a PromotionId are added after all items and before the
            // barcode and total.
            printer.printRecSubtotalAdjustment(shoppingCart, strHeading);

            printer.printRecMessage("", ADDITIONAL_DESCRIPTION_IN_BODY);

            printer.printBarcode(State.Instance.transactionBarcode);

            if (State.Instance.isLotteryActive() && State.Instance.lotteryCode != null && !State.Instance.lotteryCode.isEmpty()) {
                printer.sendLotteryCode(State.Instance.lotteryCode);
            }

            // A single total line of type 0 and index 0 covers the whole net value, in place of
            // the per-payment totals used for sales.
            printer.printRecTotal(activity.getString(R.string.GeneralTOTAL), Math.abs(shoppingCart.netValue), 0, 0);
            printer.printRecMessage("", ADDITIONAL_ROW_BEFORE_MF);

            // Footer-type messages continue the shared footerLinesIndex counter.
            printer.printRecMessage(String.format("Tk. %d / POS Mobile %d", State.Instance.newTransactionNumber, Settings.Instance.cashRegister), ADDITIONAL_ROW_BEFORE_MF);

            printer.endReceipt();

            State.Instance.sendXmlToPrinter(activity, printer.xml, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    String responseStr = (String) response;
                    if (responseStr != null && responseStr.contains("response success=\"true\"")) {

                        State.Instance.receiptFiscalNumber = Util.tryParseInteger(Util.getValueFromTag(responseStr, "fiscalReceiptNumber", null), 0);
                        State.Instance.zReportNumber = Util.tryParseInteger(Util.getValueFromTag(responseStr, "zRepNumber", null), 0);

                        activity.runOnUiThread(() -> onPrintListener.onSuccess());

                    } else {
                        activity.runOnUiThread(() -> onPrintListener.onError("Error printing"));
                    }
                }

                @Override
                public void onError(String errorText) {
                    activity.runOnUiThread(() -> onPrintListener.onError(errorText));
                }
            });



        } catch (Exception ex) {
            Log.e(TAG, "printElectronicPaymentReceipt: error printing", ex);
            ex.printStackTrace();
            activity.runOnUiThread(() -> onPrintListener.onError(ex.getMessage()));
        }
    }

    void printLotterCode() {

    }

    /**
     * Prints a voucher as a non-fiscal document. It writes an optional centred caption for the
     * second copy, the company name, the centred generator name and the amount when positive. An
     * optional barcode, the promo message, the validity period and the ticket footer follow.
     */
    @Override
    public void printVoucherNonFiscal(final Activity activity, VoucherInfo voucherInfo, String optionalDescriptionForSecondVoucherCopy, final OnPrintListener onPrintListener) {
        try {
            EpsonNonFiscal printer = new EpsonNonFiscal();
            printer.beginReceipt();

            if (optionalDescriptionForSecondVoucherCopy != null && !optionalDescriptionForSecondVoucherCopy.isEmpty()) {
                printer.printNormalCentred(optionalDescriptionForSecondVoucherCopy);
                printer.printEmptyLine();
            }

            if (Settings.Instance.userSettings.CompanyName != null && !Settings.Instance.userSettings.CompanyName.isEmpty()) {
                printer.printNormal(Settings.Instance.userSettings.CompanyName);
                printer.printEmptyLine();
            }

            printer.printNormalCentred(voucherInfo.Generator.VoucherGeneratorName);

            if (voucherInfo.Amount > 0) {
                Double percentage = 1d;

                printer.printNormalCentred(Util.getPriceString(voucherInfo.Amount * percentage));
                printer.printEmptyLine();
            }

            if (voucherInfo.Generator.PrintBarcode){
                printer.printBarcode(voucherInfo.VoucherCode );
            }

            printer.printEmptyLine();

            String promoMessage = voucherInfo.Generator.Message;
            if (promoMessage != null && !promoMessage.isEmpty()) {
                // Newlines become spaces and carriage returns split the lines, so "A\r\nB" becomes
                // "A\r B" and prints as "A" and " B".
                promoMessage = promoMessage.replace("\n", " ");

                String[] messageParts = promoMessage.split("\r");
                for (String item : messageParts) {
                    printer.printNormal(item);
                }
            }

            printer.printEmptyLine();

            // A missing start date defaults to today.
            Date fromDate = voucherInfo.ValidityStartDate != null ? voucherInfo.ValidityStartDate :
                    new Date();

            Date toDate = null;
            if (voucherInfo.ValidityEndDate != null) {
                toDate = Util.formatDateToShortDate(voucherInfo.ValidityEndDate);
            }

            // validity period is printed only for vouchers not redeemed by a promotion that are still valid
            if (voucherInfo.Generator.IsRedeemedByPromotion != null && !voucherInfo.Generator.IsRedeemedByPromotion && toDate != null && toDate.getTime() > new Date().getTime()) {
                printer.printNormal(activity.getString(R.string.ValidFromTo, Util.dateToShortDateString(fromDate), Util.dateToShortDateString(toDate)));
            }
            printer.printEmptyLine();

            // A transaction number of 1 is passed to Util.getTicketFooter as 0; any other value is
            // passed unchanged.
            int transactionNumber = State.Instance.newTransactionNumber == 1 ? 0 : State.Instance.newTransactionNumber;
            String[] footerLines = Util.getTicketFooter(activity, transactionNumber);

            for (String item : footerLines) {
                printer.printNormal(item);
            }

            printer.endReceipt();

            State.Instance.sendXmlToPrinter(activity, printer.xml, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    String responseStr = (String) response;
                    if (responseStr != null && responseStr.contains("response success=\"true\"")) {
                        activity.runOnUiThread(() -> onPrintListener.onSuccess());
                    } else {
                        activity.runOnUiThread(() -> onPrintListener.onError("Error printing"));
                    }
                }

                @Override
                public void onError(String errorText) {
                    activity.runOnUiThread(() -> onPrintListener.onError(errorText));
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "printElectronicPaymentReceipt: error printing", ex);
            ex.printStackTrace();
            activity.runOnUiThread(() -> onPrintListener.onError(ex.getMessage()));
        }
    }

    /**
     * Sends queryPrinterStatus and reports a decoded PrinterStatus only when the printer is idle.
     * A null response, a missing status tag, a transport error or an exception yields
     * onFinish(null). A non-idle status that needs a reset goes to resetPrinter, whose own result
     * then reaches the listener. A non-idle status without that flag yields null.
     */
    @Override
    public void isPrinterIdle(final Activity activity, GetPrinterStatusListener listener) {
        try {
            EpsonPrinter printer = new EpsonPrinter();
            printer.createCommand("queryPrinterStatus");

            State.Instance.sendXmlToPrinter(activity, printer.xml, new OnRequestListener() {

                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    String responseStr = (String) response;

                    if (responseStr == null) {
                        activity.runOnUiThread(() -> listener.onFinish(null));
                        return;
                    }

                    String status = getFiscalPrinterStatus(responseStr);

                    if (status.equals("")) {
                        activity.runOnUiThread(() -> listener.onFinish(null));
                        return;
                    }

                    // decode printer status
                    PrinterStatus printerStatus = decodePrinterStatus(activity, status);

                    if (!printerStatus.isPrinterStateIdle) {
                        if (printerStatus.reqPrinterReset) {
                            resetPrinter(activity, listener);
                        } else {
                            activity.runOnUiThread(() -> listener.onFinish(null));
                        }
                    }
                    else {
                        activity.runOnUiThread(() -> listener.onFinish(printerStatus));
                    }
                }

                @Override
                public void onError(String errorText) {
                    activity.runOnUiThread(() -> listener.onFinish(null));
                }
            });
        } catch (Exception ex) {
            activity.runOnUiThread(() -> listener.onFinish(null));
        }
    }

    /**
     * Reads the printerStatus tag first and falls back to fpStatus. It returns "" when neither is
     * found, which callers test with equals("").
     */
    private String getFiscalPrinterStatus(String responseStr) {
        String status;
        status = Util.getValueFromTag(responseStr, "printerStatus", null);
        if (status != null)
            return status;

        status = Util.getValueFromTag(responseStr, "fpStatus", null);
        if (status != null)
            return status;

        return "";
    }

    /**
     * Reads the first five characters of the status, so a shorter string throws
     * StringIndexOutOfBoundsException. Idle starts as true, and the four switches run in the order
     * X, Y, A, B. Each matched case overwrites isPrinterStateIdle, so a later match decides: X =
     * '3' followed by Y = '1' ends as idle. Only the A and B positions set reqPrinterReset, and
     * each matched case appends one localised line to msg.
     */
    private PrinterStatus decodePrinterStatus(Context context, String status) {
        PrinterStatus printerStatus = new PrinterStatus();
        printerStatus.code = status;
        printerStatus.isPrinterStateIdle = true;

        String lf = "\n";
        String msg = "";

        char _127CharX;             _127CharX = status.charAt(0);
        char _127CharY;             _127CharY = status.charAt(1);
        char _127CharZ;             _127CharZ = status.charAt(2);
        char _127CharA;             _127CharA = status.charAt(3);
        char _127CharB;             _127CharB = status.charAt(4);

        switch (_127CharX) {
            case '2': //(0x32)
                printerStatus.isPaperRollNearEnd = true;
                printerStatus.isPrinterStateIdle = true;
                msg += context.getString(R.string.GeneralPaperRollNearToEnd) + lf;
                break;
            case '3': //(0x33)
                printerStatus.isPrinterStateIdle = false;
                msg += context.getString(R.string.GeneralPrinterOffline) + lf;
                break;
            default: break;
        }

        switch (_127CharY) {
            case '1': //(0x31)
                printerStatus.isPrinterStateIdle = true;
                msg += context.getString(R.string.GeneralPaperRollNearToEnd) + lf;
                break;
            case '2': //(0x32)
                printerStatus.isPrinterStateIdle = false;
                msg += context.getString(R.string.ElectronicJournalNotFormated) + lf;
                break;
            case '3': //(0x33)
                printerStatus.isPrinterStateIdle = false;
                msg += context.getString(R.string.ElectronicJournalNotCurrent) + lf;
                break;
            case '4': //(0x34)
                printerStatus.isPrinterStateIdle = false;
                msg += context.getString(R.string.ElectronicJournalOtherPrinter) + lf;
                break;
            case '5': //(0x35)
                printerStatus.isPrinterStateIdle = false;
                msg += context.getString(R.string.ElectronicJournalCompleted) + lf;
                break;
            default: break;
        }

        switch (_127CharA) {
            case '0': //(0x30)
                printerStatus.isPrinterStateIdle = false;
                printerStatus.reqPrinterReset = true;
                msg += context.getString(R.string.FiscalReceiptOpen) + lf;
                break;
            case '2': //(0x32)
                printerStatus.isPrinterStateIdle = false;
                printerStatus.reqPrinterReset = true;
                msg += context.getString(R.string.NonFiscalReceiptOpen) + lf;
                break;
            case '3': //(0x33)
                printerStatus.isPrinterStateIdle = false;
                printerStatus.reqPrinterReset = true;
                msg += context.getString(R.string.PaymentPhaseOpen) + lf;
                break;
            case '5': //(0x35)
                printerStatus.isPrinterStateIdle = false;
                printerStatus.reqPrinterReset = true;
                msg += context.getString(R.string.FiscalReceiptNegativeAmount) + lf;
                break;
            case '7': //(0x37)
                printerStatus.isPrinterStateIdle = false;
                printerStatus.reqPrinterReset = true;
                msg += context.getString(R.string.WaitingForReceiptClose) + lf;
                break;
            case '8': //(0x38)
                printerStatus.isPrinterStateIdle = false;
                printerStatus.reqPrinterReset = true;
                msg += context.getString(R.string.FiscalDocOpen) + lf;
                break;
            default: break;
        }

        switch (_127CharB) {
            case '1': //(0x31)
                printerStatus.isPrinterStateIdle = false;
                printerStatus.reqPrinterReset = true;
                msg += context.getString(R.string.PrinterOperatingXStatus) + lf;
                break;
            case '2': //(0x32)
                printerStatus.isPrinterStateIdle = false;
                printerStatus.reqPrinterReset = true;
                msg += context.getString(R.string.PrinterOperatingZStatus) + lf;
                break;
            case '3': //(0x33)
                printerStatus.isPrinterStateIdle = false;
                printerStatus.reqPrinterReset = true;
                msg += context.getString(R.string.PrinterOperatingSStatus) + lf;
                break;
            default: break;
        }

        printerStatus.msg = msg;
        return printerStatus;
    }

    /**
     * Sends resetPrinter and reports the status decoded from its response without checking whether
     * the printer is idle. Failures and a missing status yield onFinish(null).
     */
    public void resetPrinter(Activity activity, GetPrinterStatusListener listener) {
        try {
            EpsonPrinter printer = new EpsonPrinter();
            printer.createCommand("resetPrinter");

            State.Instance.sendXmlToPrinter(activity, printer.xml, new OnRequestListener() {

                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    String responseStr = (String) response;

                    if (responseStr == null) {
                        activity.runOnUiThread(() -> listener.onFinish(null));
                        return;
                    }

                    String status = getFiscalPrinterStatus(responseStr);

                    if (status.equals("")) {
                        activity.runOnUiThread(() -> listener.onFinish(null));
                        return;
                    }

                    // decode printer status
                    PrinterStatus printerStatus = decodePrinterStatus(activity, status);
                    activity.runOnUiThread(() -> listener.onFinish(printerStatus));
                }

                @Override
                public void onError(String errorText) {
                    activity.runOnUiThread(() -> listener.onFinish(null));
                }
            });
        } catch (Exception ex) {
            activity.runOnUiThread(() -> listener.onFinish(null));
        }
    }

    /**
     * Sends a directIO request and, through decodeFiscalPrinterSerialNumber, stores the result in
     * State.Instance.fiscalPrinterSN. Every failure path, including a null response or a missing
     * responseData tag, sets that field to null. These callbacks write State directly rather than
     * through a UI thread.
     */
    @Override
    public void getFiscalPrinterSerialNumber(Context context) {
        try {
            EpsonPrinter printer = new EpsonPrinter();
            printer.createCommandTag("<directIO command=\"3217\" data=\"01\" />");

            State.Instance.sendXmlToPrinter(context, printer.xml, new OnRequestListener() {

                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    String responseStr = (String) response;

                    if (responseStr == null) {
                        State.Instance.fiscalPrinterSN = null;
                        return;
                    }

                    String status = Util.getValueFromTag(responseStr, "responseData", null);

                    if (status != null) {
                        decodeFiscalPrinterSerialNumber(context, status);
                    } else {
                        State.Instance.fiscalPrinterSN = null;
                    }
                }

                @Override
                public void onError(String errorText) {
                    State.Instance.fiscalPrinterSN = null;
                }
            });
        } catch (Exception ex) {
            State.Instance.fiscalPrinterSN = null;
        }
    }

    /**
     * Slices responseData into characters 2-7 (printer number), 8-9 (model) and 10-11
     * (manufacturer), then asks the printer for its RT type in a second request. The three slices
     * total 10 characters, so the length check of 11 accepts only a one-character rtType: "X"
     * gives 2 + 1 + 2 + 6 = 11. A responseData shorter than 12 characters makes substring throw,
     * which the catch turns into a null serial number.
     */
    private void decodeFiscalPrinterSerialNumber(Context context, String status) {
        try {

            String printerNumber = status.substring(2, 8);
            String model = status.substring(8, 10);
            String manufacturer = status.substring(10, 12);


            // serial number = manufacturer + RT type + model + printer number
            getPrinterRTType(context, (rtType, error) -> {
                        // rtType is null when the request fails or the response lacks the tag, and
                        // both cases leave fiscalPrinterSN null.
                        if (rtType != null) {
                            String serialNumber = manufacturer + rtType + model + printerNumber;
                            if (serialNumber.length() == 11) {
                                State.Instance.fiscalPrinterSN = serialNumber;
                            } else {
                                Util.logException(new Exception("Invalid printer serial number: " + serialNumber));
                                State.Instance.fiscalPrinterSN = null;
                            }
                        } else {
                            Util.logException(error);
                            State.Instance.fiscalPrinterSN = null;
                        }
                    }
            );

        } catch (Exception error) {
            Util.logException(error);
            State.Instance.fiscalPrinterSN = null;
        }
    }

    /**
     * Sends a status query with statusType 1 and passes the rtType tag value to the listener. It
     * passes an exception instead when the response is null or the request fails.
     */
    private void getPrinterRTType(Context context, PrinterResponseListener listener) {
        EpsonPrinter epsonPrinter = new EpsonPrinter();
        epsonPrinter.createCommandTag("<queryPrinterStatus operator=\"1\" statusType=\"1\" />");

        State.Instance.sendXmlToPrinter(context, epsonPrinter.xml, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                String stringResponse = (String) response;
                if (response != null) {
                    String rtType = Util.getValueFromTag(stringResponse, "rtType", null);
                    listener.onResponse(rtType, null);
                } else {
                    listener.onResponse(null, new Exception("Could not read printer type"));
                }
            }

            @Override
            public void onError(String errorText) {
                listener.onResponse(null, new Exception("Could not read printer type"));
            }
        });
    }

}
