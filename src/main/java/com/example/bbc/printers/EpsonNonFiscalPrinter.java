/*
 * Builds and prints receipts on an Epson printer through the ePOS2 SDK, as the app's Printer
 * implementation for non-fiscal output. Each print method stores the caller's activity and
 * OnPrintListener in fields, queues commands through the inner EpsonPrinter wrapper (beginReceipt,
 * content, a closing cut) and then calls connectAndPrint, which connects, checks the status and
 * sends the buffer. The print result arrives later in receiveListener, which disconnects on a
 * worker thread and reports success or failure on the UI thread through the stored fields.
 * Failures before sending are reported straight from the calling method, also on the UI thread.
 */
package com.example.bbc.printers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.example.bbc.dataModels.ElectronicPaymentResponse;
import com.example.bbc.dataModels.Movement;
import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.dataModels.PrinterData;
import com.example.bbc.dataModels.PrinterStatus;
import com.example.bbc.dataModels.Receipt;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.dataModels.VoucherInfo;
import com.example.bbc.interfaces.GetPrinterStatusListener;
import com.example.bbc.interfaces.OnPrintListener;
import com.example.bbc.interfaces.Printer;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The activity and listener fields are overwritten by every print call and read by the receive
 * callback, so a second job started before the first callback arrives is reported through the
 * newer activity and listener.
 */
public class EpsonNonFiscalPrinter implements Printer{

    private static final String TAG = "EpsonNonFiscalPrinter";

    /**
     * Fiscal expense type codes whose items count toward the medical device total in
     * calculateMedicalDeviceTotal.
     */
    private final String FISCALEXPENSETYPE_AD = "AD";
    private final String FISCALEXPENSETYPE_AA = "AA";
    private final Context context;
    private EpsonPrinter epsonPrinter;
    private OnPrintListener onPrintListener;
    /**
     * Set at the start of each print and nulled when that print's result, or its early failure, is
     * delivered.
     */
    private Activity activity;
    /**
     * Written by calculateMedicalDeviceTotal and read right afterwards by
     * addMedicalDeviceTotalsMessagesToList; it is reset to zero on each calculation, so totals
     * never carry over between receipts.
     */
    private Double totalMedicalDevicesValue = 0.0d;

    /**
     * Reads the printer series and address from Settings. receiveListener is already assigned here
     * because field initializers run before the constructor body. If the SDK throws, epsonPrinter
     * stays null and every print method then reports "Error occurred" without printing.
     */
    public EpsonNonFiscalPrinter(Context context){
        this.context = context;
        try {
            epsonPrinter = new EpsonPrinter(receiveListener);
        } catch (Epos2Exception ex) {
            Log.e(TAG, "EpsonNonFiscalPrinter: error instantiating printer", ex);
        }
    }

    /**
     * Takes the address and series from the arguments instead of Settings; a failure is handled
     * the same way as in the other constructor.
     */
    public EpsonNonFiscalPrinter(Context context, String printerAddress, Integer printerSeries) {
        this.context = context;
        try {
            epsonPrinter = new EpsonPrinter(printerAddress, printerSeries, receiveListener);
        } catch (Epos2Exception ex) {
            Log.e(TAG, "EpsonNonFiscalPrinter: error instantiating printer", ex);
        }
    }

    // Called when a print job finishes: disconnects and reports the result on the UI thread
    private final ReceiveListener receiveListener = new ReceiveListener() {
        @Override
        public void onPtrReceive(final com.epson.epos2.printer.Printer printerObj, final int code, final PrinterStatusInfo status,
                                 final String printJobId) {

            // Disconnecting runs on a new thread rather than inside the SDK callback. disconnect
            // also clears the command buffer, so the next receipt starts from an empty buffer. The
            // outcome is then posted to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        epsonPrinter.disconnect();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the field closes the job. Only CODE_SUCCESS counts as
                                // success; any other callback code is shown with the generic error
                                // string.
                                activity = null;
                                if (code == Epos2CallbackCode.CODE_SUCCESS) {
                                    onPrintListener.onSuccess();
                                } else {
                                    onPrintListener.onError(context.getString(R.string.ErrorDefaultMessage));
                                }
                            }
                        });
                    } catch (final Epos2Exception ex) {
                        // If disconnect throws, the job is reported as failed even when the paper
                        // was already printed.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity = null;
                                Log.e("ReceiveListener", "run: Disconnect printer error", ex);
                                onPrintListener.onError(context.getString(R.string.ErrorDefaultMessage));
                            }
                        });
                    }
                }
            }).start();
        }
    };

    @Override
    public void printShoppingCartReceipt(Activity activity, final ShoppingCart shoppingCart, final OnPrintListener onPrintListener) {
        // Both fields must be set before connectAndPrint, because the receive callback uses them
        // to report the result.
        this.activity = activity;
        this.onPrintListener = onPrintListener;

        // epsonPrinter is null when the SDK call in the constructor failed.
        if (epsonPrinter == null || epsonPrinter.printer == null) {
            this.activity = null;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPrintListener.onError("Error occurred");
                }
            });
        } else {
            try {
                epsonPrinter.beginReceipt();
                epsonPrinter.addHeaders(State.Instance.headerLines);
                epsonPrinter.addCurrency();
                // Items with a quantity of zero or below go into this list and are printed after
                // all sold items, each under a return banner.
                List<ShoppingCartItem> returnedItems = new ArrayList<>();
                for (ShoppingCartItem shoppingCartItem : shoppingCart.cartItems) {
                    if (shoppingCartItem.quantity > 0) {
                        StringBuilder productName = new StringBuilder();

                        // MedicalDevice is a nullable Boolean, so it is null-checked before
                        // unboxing. The "(DM) " prefix appears only for optical clients, matching
                        // the legend printed by addMedicalDeviceTotalsMessagesToList.
                        if(Settings.Instance.storeSetup.IsOpticalClient && shoppingCartItem.barcodeInfo.MedicalDevice != null && shoppingCartItem.barcodeInfo.MedicalDevice) {
                            productName.append("(DM) ");
                        }

                        productName.append(shoppingCartItem.barcodeInfo.Name);

                        epsonPrinter.addProduct(productName.toString(),
                                shoppingCartItem.quantity,
                                shoppingCartItem.grossUnitValue);
                        // The discount row follows its product row, and addDiscount negates the
                        // value.
                        if (shoppingCartItem.discountValue > 0) {
                            epsonPrinter.addDiscount(shoppingCartItem.discountValue);
                        }
                        // The item's Product field goes on its own line below the price row.
                        epsonPrinter.addTextAndNL(shoppingCartItem.barcodeInfo.Product);
                    } else {
                        returnedItems.add(shoppingCartItem);
                    }
                }
                for (ShoppingCartItem returnedItem : returnedItems) {
                    // Returned items are priced at the net unit price, not the gross one.
                    // addProduct multiplies it by the item's quantity, so quantity -2 at 5.0 gives
                    // a row value of -10.0.
                    double price = returnedItem.getNetUnitPrice();
                    epsonPrinter.addRefundItem(activity.getString(R.string.GeneralReceiptReturnText), returnedItem.barcodeInfo.Name, returnedItem.quantity, price);
                    if (returnedItem.barcodeInfo.Barcode != null) {
                        epsonPrinter.addTextAndNL(returnedItem.barcodeInfo.Barcode);
                    }
                }
                // The payment name comes from the first payment only. An empty payments list
                // throws here, and the catch below turns that into onError with the exception
                // message. netValue is printed on both the total row and the payment row.
                epsonPrinter.addTotal(context.getString(R.string.GeneralTOTAL), shoppingCart.payments.get(0).Name, shoppingCart.netValue);

                if (State.Instance.contactFiscalCodeForTransaction != null) {
                    epsonPrinter.addContactFiscalCode(State.Instance.contactFiscalCodeForTransaction);
                }
                epsonPrinter.addText(epsonPrinter.newLine);
                epsonPrinter.addTransactionAndDate(activity.getString(R.string.GeneralReceiptTrNumber, State.Instance.newTransactionNumber, Settings.Instance.cashRegister));
                // For optical clients the medical device total is recomputed from this cart, and
                // its legend prints only when that total is non-zero.
                if (Settings.Instance.storeSetup.IsOpticalClient) {
                    calculateMedicalDeviceTotal(shoppingCart);
                    addMedicalDeviceTotalsMessagesToList();
                }
                epsonPrinter.addText(epsonPrinter.newLine);
                epsonPrinter.addFooter(State.Instance.footerLines);
                epsonPrinter.addText(epsonPrinter.newLine);
                epsonPrinter.addSymbol(State.Instance.transactionBarcode);
                epsonPrinter.endReceipt();

                // Returns once the data is sent. Whether the print itself succeeded is reported
                // later by receiveListener.
                epsonPrinter.connectAndPrint();

            } catch (final Exception ex) {
                // Failures while building or sending the job land here. The activity parameter,
                // not the field that was just cleared, posts the message.
                this.activity = null;
                Log.e(TAG, "printShoppingCartReceipt: error printing", ex);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPrintListener.onError(ex.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Sums netRowValue over items whose fiscalExpenseTypeCode is AD or AA, skipping items with a
     * null code. For example, rows of 30.0 (AD), 20.0 (AA) and 15.0 (no code) give 50.0.
     */
    private void calculateMedicalDeviceTotal(ShoppingCart shoppingCart) {
        totalMedicalDevicesValue = 0.0d;

        for (ShoppingCartItem item : shoppingCart.cartItems)
            if (item.fiscalExpenseTypeCode != null && (item.fiscalExpenseTypeCode.equals(FISCALEXPENSETYPE_AD) || item.fiscalExpenseTypeCode.equals(FISCALEXPENSETYPE_AA)))
                totalMedicalDevicesValue += item.netRowValue;
    }

    private void addMedicalDeviceTotalsMessagesToList() throws Epos2Exception {
        // A zero total, such as a cart with no AD or AA items, prints no legend at all.
        if (totalMedicalDevicesValue != 0) {
            epsonPrinter.addTextAndNL("\n");
            epsonPrinter.addTextAndNL("------------------------------");
            epsonPrinter.addTextAndNL("(DM)=DISPOSITIVO MEDICO");
            epsonPrinter.addTextAndNL("Prod. con marcatura CE");
            epsonPrinter.addTextAndNL("dir. 93/42/CEE e ss.mm");
            epsonPrinter.addTextAndNL("------------------------------");
            epsonPrinter.addTextAndNL("Valore tot. detraibile nella");
            // The total is formatted with Util.doubleToStringUnsigned and followed by the default
            // currency code.
            epsonPrinter.addTextAndNL(String.format("dich. dei redditi: %s %s", Util.doubleToStringUnsigned(totalMedicalDevicesValue), State.Instance.defaultCurrencyCode));
            epsonPrinter.addTextAndNL("------------------------------");
        }
    }

    @Override
    public void printElectronicPaymentReceipt(Activity activity, ElectronicPaymentResponse electronicPaymentResponse, final OnPrintListener onPrintListener) {
        this.activity = activity;
        this.onPrintListener = onPrintListener;

        // A null Ticket is treated like a missing printer: the error is reported and nothing is
        // queued.
        if (epsonPrinter == null || epsonPrinter.printer == null || electronicPaymentResponse.Ticket == null) {
            this.activity = null;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPrintListener.onError("Error occurred");
                }
            });
        } else {
            try {
                // The ticket is split on CRLF pairs only, so a lone "\n" stays inside a line.
                String[] lines = electronicPaymentResponse.Ticket.split("\r\n");

                epsonPrinter.beginReceipt();

                // Two passes build two copies in one job: pass 0 is the customer copy, and pass 1
                // is the store copy with a signature line. Each pass ends with its own cut feed,
                // which is why endReceipt is not used here.
                for (int i = 0; i < 2; i++) {
                    epsonPrinter.addText(epsonPrinter.newLine);
                    epsonPrinter.alignToLeft();
                    if (i == 1) { // Print store copy
                        epsonPrinter.addTextAndNL(activity.getString(R.string.PrinterStoreCopy));
                    } else { // Print customer copy
                        epsonPrinter.addTextAndNL(activity.getString(R.string.PrinterClientCopy));
                    }
                    epsonPrinter.addText(epsonPrinter.newLine);
                    for (String line : lines) {
                        epsonPrinter.addTextAndNL(line);
                    }

                    epsonPrinter.addText(epsonPrinter.newLine);
                    if (i == 1) { // Print signature for store copy
                        epsonPrinter.addTextAndNL(activity.getString(R.string.PrinterCustomerSignature));
                        epsonPrinter.addText(epsonPrinter.newLine);
                    }
                    // Each copy carries the transaction number and the current date.
                    epsonPrinter.addTransactionAndDate(activity.getString(R.string.GeneralReceiptTrNumber, State.Instance.newTransactionNumber, Settings.Instance.cashRegister));
                    epsonPrinter.addText(epsonPrinter.newLine);
                    epsonPrinter.addCutFeed();
                }

                epsonPrinter.connectAndPrint();

            } catch (final Exception ex) {
                this.activity = null;
                Log.e(TAG, "printElectronicPaymentReceipt: error printing", ex);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPrintListener.onError(ex.getMessage());
                    }
                });
            }
        }
    }

    @Override
    public void printElectronicPaymentError(Activity activity,ElectronicPaymentResponse electronicPaymentResponse, Double total, final OnPrintListener onPrintListener) {
        this.activity = activity;
        this.onPrintListener = onPrintListener;

        // A null Ticket is reported as an error before any command is queued.
        if (epsonPrinter == null || epsonPrinter.printer == null || electronicPaymentResponse.Ticket == null) {
            this.activity = null;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPrintListener.onError("Error occurred");
                }
            });
        } else {
            try {
                String[] lines = electronicPaymentResponse.Ticket.split("\r\n");

                epsonPrinter.beginReceipt();

                epsonPrinter.addText(epsonPrinter.newLine);
                epsonPrinter.alignToLeft();
                // Ticket lines are picked by fixed index, each behind a length check, so a shorter
                // ticket just omits them. Index 3 prints at double height (size 1,2) and index 9
                // at normal size.
                epsonPrinter.changeTextSize(1, 2);
                if (lines.length > 3) {
                    epsonPrinter.addTextAndNL(lines[3]);
                }
                epsonPrinter.changeTextSize(1, 1);
                if (lines.length > 9) {
                    epsonPrinter.addTextAndNL(lines[9]);
                }


                // The terminal id comes from Settings. PAN and STAN print with an empty value when
                // they are null, so their labels always appear.
                epsonPrinter.addTextAndNL("TML: " + Settings.Instance.terminalId);
                if (electronicPaymentResponse.Pan != null) {
                    epsonPrinter.addTextAndNL("PAN: " + electronicPaymentResponse.Pan);
                } else {
                    epsonPrinter.addTextAndNL("PAN: ");
                }

                epsonPrinter.addTextAndNL("SCAD. xx/xx/xx");
                if (electronicPaymentResponse.Stan != null) {
                    epsonPrinter.addTextAndNL("STAN: " + electronicPaymentResponse.Stan);
                } else {
                    epsonPrinter.addTextAndNL("STAN: ");
                }
                epsonPrinter.addText(epsonPrinter.newLine);

                // total.toString() uses Double's own formatting, so 12.5 prints as "12.5" with no
                // second decimal.
                epsonPrinter.addTextAndNL(State.Instance.defaultCurrencyCode + " " + total.toString());
                epsonPrinter.addText(epsonPrinter.newLine);

                // Emphasis (the third argument) is on only around the boxed index-25 line and is
                // switched off after it, so it does not spread to the lines that follow.
                epsonPrinter.changeTextStyle(0, 0, 1, 0);

                if (lines.length > 25) {
                    epsonPrinter.addTextAndNL("************************");
                    epsonPrinter.addTextAndNL(lines[25]);
                    epsonPrinter.addTextAndNL("************************");
                }

                epsonPrinter.changeTextStyle(0,0,0,0);
                epsonPrinter.addText(epsonPrinter.newLine);

                // The cut is added here because this layout does not go through endReceipt.
                epsonPrinter.addCutFeed();
                epsonPrinter.connectAndPrint();

            } catch (final Exception ex) {
                this.activity = null;
                Log.e(TAG, "printElectronicPaymentReceipt: error printing", ex);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPrintListener.onError(ex.getMessage());
                    }
                });
            }
        }
    }

    @Override
    public void printShoppingCartRefund(Activity activity, ShoppingCart shoppingCart, OnPrintListener onPrintListener) {
        onPrintListener.onError("Print not implemented yet.");
    }

    @Override
    public void printShoppingCartGiftReceipt(final Activity activity, Receipt receipt, List<Movement> movements, PaymentType paymentType,
                                             final OnPrintListener onPrintListener) {
        this.activity = activity;
        this.onPrintListener = onPrintListener;

        // Unlike the other print methods, this one returns early instead of using an else branch;
        // the effect is the same.
        if (epsonPrinter == null || epsonPrinter.printer == null) {
            this.activity = null;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPrintListener.onError("Error occurred");
                }
            });
            return;
        }

        try {
            epsonPrinter.beginReceipt();
            epsonPrinter.addHeaders(State.Instance.headerLines);
            epsonPrinter.addCurrency();
            // Only movements with a positive quantity are printed, and without prices, so returned
            // items never appear on a gift receipt.
            for (Movement movement : movements) {
                if (movement.Quantity > 0) {
                    epsonPrinter.addProductWithoutPrice(movement.BarcodeInfo.Name, movement.Quantity);
                }
            }
            epsonPrinter.addText(epsonPrinter.newLine);
            // The total label, the payment type name and the change label print with no amounts.
            epsonPrinter.addTotalWithoutPrice(activity.getString(R.string.GeneralTOTAL), paymentType.Name);
            // The fiscal code is printed only when it is present and non-empty.
            if (receipt.FiscalCode != null && !receipt.FiscalCode.isEmpty()) {
                epsonPrinter.addContactFiscalCode(receipt.FiscalCode);
            }
            epsonPrinter.addText(epsonPrinter.newLine);
            epsonPrinter.addTransactionAndDate(activity.getString(R.string.GeneralReceiptTrNumber, State.Instance.newTransactionNumber, Settings.Instance.cashRegister));
            epsonPrinter.addText(epsonPrinter.newLine);
            epsonPrinter.addFooter(State.Instance.footerLines);
            epsonPrinter.addText(epsonPrinter.newLine);
            // The symbol encodes the stored receipt's barcode rather than State's current
            // transaction barcode.
            epsonPrinter.addSymbol(receipt.ReceiptBarcode);
            epsonPrinter.endReceipt();

            epsonPrinter.connectAndPrint();
        } catch (final Exception ex) {
            this.activity = null;
            Log.e(TAG, "printGiftReceipt: error printing", ex);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPrintListener.onError(ex.getMessage());
                }
            });
        }
    }

    /**
     * Reports the printer as idle without contacting it, calling the listener synchronously on the
     * caller's thread.
     */
    @Override
    public void isPrinterIdle(Activity activity, GetPrinterStatusListener getPrinterStatusListener) {
        PrinterStatus printerStatus = new PrinterStatus();
        printerStatus.isPrinterStateIdle = true;
        getPrinterStatusListener.onFinish(printerStatus);
    }

    @Override
    public void printVoucherNonFiscal(Activity activity, VoucherInfo voucherInfo, String descriptionForSecondCopy, OnPrintListener onPrintListener) {
        onPrintListener.onError("Print not implemented yet.");
    }

    @Override
    public void getFiscalPrinterSerialNumber(Context context) {
    }


    /**
     * Connects, reads the status and returns true only when the printer reports a connection and
     * NO_ERR. Any exception yields false. On the normal path disconnect also clears the command
     * buffer.
     */
    public boolean testConnection() {
        boolean success = false;

        if (epsonPrinter == null || epsonPrinter.printer == null) {
            this.activity = null;

            return false;
        } else {
            try {
                try {
                    epsonPrinter.connect();

                    PrinterStatusInfo status = epsonPrinter.getStatus();

                    if (status.getConnection() == com.epson.epos2.printer.Printer.TRUE && status.getErrorStatus() == com.epson.epos2.printer.Printer.NO_ERR) {
                        success =  true;
                    }

                    epsonPrinter.disconnect();

                    return success;

                } catch (Epos2Exception e) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Wraps one SDK Printer and its target address. Commands build up in the SDK's command buffer
     * until connectAndPrint sends them. printerColumns drives the padding in getProductString and
     * getReturnString and is refreshed by beginReceipt.
     */
    class EpsonPrinter implements Serializable {
        /**
         * Barcode module width and height, used only by addBarcode.
         */
        int barcodeWidth = 2;
        int barcodeHeight = 48;
        /**
         * Stays 48 until setPrinterColumns finds an entry for the selected font.
         */
        int printerColumns = 48;
        String newLine = "\n";
        String target;
        com.epson.epos2.printer.Printer printer;


        private EpsonPrinter(ReceiveListener receiveListener) throws Epos2Exception {
            // Series and address are read from Settings once, at construction, so later changes to
            // Settings do not reach this wrapper.
            printer = new com.epson.epos2.printer.Printer(Settings.Instance.printerSeries, 0, context);
            target = Settings.Instance.printerAddress;
            printer.setReceiveEventListener(receiveListener);
        }

        private EpsonPrinter(String printerAddress, Integer printerSeries, ReceiveListener receiveListener) throws Epos2Exception {
            printer = new com.epson.epos2.printer.Printer(printerSeries, 0, context);
            target = printerAddress;
            printer.setReceiveEventListener(receiveListener);
        }

        /**
         * Looks up the column count for the chosen font in the PrinterData.fonts row for the
         * configured series. If the font index is past the end of the row, the previous value
         * stays; for a row of {48, 64}, font 1 gives 64 columns and font 2 keeps the old width.
         */
        private void setPrinterColumns() {
            int selectedFont = Settings.Instance.printerFont;
            int[] fonts = PrinterData.fonts[Settings.Instance.printerSeries];
            if (fonts.length > selectedFont) {
                printerColumns = fonts[selectedFont];
            }
        }

        /**
         * The SDK font argument is the stored index plus one, so index 0 is passed as
         * addTextFont(1).
         */
        private void setFont() throws Epos2Exception {
            int selectedFont = Settings.Instance.printerFont;
            printer.addTextFont(selectedFont+1);
        }

        private void alignToCenter() throws Epos2Exception {
            printer.addTextAlign(com.epson.epos2.printer.Printer.ALIGN_CENTER);
        }

        private void alignToLeft() throws Epos2Exception {
            printer.addTextAlign(com.epson.epos2.printer.Printer.ALIGN_LEFT);
        }

        private void alignToRight() throws Epos2Exception {
            printer.addTextAlign(com.epson.epos2.printer.Printer.ALIGN_RIGHT);
        }

        private void changeTextSize(int width, int height) throws Epos2Exception {
            printer.addTextSize(width, height);
        }

        private void changeTextStyle(int reverse, int ul, int em, int color) throws Epos2Exception {
            printer.addTextStyle(reverse, ul, em, color);
        }

        private void addCutFeed() throws Epos2Exception {
            printer.addCut(com.epson.epos2.printer.Printer.CUT_FEED);
        }

        /**
         * Every helper that prints a whole line goes through here and appends newLine.
         */
        private void addTextAndNL(String string) throws Epos2Exception {
            printer.addText(string + newLine);
        }

        private void addText(String string) throws Epos2Exception {
            printer.addText(string);
        }

        /**
         * Each list element becomes one printed line, and an empty list prints nothing.
         */
        private void addArray(List<String> array) throws Epos2Exception {
            for (String item : array) {
                addTextAndNL(item);
            }
        }

        /**
         * Must run first for each receipt. The column count set here drives later padding, so any
         * content queued before it uses the previous width.
         */
        private void beginReceipt() throws Epos2Exception {
            setPrinterColumns();
            setFont();
        }

        /**
         * Headers are centered, then alignment goes back to left so the content after them is not
         * centered.
         */
        private void addHeaders(List<String> headers) throws Epos2Exception {
            alignToCenter();
            addArray(headers);
            alignToLeft();
        }

        private void addFooter(List<String> footer) throws Epos2Exception {
            alignToCenter();
            addArray(footer);
            alignToLeft();
        }

        /**
         * The currency code prints right-aligned on its own line before the items.
         */
        private void addCurrency() throws Epos2Exception {
            alignToRight();
            addTextAndNL(State.Instance.defaultCurrencyCode);
        }

        /**
         * The amount is negated before it reaches the price formatter.
         */
        private void addDiscount(Double discount) throws Epos2Exception {
            alignToLeft();
            addTextToLeftAndPriceToRight("  " + context.getString(R.string.GeneralDiscount), discount * (-1));
        }

        /**
         * When the absolute quantity is not 1, a "quantity x unit price" line comes before the
         * row; quantity -1, like 1, gets no such line. The row value is quantity * price and keeps
         * the sign of the quantity, so 3 at 2.0 gives 6.0.
         */
        private void addProduct(String string, Double quantity, Double price) throws Epos2Exception {
            alignToLeft();
            double absQuantity = Math.abs(quantity);
            if (absQuantity != 1) {
                String qTimesP = Util.doubleToStringUnsigned(absQuantity) + " x " + Util.doubleToStringUnsigned(price);
                addTextAndNL(qTimesP);
            }
            addTextToLeftAndPriceToRight(string, quantity * price);
        }

        /**
         * A return banner line first, then the usual product row.
         */
        private void addRefundItem(String refundMessage, String name, double qty, double price) throws Epos2Exception {
            addReturnText(refundMessage);
            addProduct(name, qty, price);
        }

        private void addReturnText(String msg) throws Epos2Exception {
            alignToLeft();
            addTextAndNL(getReturnString(msg));
        }

        /**
         * quantity is unboxed for the comparison with 1, so a null quantity throws. For any value
         * other than 1, a line with the quantity and "x" comes before the name.
         */
        private void addProductWithoutPrice(String name, Double quantity) throws Epos2Exception {
            alignToLeft();
            if (quantity != 1) {
                String q = Util.doubleToStringUnsigned(quantity) + " x";
                addTextAndNL(q);
            }
            addTextAndNL(name);
        }

        private void addTextToLeftAndPriceToRight(String text, Double price) throws Epos2Exception {
            addTextAndNL(getProductString(text, price));
        }

        /**
         * The total row prints at double height (size 1,2), and the size is then restored. The
         * payment row repeats netValue, and change is always printed as 0.
         */
        private void addTotal(String total, String paymentName, Double netValue) throws Epos2Exception {
            changeTextSize(1, 2);
            addTextToLeftAndPriceToRight(total, netValue);
            changeTextSize(1, 1);
            addText(newLine);
            addTextToLeftAndPriceToRight(paymentName, netValue);
            addTextToLeftAndPriceToRight(context.getString(R.string.GeneralCHANGE), 0d);
        }

        /**
         * Same layout as addTotal, with the labels printed without amounts.
         */
        private void addTotalWithoutPrice(String total, String paymentName) throws Epos2Exception {
            alignToLeft();
            changeTextSize(1, 2);
            addTextAndNL(total);
            changeTextSize(1, 1);
            addText(newLine);
            addTextAndNL(paymentName);
            addTextAndNL(context.getString(R.string.GeneralCHANGE));
        }

        private void addContactFiscalCode(String code) throws Epos2Exception {
            alignToLeft();
            addTextAndNL(context.getString(R.string.GeneralFiscalCode) + " " + code);
        }


        /**
         * Centers the barcode with its human-readable text below in FONT_A, sized by the
         * barcodeWidth and barcodeHeight fields, then goes back to left alignment.
         */
        private void addBarcode(String codeString, int barcodeType) throws Epos2Exception {
            alignToCenter();
            printer.addBarcode(codeString, barcodeType, com.epson.epos2.printer.Printer.HRI_BELOW, com.epson.epos2.printer.Printer.FONT_A, barcodeWidth, barcodeHeight);
            addText(newLine);
            alignToLeft();
        }

        /**
         * Centers the symbol, then prints a spaced human-readable copy in FONT_B. Afterwards
         * setFont restores the configured font and left alignment is restored.
         */
        private void addSymbol(String codeString) throws Epos2Exception {
            alignToCenter();
            printer.addSymbol(codeString, 3, -2, 5, 5, 5);
            addText(newLine);

            // Human-readable code below the symbol, characters separated by spaces
            StringBuilder barcodeString = new StringBuilder(" ");

            // For example, "A1B" becomes " A 1 B ": a leading space plus a space after each
            // character.
            for(int i = 0; i < codeString.length(); i++)
            {
                char val = codeString.charAt(i);
                barcodeString.append(val).append(" ");
            }
            printer.addTextFont(com.epson.epos2.printer.Printer.FONT_B);
            // No newline is added here; the newline queued by endReceipt ends this line.
            addText(barcodeString.toString());
            setFont();
            alignToLeft();
        }

        private void addTransactionAndDate(String transactionString) throws Epos2Exception {
            alignToLeft();
            addTextAndNL(transactionString);
            // The date is the moment the receipt is built, formatted by Util.
            addTextAndNL(Util.dateToNormalLongDateString(new Date()));
        }

        /**
         * Queues a centered blank line, goes back to left alignment and adds the final cut feed.
         */
        private void endReceipt() throws Epos2Exception {
            alignToCenter();
            addText(newLine);
            alignToLeft();
            addCutFeed();
        }

        /**
         * Returns false when the configured series appears in InsufficientPaperWidthPrintersIndex,
         * and true otherwise, including when that list is empty.
         */
        private boolean isShoppingCartBarcodeEnabled() {
            for (int seriesIndex : PrinterData.InsufficientPaperWidthPrintersIndex) {
                if (seriesIndex == Settings.Instance.printerSeries) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Pads the text so the price ends at the right margin. nameWidth keeps valueWidth + 1
         * columns free for the price. With 48 columns nameWidth is 37, so a 40-character name is
         * cut to 37; if the price formats as "12.50", that leaves 48 - 37 - 5 = 6 spaces, for a
         * 48-character line.
         */
        private String getProductString(String text, Double price) {
            int valueWidth = 10; // width reserved for the price
            int nameWidth = printerColumns - valueWidth - 1;

            String valueString = Util.doubleToStringUnsigned(price);
            if (text.length() > nameWidth) {
                text = text.substring(0, nameWidth);
            }

            // The gap is computed from the real text and price lengths, not from valueWidth, so
            // short prices get more spaces.
            int spaceWidth = printerColumns - text.length() - valueString.length();
            char[] chars = new char[spaceWidth];
            Arrays.fill(chars, ' ');

            String spaceString = new String(chars);

            return text + spaceString + valueString;
        }

        /**
         * Centers msg between the arrow strings, which are 9 characters each. With 48 columns and
         * a 4-character msg: 48 - (18 + 4) = 26, giving 13 spaces on each side and a 48-character
         * line. An odd remainder loses a column (25 gives 12 per side, 47 characters), and a
         * remainder of 1 or less adds no padding.
         */
        private String getReturnString(String msg) {
            String rightString = "> > > > >";
            String leftString = "< < < < <";

            String spaceString = "";
            int availableSpace = printerColumns - (rightString.length() * 2 + msg.length());
            if (availableSpace > 1) {
                char[] chars = new char[availableSpace /2];
                Arrays.fill(chars, ' ');

                spaceString = new String(chars);
            }


            return rightString + spaceString + msg + spaceString + leftString;
        }

        private void connect() throws Epos2Exception {
            // Connects to the stored target with the SDK's default timeout parameter.
            printer.connect(target, com.epson.epos2.printer.Printer.PARAM_DEFAULT);
        }

        private void beginTransaction() throws Epos2Exception {
            printer.beginTransaction();
        }

        private void endTransaction() throws Epos2Exception {
            printer.endTransaction();
        }

        private PrinterStatusInfo getStatus() {
            return printer.getStatus();
        }

        private void print() throws Epos2Exception {
            // Sends the buffered commands, with 5000 as the timeout passed to sendData.
            printer.sendData(5000);
        }

        /**
         * Disconnects, then empties the command buffer so queued commands do not carry into the
         * next job.
         */
        private void disconnect() throws Epos2Exception {
            printer.disconnect();
            printer.clearCommandBuffer();
        }

        /**
         * Runs the steps in order: connect, status check, begin transaction, send, end
         * transaction. Each failing step undoes the steps before it and rethrows a wrapped
         * Epos2Exception, which the caller's catch reports. On success the connection stays open
         * until receiveListener disconnects.
         */
        private void connectAndPrint() throws Epos2Exception {
            try {
                connect();
            } catch (Epos2Exception e) {
                // No connection is open at this point, so only the command buffer is cleared.
                printer.clearCommandBuffer();
                throw new Epos2Exception("Error occurred at connection", e);
            }

            PrinterStatusInfo status = getStatus();

            // Needs a connection of TRUE and an error status of NO_ERR. Otherwise it disconnects,
            // which also clears the buffer, and throws ERR_FAILURE.
            if (status.getConnection() != com.epson.epos2.printer.Printer.TRUE || status.getErrorStatus() != com.epson.epos2.printer.Printer.NO_ERR) {
                disconnect();
                throw new Epos2Exception("Error occurred at printer status", Epos2Exception.ERR_FAILURE);
            }

            try {
                beginTransaction();
            } catch (Epos2Exception e) {
                disconnect();
                throw new Epos2Exception("Error occurred at begin transaction", e);
            }

            try {
                print();
            } catch (Epos2Exception e) {
                // The transaction is ended before disconnecting, in reverse order of setup.
                endTransaction();
                disconnect();
                throw new Epos2Exception("Error occurred at print", e);
            }

            endTransaction();
        }
    }
}
