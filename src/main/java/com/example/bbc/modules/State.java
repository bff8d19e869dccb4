/*
 * Each public method ties one RequestType to a body, an answer type and an AnswerHandler. The body
 * is built either by args or from a request model. Most methods pass these to call, which uses the
 * data-source URL and the 30 s timeout, while device tests, payments and login go directly to
 * request with their own URL or timeout. request runs the HTTP exchange on a new daemon thread.
 * Then, on the main thread, it runs the handler, which may check the answer, store it in this
 * instance's shared fields or pass it on unchanged, and finally calls the OnRequestListener.
 * Within this class the shared lists are changed only by those UI-thread handlers.
 */
package com.example.bbc.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.example.bbc.dataModels.Appointment;
import com.example.bbc.dataModels.Attachment;
import com.example.bbc.dataModels.CheckOpenDayClosureRequest;
import com.example.bbc.dataModels.City;
import com.example.bbc.dataModels.CheckOpenDayClosureResponse;
import com.example.bbc.dataModels.ClinicalParameter;
import com.example.bbc.dataModels.ClinicalStatus;
import com.example.bbc.dataModels.Commission;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.ContactBestseller;
import com.example.bbc.dataModels.Country;
import com.example.bbc.dataModels.CreateOpenDayClosureRequest;
import com.example.bbc.dataModels.CreateVoucherRequest;
import com.example.bbc.dataModels.CreateVoucherResponse;
import com.example.bbc.dataModels.DecodeBarcodeRequest;
import com.example.bbc.dataModels.DecodeBarcodeResult;
import com.example.bbc.dataModels.DefaultJobRequest;
import com.example.bbc.dataModels.DefaultResult;
import com.example.bbc.dataModels.DiscountCause;
import com.example.bbc.dataModels.Document;
import com.example.bbc.dataModels.DocumentType;
import com.example.bbc.dataModels.ElectronicPaymentResponse;
import com.example.bbc.dataModels.EntranceGoodsDetail;
import com.example.bbc.dataModels.ExportProductContainerRequest;
import com.example.bbc.dataModels.GetLabelForProductRequest;
import com.example.bbc.dataModels.GetLabelForProductResponse;
import com.example.bbc.dataModels.InvoiceData;
import com.example.bbc.dataModels.InvoiceRequest;
import com.example.bbc.dataModels.Job;
import com.example.bbc.dataModels.JobDetail;
import com.example.bbc.dataModels.LabelType;
import com.example.bbc.dataModels.Location;
import com.example.bbc.dataModels.Movement;
import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.dataModels.PickingItem;
import com.example.bbc.dataModels.ProducerView;
import com.example.bbc.dataModels.ProductContainer;
import com.example.bbc.dataModels.ProductContainerDetail;
import com.example.bbc.dataModels.ProductContainerType;
import com.example.bbc.dataModels.ProductFamily;
import com.example.bbc.dataModels.ProductImage;
import com.example.bbc.dataModels.ProductSubfamily;
import com.example.bbc.dataModels.PromoShoppingCart;
import com.example.bbc.dataModels.Receipt;
import com.example.bbc.dataModels.RegisterUserResponse;
import com.example.bbc.dataModels.ReturnProductReason;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.dataModels.StartJobRequest;
import com.example.bbc.dataModels.Store;
import com.example.bbc.dataModels.TransactionResponse;
import com.example.bbc.dataModels.UserValidationResponse;
import com.example.bbc.dataModels.ValidateVoucherRequest;
import com.example.bbc.dataModels.ValidateVoucherResponse;
import com.example.bbc.dataModels.WSBarcodeInfo;
import com.example.bbc.dataModels.WSProductView;
import com.example.bbc.dataModels.WSStylesView;
import com.example.bbc.dataModels.WorkOrder;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.ShoppingCartListener;
import com.example.bbc.ipos.R;
import com.example.bbc.utility.Parser;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;
import java.util.UUID;

/*
 * The app's state and its back-office client. Every call is `POST <data source>/<Operation>` (data source =
 * Settings.dataSource, "http://" added when it has no scheme) with a JSON body, run on a background thread; the
 * answer (JSON, read with Parser.gson: dates "yyyy-MM-dd'T'HH:mm:ss", UUIDs as strings, Bitmaps as base64 PNG)
 * reaches the listener on the UI thread. HTTP status >= 300 -> onError(answer text, or "HTTP <code>").
 * A body "{a, b}" is a JSON object with those keys, plus storeId, cashRegister, userId taken from Settings
 * (a call's own key of the same name wins); null values are left out. "model" = the request model as JSON.
 * DefaultResult answers: ResultCode 0 (or absent) = done, anything else = onError(ResultMessage).
 *
 * Operation                   body                                      answer (listener gets / fills)
 * ValidateUser                {username, password, isMobileApp}         UserValidationResponse + "AvailableModules": [String] (fills Settings.availableModules)
 * ResendValidationEmail       {email, userId}                           DefaultResult
 * RegisterUser                {companyName, vatCode, city, phone, email, password}  RegisterUserResponse
 * GetAvailableModules         {}                                        [String] (Settings.availableModules)
 * LoadStore                   {}                                        Store (fills store; gets Boolean)
 * LoadCountries               {}                                        [Country] (countries)
 * CheckOpenDayClosure         CheckOpenDayClosureRequest                CheckOpenDayClosureResponse
 * CreateOpenDayClosure        CreateOpenDayClosureRequest               DefaultResult
 * TestWSConnection            {storeId} to the data source given        String
 * LoadContacts                {top, skip, filter}                       [Contact] (contacts)
 * LoadContact                 {contactId}                               Contact or null
 * DeleteContact               Contact                                   DefaultResult
 * CountDocuments              {contactId}                               Integer
 * CountAppointments           {contactId}                               Integer
 * LoadReceiptsByContact       {contactId}                               [Receipt] (receipts)
 * LoadReceiptsByDay           {day: "yyyyMMdd"}                         [Receipt] (receipts)
 * LoadWorkOrders              {contactId, top, skip, filter}            [WorkOrder] (workOrders)
 * LoadLastClinicalStatus      {contactId}                               ClinicalStatus or null
 * LoadContactBestsellers      {contactId}                               [ContactBestseller], largest first
 * LoadAppointments            {contactId}                               [Appointment]
 * DeleteAppointment           Appointment                               DefaultResult
 * LoadClinicalStatuses        {top, skip, contactId}                    [ClinicalStatus] (clinicalStatuses)
 * LoadClinicalParameters      {}                                        [ClinicalParameter] (clinicalParameters)
 * GetLastClinicalStatusNumber {}                                        Integer or null
 * AddClinicalStatus           ClinicalStatus                            DefaultResult
 * ModifyClinicalStatus        ClinicalStatus                            DefaultResult
 * LoadProductFamilies         {filter}                                  [ProductFamily] (productFamilies)
 * LoadProductSubfamilies      {productFamilyId, filter}                 [ProductSubfamily] (productSubfamilies)
 * LoadProductsView            {top, skip, productFamilyId, productSubfamilyId, orderBy, filter, field, producerIds}  [WSProductView] (products)
 * LoadProducersView           {productFamilyId, productSubfamilyId, filter}  [ProducerView]
 * LoadBarcodeInfo             {productId}                               WSBarcodeInfo
 * LoadBarcodeInfoByBarcode    {barcode}                                 WSBarcodeInfo or null
 * LoadStylesView              {productId}                               [WSStylesView] (styles)
 * LoadProductImages           {productId}                               [ProductImage] (productImages)
 * DecodeBarcode               DecodeBarcodeRequest                      DecodeBarcodeResult (ResultObject: the typed object)
 * ValidateBarcode             {barcode}                                 Boolean
 * ApplyPromoEngine            PromoShoppingCart                         PromoShoppingCart (Items in the same order)
 * LoadDiscountCauses          {}                                        [DiscountCause] (discountCauses)
 * ValidateFiscalCode          {fiscalCode}                              Boolean
 * GetNextTransactionNumber    {}                                        {TransactionNumber: int, TransactionBarcode: String} (newTransactionNumber, transactionBarcode)
 * GetNextProgressive          {progressiveType}                         Integer (newCreditNoteNumber)
 * SaveTransaction             PromoShoppingCart                         TransactionResponse (transactionId; no TransactionId = error)
 * LoadPaymentTypes            {}                                        [PaymentType] (payments)
 * CreateVoucher               CreateVoucherRequest                      CreateVoucherResponse
 * ValidateVoucher             ValidateVoucherRequest                    ValidateVoucherResponse
 * GetReturnProductReasons     {}                                        [ReturnProductReason] (returnProductReasons)
 * LoadMovements               {receiptId} or {contactId, families}      [Movement]
 * LoadCommissions             {fromDay, toDay: "yyyyMMdd"}              [Commission] or null
 * LoadDocuments               {contactId, documentId}                   [Document] (BinaryData filled when documentId is given)
 * GetLabelForProduct          GetLabelForProductRequest                 GetLabelForProductResponse
 * LoadLabelTypes              {labelTypeId}                             [LabelType] (labelTypes)
 * ExportProductContainer      ExportProductContainerRequest             [String] rejected barcodes
 * LoadLocation                {barcode}                                 Location or null
 * CountJobs                   {}                                        Integer
 * LoadProductContainerTypes   {}                                        [ProductContainerType] (productContainerTypes)
 * AddJob                      Job                                       Job
 * LoadJobs                    {}                                        [Job]
 * StartJob                    StartJobRequest                           DefaultResult
 * LoadEntranceGoodsDetails    {entranceGoodsId}                         [EntranceGoodsDetail]
 * RoutePickingJob             DefaultJobRequest                         [PickingItem] in route order
 * LoadJobDetails              DefaultJobRequest                         [JobDetail]
 * SaveJob                     Job                                       DefaultResult
 * LoadProductContainer        {barcode}                                 ProductContainer or null
 * LoadContainerDetails        {details: [ProductContainerDetail]}      [WSBarcodeInfo]
 * SaveContact                 Contact                                   Contact (as saved) or null
 * LoadCities                  {}                                        [City] (the contact edit screens' city suggestions)
 * SaveAppointment             Appointment                               DefaultResult
 * LoadDocumentTypes           {}                                        [DocumentType]
 * AddDocument                 Attachment                                DefaultResult
 * LoadReceipt                 {receiptId}                               Receipt or null
 * CreateInvoice               InvoiceRequest                            InvoiceData or null
 * Fills: the list is replaced (skip 0 or no paging) or appended (skip > 0); the listener gets Boolean "rows came".
 *
 * Devices (not the data source):
 * Fiscal printer (sendXmlToPrinter, testFiscalPrinterConnection): POST http://<address>/cgi-bin/fpmate.cgi, text/xml,
 *   the SOAP envelope EpsonFiscalPrinter builds; the answer is the printer's XML (<response success="true" ...>).
 * Payment terminal web service (sendElectronicPayment, testPaymentTerminalConnection): POST <terminal WS>/SendElectronicPayment
 *   {terminalIp, terminalId, amount} -> ElectronicPaymentResponse; <terminal WS>/TestPaymentTerminalConnection (same keys) -> String.
 */
public class State {

    /**
     * Not assigned in this class; every caller reaches it through this static reference.
     */
    public static State Instance;

    /**
     * Milliseconds, applied to both the connect timeout and the read timeout, so a stalled
     * data-source call can wait about 30 s to connect and 30 s per read before onError.
     */
    private static final int TIMEOUT = 30000;
    /**
     * A private object compared by identity, so no parsed answer can ever equal it.
     */
    private static final Object HANDLED = new Object();

    public ShoppingCart shoppingCart = new ShoppingCart();
    public WorkOrder currentWorkOrder;
    public Store store;
    public Contact contactForTransaction;
    public String contactFiscalCodeForTransaction;
    public String lotteryCode;
    public String transactionBarcode;
    /**
     * Both counters start at 0 and are overwritten only by the GetNextTransactionNumber and
     * GetNextProgressive handlers.
     */
    public Integer newTransactionNumber = 0;
    public Integer newCreditNoteNumber = 0;
    /**
     * Set only by saveTransaction's handler, and only after the server returned a non-null id.
     */
    public UUID transactionId;
    public Integer receiptFiscalNumber;
    public Integer zReportNumber;
    public String fiscalPrinterSN;
    public String defaultCurrencyCode = "EUR";
    public String defaultCurrencySymbol = "€";
    public List<String> headerLines = new ArrayList<>();
    public List<String> footerLines = new ArrayList<>();
    public Bitmap tempBitmap;
    public Location defaultPackingLocation;
    public boolean isZebraDevice;

    /**
     * fill clears and refills these lists in place and never reassigns them, so an adapter holding
     * one of these references sees each reload.
     */
    public List<Contact> contacts = new ArrayList<>();
    public List<WorkOrder> workOrders = new ArrayList<>();
    public List<Receipt> receipts = new ArrayList<>();
    public List<ClinicalStatus> clinicalStatuses = new ArrayList<>();
    public List<ClinicalParameter> clinicalParameters = new ArrayList<>();
    public List<Country> countries = new ArrayList<>();
    public List<WSProductView> products = new ArrayList<>();
    public List<ProductFamily> productFamilies = new ArrayList<>();
    public List<ProductSubfamily> productSubfamilies = new ArrayList<>();
    public List<ProductImage> productImages = new ArrayList<>();
    public List<WSStylesView> styles = new ArrayList<>();
    public List<ReturnProductReason> returnProductReasons = new ArrayList<>();
    public List<DiscountCause> discountCauses = new ArrayList<>();
    public List<PaymentType> payments = new ArrayList<>();
    public List<LabelType> labelTypes = new ArrayList<>();
    public List<ProductContainerType> productContainerTypes = new ArrayList<>();

    /**
     * Each constant stands for one exchange. request hands it back in onSuccessfulResponse so one
     * listener can tell calls apart, and operation() turns it into the data-source path and the
     * worker thread's name.
     */
    public enum RequestType {
        RECALCULATE_SHOPPING_CART, RECALCULATE_WORK_ORDER,
        VALIDATE_USER, RESEND_VALIDATION_EMAIL, REGISTER_USER, GET_AVAILABLE_MODULES, LOAD_STORE, LOAD_COUNTRIES,
        CHECK_OPEN_DAY_CLOSURE, CREATE_OPEN_DAY_CLOSURE, TEST_WS_CONNECTION, TEST_FISCAL_PRINTER_CONNECTION,
        TEST_PAYMENT_TERMINAL_CONNECTION, SEND_XML_TO_PRINTER, SEND_ELECTRONIC_PAYMENT,
        LOAD_CONTACTS, LOAD_CONTACT, DELETE_CONTACT, COUNT_DOCUMENTS, COUNT_APPOINTMENTS, LOAD_RECEIPTS_BY_CONTACT,
        LOAD_RECEIPTS_BY_DAY, LOAD_WORK_ORDERS, LOAD_LAST_CLINICAL_STATUS, LOAD_CONTACT_BESTSELLERS, LOAD_APPOINTMENTS,
        DELETE_APPOINTMENT, LOAD_CLINICAL_STATUSES, LOAD_CLINICAL_PARAMETERS, GET_LAST_CLINICAL_STATUS_NUMBER,
        ADD_CLINICAL_STATUS, MODIFY_CLINICAL_STATUS,
        LOAD_PRODUCT_FAMILIES, LOAD_PRODUCT_SUBFAMILIES, LOAD_PRODUCTS_VIEW, LOAD_PRODUCERS_VIEW, LOAD_BARCODE_INFO,
        LOAD_BARCODE_INFO_BY_BARCODE, LOAD_STYLES_VIEW, LOAD_PRODUCT_IMAGES, DECODE_BARCODE, VALIDATE_BARCODE,
        APPLY_PROMO_ENGINE, LOAD_DISCOUNT_CAUSES, VALIDATE_FISCAL_CODE, GET_NEXT_TRANSACTION_NUMBER,
        GET_NEXT_PROGRESSIVE, SAVE_TRANSACTION, LOAD_PAYMENT_TYPES, CREATE_VOUCHER, VALIDATE_VOUCHER,
        GET_RETURN_PRODUCT_REASONS, LOAD_MOVEMENTS, LOAD_COMMISSIONS, LOAD_DOCUMENTS,
        GET_LABEL_FOR_PRODUCT, LOAD_LABEL_TYPES, EXPORT_PRODUCT_CONTAINER,
        LOAD_LOCATION, COUNT_JOBS, LOAD_PRODUCT_CONTAINER_TYPES, ADD_JOB, LOAD_JOBS, START_JOB,
        LOAD_ENTRANCE_GOODS_DETAILS, ROUTE_PICKING_JOB, LOAD_JOB_DETAILS, SAVE_JOB, LOAD_PRODUCT_CONTAINER,
        LOAD_CONTAINER_DETAILS,
        SAVE_CONTACT, SAVE_APPOINTMENT, LOAD_DOCUMENT_TYPES, ADD_DOCUMENT, LOAD_RECEIPT, CREATE_INVOICE,
        LOAD_CITIES;

        // LOAD_STORE -> "LoadStore"
        String operation() {
            StringBuilder operation = new StringBuilder();
            // Each word keeps its first letter and lowercases the rest with Locale.US, so casing
            // rules such as the dotless i cannot change the path. TEST_WS_CONNECTION becomes
            // TestWsConnection this way.
            for (String word : name().split("_"))
                operation.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.US));
            return operation.toString();
        }
    }

    /**
     * T is whatever Gson produced for the call's answer type, or the raw text when that type is
     * null. Any exception thrown here reaches the listener's onError instead of a success.
     */
    private interface AnswerHandler<T> {
        // runs on the UI thread; the value returned goes to the listener (HANDLED: the handler called it)
        Object use(T answer) throws Exception;
    }

    public State() {
        // Compared case-insensitively against the fixed manufacturer string; Build.MANUFACTURER
        // does not change, so it is read once.
        isZebraDevice = "Zebra Technologies".equalsIgnoreCase(Build.MANUFACTURER);
    }

    //****************************************************** LOGIN AND SETUP ******************************************************
    public void validateUser(Context context, String username, String password, boolean isMobileApp, int timeout, OnRequestListener l) {
        // Goes through request instead of call so the caller's timeout applies. The answer is read
        // as a JsonObject because two things come from the same body: the module list and the
        // UserValidationResponse.
        request(RequestType.VALIDATE_USER, dataSourceUrl(RequestType.VALIDATE_USER),
                args("username", username, "password", password, "isMobileApp", isMobileApp), JsonObject.class, timeout, l,
                (JsonObject a) -> {
                    // needed(a) turns an empty body into onError. A missing key yields null, which
                    // the next line turns into an empty module list.
                    List<String> modules = Parser.gson.fromJson(needed(a).get("AvailableModules"), listOf(String.class));
                    Settings.Instance.availableModules = modules == null ? new ArrayList<>() : new ArrayList<>(modules);
                    // The modules are stored before this value is returned, so
                    // Settings.availableModules is current when the listener runs.
                    return Parser.gson.fromJson(a, UserValidationResponse.class);
                });
    }

    public void resendValidationEmail(Context context, String email, String userId, OnRequestListener l) {
        // State::done turns a non-zero ResultCode into onError with the server's message.
        call(RequestType.RESEND_VALIDATION_EMAIL, args("email", email, "userId", userId), DefaultResult.class, l, State::done);
    }

    public void registerUser(Context context, String companyName, String vatCode, String city, String phone, String email, String password, OnRequestListener l) {
        // needed makes an empty body an error instead of a null success.
        call(RequestType.REGISTER_USER, args("companyName", companyName, "vatCode", vatCode, "city", city, "phone", phone, "email", email, "password", password),
                RegisterUserResponse.class, l, State::needed);
    }

    public void getAvailableModules(Context context, OnRequestListener l, Context applicationContext) {
        call(RequestType.GET_AVAILABLE_MODULES, args(), listOf(String.class), l, (List<String> a) -> {
            // needed throws before the assignment, so an empty answer keeps the previous module
            // list; Settings gets a copy, not the list handed to the listener.
            Settings.Instance.availableModules = new ArrayList<>(needed(a));
            return a;
        });
    }

    public void loadStore(Context context, OnRequestListener l) {
        // store is overwritten even by a null answer; the listener then gets false and State.store
        // is null.
        call(RequestType.LOAD_STORE, args(), Store.class, l, (Store a) -> (store = a) != null);
    }

    public void loadCountries(Context context, OnRequestListener l) {
        call(RequestType.LOAD_COUNTRIES, args(), listOf(Country.class), l, (List<Country> a) -> fill(countries, a, 0));
    }

    public void checkOpenDayClosure(Context context, CheckOpenDayClosureRequest request, OnRequestListener l) {
        // The response is passed through as is, so the listener has to read its result fields
        // itself.
        call(RequestType.CHECK_OPEN_DAY_CLOSURE, request, CheckOpenDayClosureResponse.class, l, a -> a);
    }

    public void createOpenDayClosure(Context context, CreateOpenDayClosureRequest request, OnRequestListener l) {
        // Uses a -> a, not done, so a non-zero ResultCode still reaches onSuccessfulResponse and
        // the listener has to check it.
        call(RequestType.CREATE_OPEN_DAY_CLOSURE, request, DefaultResult.class, l, a -> a);
    }

    public void testWSConnection(Context context, String dataSource, String storeId, OnRequestListener l) {
        // The path is written out because operation() would give TestWsConnection. The given
        // dataSource is used instead of Settings.dataSource, and the given storeId, a String,
        // replaces the numeric storeId from Settings in the body.
        request(RequestType.TEST_WS_CONNECTION, base(dataSource) + "/TestWSConnection", args("storeId", storeId), String.class, TIMEOUT, l, State::needed);
    }

    //****************************************************** DEVICES ******************************************************
    public void testFiscalPrinterConnection(Context context, String address, OnRequestListener l) {
        // Sent as a String, so request posts it as text/xml; the printer is only asked for its
        // status.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<s:Body>"
                + "\n<printerCommand>\n<queryPrinterStatus operator=\"1\" statusType=\"1\" />\n</printerCommand>\n</s:Body>\n</s:Envelope>";
        // With a null answer type the handler sees the raw XML. Success is a plain substring test,
        // and the thrown message becomes onError's text. HTTP failures never reach this handler.
        request(RequestType.TEST_FISCAL_PRINTER_CONNECTION, printerUrl(address), xml, null, TIMEOUT, l, (String a) -> {
            if (!a.contains("success=\"true\""))
                throw new Exception(context.getString(R.string.GeneralConnectionFailed));
            return context.getString(R.string.GeneralConnectionEstablished);
        });
    }

    public void sendXmlToPrinter(Context context, String xml, OnRequestListener l) {
        // The printer address is read from Settings at call time; the printer's XML reply reaches
        // the listener unparsed.
        request(RequestType.SEND_XML_TO_PRINTER, printerUrl(Settings.Instance.printerAddress), xml, null, TIMEOUT, l, a -> a);
    }

    public void testPaymentTerminalConnection(Context context, String terminalWS, String terminalIp, String terminalId, double amount, OnRequestListener l) {
        // Built from the given terminal web-service address, not the data source. args still adds
        // storeId, cashRegister and userId next to the terminal keys.
        request(RequestType.TEST_PAYMENT_TERMINAL_CONNECTION, base(terminalWS) + "/TestPaymentTerminalConnection",
                args("terminalIp", terminalIp, "terminalId", terminalId, "amount", amount), String.class, TIMEOUT, l, State::needed);
    }

    public void sendElectronicPayment(Context context, double amount, OnRequestListener l) {
        // 4 * TIMEOUT gives 120000 ms for connecting and again for each read. The terminal's IP
        // and id come from Settings at call time.
        request(RequestType.SEND_ELECTRONIC_PAYMENT, base(Settings.Instance.terminalWS) + "/SendElectronicPayment",
                args("terminalIp", Settings.Instance.terminalIp, "terminalId", Settings.Instance.terminalId, "amount", amount),
                ElectronicPaymentResponse.class, 4 * TIMEOUT, l, a -> a);
    }

    //****************************************************** CONTACTS ******************************************************
    public void loadContacts(Context context, int top, int skip, String filter, OnRequestListener l) {
        // skip goes both to the server and to fill. Skip 0 replaces contacts and skip 20 appends
        // the next page, and a false Boolean tells the listener that the page came back empty.
        call(RequestType.LOAD_CONTACTS, args("top", top, "skip", skip, "filter", filter), listOf(Contact.class), l, (List<Contact> a) -> fill(contacts, a, skip));
    }

    public void loadContact(Context context, String contactId, OnRequestListener l) {
        // An empty body parses to null, which is passed to the listener as a successful null.
        call(RequestType.LOAD_CONTACT, args("contactId", contactId), Contact.class, l, a -> a);
    }

    public void deleteContact(Context context, Contact contact, OnRequestListener l) {
        // The whole Contact is the body; args is not used, so storeId, cashRegister and userId are
        // not added.
        call(RequestType.DELETE_CONTACT, contact, DefaultResult.class, l, State::done);
    }

    public void countDocuments(Context context, String contactId, OnRequestListener l) {
        call(RequestType.COUNT_DOCUMENTS, args("contactId", contactId), Integer.class, l, a -> a);
    }

    public void countAppointments(Context context, String contactId, OnRequestListener l) {
        call(RequestType.COUNT_APPOINTMENTS, args("contactId", contactId), Integer.class, l, a -> a);
    }

    public void loadReceiptsByContact(Context context, String contactId, OnRequestListener l) {
        // receipts is shared with loadReceiptsByDay; each call replaces whatever the other one
        // loaded.
        call(RequestType.LOAD_RECEIPTS_BY_CONTACT, args("contactId", contactId), listOf(Receipt.class), l, (List<Receipt> a) -> fill(receipts, a, 0));
    }

    public void loadReceiptsByDay(Context context, String day, OnRequestListener l) {
        call(RequestType.LOAD_RECEIPTS_BY_DAY, args("day", day), listOf(Receipt.class), l, (List<Receipt> a) -> fill(receipts, a, 0));
    }

    public void loadWorkOrders(Context context, String contactId, int top, int skip, String filter, OnRequestListener l) {
        // Paged like contacts: skip 0 replaces workOrders and a larger skip appends.
        call(RequestType.LOAD_WORK_ORDERS, args("contactId", contactId, "top", top, "skip", skip, "filter", filter),
                listOf(WorkOrder.class), l, (List<WorkOrder> a) -> fill(workOrders, a, skip));
    }

    public void loadLastClinicalStatus(Context context, String contactId, OnRequestListener l) {
        call(RequestType.LOAD_LAST_CLINICAL_STATUS, args("contactId", contactId), ClinicalStatus.class, l, a -> a);
    }

    public void loadContactBestsellers(Context context, String contactId, OnRequestListener l) {
        // Passed through in the server's order; nothing is sorted or stored here.
        call(RequestType.LOAD_CONTACT_BESTSELLERS, args("contactId", contactId), listOf(ContactBestseller.class), l, a -> a);
    }

    public void loadAppointments(Context context, String contactId, OnRequestListener l) {
        call(RequestType.LOAD_APPOINTMENTS, args("contactId", contactId), listOf(Appointment.class), l, a -> a);
    }

    public void deleteAppointment(Context context, Appointment appointment, OnRequestListener l) {
        call(RequestType.DELETE_APPOINTMENT, appointment, DefaultResult.class, l, State::done);
    }

    public void loadClinicalStatuses(Context context, int top, int skip, String contactId, OnRequestListener l) {
        // Paged like contacts: skip 0 replaces clinicalStatuses and a larger skip appends.
        call(RequestType.LOAD_CLINICAL_STATUSES, args("top", top, "skip", skip, "contactId", contactId),
                listOf(ClinicalStatus.class), l, (List<ClinicalStatus> a) -> fill(clinicalStatuses, a, skip));
    }

    public void loadClinicalParameters(Context context, OnRequestListener l) {
        call(RequestType.LOAD_CLINICAL_PARAMETERS, args(), listOf(ClinicalParameter.class), l, (List<ClinicalParameter> a) -> fill(clinicalParameters, a, 0));
    }

    public void getLastClinicalStatusNumber(Context context, OnRequestListener l) {
        call(RequestType.GET_LAST_CLINICAL_STATUS_NUMBER, args(), Integer.class, l, a -> a);
    }

    public void addClinicalStatus(Context context, ClinicalStatus clinicalStatus, OnRequestListener l) {
        call(RequestType.ADD_CLINICAL_STATUS, clinicalStatus, DefaultResult.class, l, State::done);
    }

    public void modifyClinicalStatus(Context context, ClinicalStatus clinicalStatus, OnRequestListener l) {
        call(RequestType.MODIFY_CLINICAL_STATUS, clinicalStatus, DefaultResult.class, l, State::done);
    }

    //****************************************************** PRODUCTS ******************************************************
    public void loadProductFamilies(Context context, String filter, OnRequestListener l) {
        call(RequestType.LOAD_PRODUCT_FAMILIES, args("filter", filter), listOf(ProductFamily.class), l, (List<ProductFamily> a) -> fill(productFamilies, a, 0));
    }

    public void loadProductSubfamilies(Context context, Integer productFamilyId, String filter, OnRequestListener l) {
        // Always a full replace, so productSubfamilies holds only the last family requested.
        call(RequestType.LOAD_PRODUCT_SUBFAMILIES, args("productFamilyId", productFamilyId, "filter", filter),
                listOf(ProductSubfamily.class), l, (List<ProductSubfamily> a) -> fill(productSubfamilies, a, 0));
    }

    public void loadProductsView(Context context, Integer top, Integer skip, Integer productFamilyId, Integer productSubfamilyId, String orderBy,
                                 String filter, String field, List<Integer> producerIds, OnRequestListener l) {
        // A null skip counts as 0 for fill, so the call replaces products instead of appending.
        call(RequestType.LOAD_PRODUCTS_VIEW, args("top", top, "skip", skip, "productFamilyId", productFamilyId, "productSubfamilyId", productSubfamilyId,
                "orderBy", orderBy, "filter", filter, "field", field, "producerIds", producerIds),
                listOf(WSProductView.class), l, (List<WSProductView> a) -> fill(products, a, skip == null ? 0 : skip));
    }

    public void loadProducersView(Context context, Integer productFamilyId, Integer productSubfamilyId, String filter, OnRequestListener l) {
        call(RequestType.LOAD_PRODUCERS_VIEW, args("productFamilyId", productFamilyId, "productSubfamilyId", productSubfamilyId, "filter", filter),
                listOf(ProducerView.class), l, a -> a);
    }

    public void loadBarcodeInfo(Context context, String productId, OnRequestListener l) {
        call(RequestType.LOAD_BARCODE_INFO, args("productId", productId), WSBarcodeInfo.class, l, a -> a);
    }

    public void loadBarcodeInfoByBarcode(Context context, String barcode, OnRequestListener l) {
        call(RequestType.LOAD_BARCODE_INFO_BY_BARCODE, args("barcode", barcode), WSBarcodeInfo.class, l, a -> a);
    }

    public void loadStylesView(Context context, String productId, OnRequestListener l) {
        call(RequestType.LOAD_STYLES_VIEW, args("productId", productId), listOf(WSStylesView.class), l, (List<WSStylesView> a) -> fill(styles, a, 0));
    }

    public void loadProductImages(Context context, String productId, OnRequestListener l) {
        call(RequestType.LOAD_PRODUCT_IMAGES, args("productId", productId), listOf(ProductImage.class), l, (List<ProductImage> a) -> fill(productImages, a, 0));
    }

    public void decodeBarcode(Context context, DecodeBarcodeRequest request, OnRequestListener l) {
        call(RequestType.DECODE_BARCODE, request, DecodeBarcodeResult.class, l, (DecodeBarcodeResult a) -> {
            // Deserialization runs only when ResultObject is present, ResultCode is "OK" and
            // OriginalResultType is set. ResultObject can arrive as text or as a parsed tree, so a
            // non-string is serialized back to JSON first. Otherwise the result is returned
            // untouched and the listener has to check ResultCode.
            if (needed(a).ResultObject != null && "OK".equals(a.ResultCode) && a.OriginalResultType != null)
                a.deserializeResultObject(a.ResultObject instanceof String ? (String) a.ResultObject : Parser.parse(a.ResultObject));
            return a;
        });
    }

    public void validateBarcode(Context context, String barcode, OnRequestListener l) {
        // A Boolean is required; an empty body becomes onError instead of a null.
        call(RequestType.VALIDATE_BARCODE, args("barcode", barcode), Boolean.class, l, State::needed);
    }

    //****************************************************** SALE ******************************************************
    public void applyPromoEngine(Context context, ShoppingCartListener listener, PromoShoppingCart promoShoppingCart, OnRequestListener l) {
        call(RequestType.APPLY_PROMO_ENGINE, promoShoppingCart, PromoShoppingCart.class, l, (PromoShoppingCart a) -> {
            // The recalculated cart goes to ShoppingCartListener together with l, and HANDLED
            // stops request from calling l again. An exception thrown by onRecalculateListener is
            // caught by request and reported through l.onError.
            listener.onRecalculateListener(l, needed(a));
            return HANDLED;
        });
    }

    public void loadDiscountCauses(Context context, OnRequestListener l) {
        call(RequestType.LOAD_DISCOUNT_CAUSES, args(), listOf(DiscountCause.class), l, (List<DiscountCause> a) -> fill(discountCauses, a, 0));
    }

    public boolean isLotteryActive() {
        // A missing Settings, store setup or start date all count as inactive.
        Date start = Settings.Instance == null || Settings.Instance.storeSetup == null ? null : Settings.Instance.storeSetup.LotteryStartingDate;
        // !after(now) means start <= now, so a start equal to the current instant already counts
        // as active.
        return start != null && !start.after(new Date());
    }

    public void validateFiscalCode(Context context, String fiscalCode, OnRequestListener l) {
        // Unlike validateBarcode, a null Boolean is passed to the listener as is.
        call(RequestType.VALIDATE_FISCAL_CODE, args("fiscalCode", fiscalCode), Boolean.class, l, a -> a);
    }

    public void getNextTransactionNumber(Context context, OnRequestListener l) {
        call(RequestType.GET_NEXT_TRANSACTION_NUMBER, args(), JsonObject.class, l, (JsonObject a) -> {
            // needed runs before the assignment, so a missing TransactionNumber leaves the
            // previous newTransactionNumber and reaches onError.
            newTransactionNumber = needed(Parser.gson.fromJson(needed(a).get("TransactionNumber"), Integer.class));
            // Optional: a missing key gives null and clears any previous transactionBarcode.
            transactionBarcode = Parser.gson.fromJson(a.get("TransactionBarcode"), String.class);
            return newTransactionNumber;
        });
    }

    public void getNextProgressive(Context context, String progressiveType, OnRequestListener l) {
        // The value of the assignment is what the listener receives; needed keeps it non-null.
        call(RequestType.GET_NEXT_PROGRESSIVE, args("progressiveType", progressiveType), Integer.class, l, (Integer a) -> newCreditNoteNumber = needed(a));
    }

    public void saveTransaction(Context context, PromoShoppingCart promoShoppingCart, OnRequestListener l) {
        call(RequestType.SAVE_TRANSACTION, promoShoppingCart, TransactionResponse.class, l, (TransactionResponse a) -> {
            // A missing TransactionId is the failure signal; when present, ResultMessage becomes
            // the error text.
            if (needed(a).TransactionId == null)
                throw new Exception(a.ResultMessage != null ? a.ResultMessage : "The transaction was not saved");
            // Stores the id and returns it as the listener's result in one step.
            return transactionId = a.TransactionId;
        });
    }

    public void loadPaymentTypes(Context context, OnRequestListener l) {
        call(RequestType.LOAD_PAYMENT_TYPES, args(), listOf(PaymentType.class), l, (List<PaymentType> a) -> fill(payments, a, 0));
    }

    public void createVoucher(Context context, CreateVoucherRequest request, OnRequestListener l) {
        call(RequestType.CREATE_VOUCHER, request, CreateVoucherResponse.class, l, a -> a);
    }

    public void validateVoucher(Context context, ValidateVoucherRequest request, OnRequestListener l) {
        call(RequestType.VALIDATE_VOUCHER, request, ValidateVoucherResponse.class, l, a -> a);
    }

    public void getReturnProductReasons(Context context, OnRequestListener l) {
        call(RequestType.GET_RETURN_PRODUCT_REASONS, args(), listOf(ReturnProductReason.class), l, (List<ReturnProductReason> a) -> fill(returnProductReasons, a, 0));
    }

    public void loadMovements(Context context, String receiptId, OnRequestListener l) {
        call(RequestType.LOAD_MOVEMENTS, args("receiptId", receiptId), listOf(Movement.class), l, a -> a);
    }

    public void loadMovements(Context context, String contactId, List<Integer> families, OnRequestListener l) {
        // Same operation as the receipt overload, with different keys; args adds the common
        // Settings keys to both.
        call(RequestType.LOAD_MOVEMENTS, args("contactId", contactId, "families", families), listOf(Movement.class), l, a -> a);
    }

    public void loadCommissions(Context context, String fromDay, String toDay, OnRequestListener l) {
        // Passed through unchanged, so the listener can receive null.
        call(RequestType.LOAD_COMMISSIONS, args("fromDay", fromDay, "toDay", toDay), listOf(Commission.class), l, a -> a);
    }

    public void loadDocuments(Context context, String contactId, String documentId, OnRequestListener l) {
        call(RequestType.LOAD_DOCUMENTS, args("contactId", contactId, "documentId", documentId), listOf(Document.class), l, a -> a);
    }

    //****************************************************** LABELS AND CONTAINERS ******************************************************
    public void getLabelForProduct(Context context, GetLabelForProductRequest request, OnRequestListener l) {
        call(RequestType.GET_LABEL_FOR_PRODUCT, request, GetLabelForProductResponse.class, l, a -> a);
    }

    public void loadLabelTypes(Context context, Integer labelTypeId, OnRequestListener l) {
        // Always a full replace of labelTypes, whatever labelTypeId is asked for.
        call(RequestType.LOAD_LABEL_TYPES, args("labelTypeId", labelTypeId), listOf(LabelType.class), l, (List<LabelType> a) -> fill(labelTypes, a, 0));
    }

    public void exportProductContainer(Context context, ExportProductContainerRequest request, OnRequestListener l) {
        // The listener gets the rejected barcodes, which is an empty list when none were rejected.
        call(RequestType.EXPORT_PRODUCT_CONTAINER, request, listOf(String.class), l, a -> a);
    }

    //****************************************************** LOGISTICS ******************************************************
    public void loadLocation(Context context, String barcode, OnRequestListener l) {
        call(RequestType.LOAD_LOCATION, args("barcode", barcode), Location.class, l, a -> a);
    }

    public void countJobs(Context context, OnRequestListener l) {
        call(RequestType.COUNT_JOBS, args(), Integer.class, l, a -> a);
    }

    public void loadProductContainerTypes(Context context, OnRequestListener l) {
        call(RequestType.LOAD_PRODUCT_CONTAINER_TYPES, args(), listOf(ProductContainerType.class), l,
                (List<ProductContainerType> a) -> fill(productContainerTypes, a, 0));
    }

    public void addJob(Context context, Job job, OnRequestListener l) {
        call(RequestType.ADD_JOB, job, Job.class, l, a -> a);
    }

    public void loadJobs(Context context, OnRequestListener l) {
        // Not stored in State: jobs, job details, picking routes and entrance goods here reach
        // only the listener.
        call(RequestType.LOAD_JOBS, args(), listOf(Job.class), l, a -> a);
    }

    public void startJob(Context context, StartJobRequest request, OnRequestListener l) {
        call(RequestType.START_JOB, request, DefaultResult.class, l, State::done);
    }

    public void loadEntranceGoodsDetails(Context context, UUID entranceGoodsId, OnRequestListener l) {
        call(RequestType.LOAD_ENTRANCE_GOODS_DETAILS, args("entranceGoodsId", entranceGoodsId), listOf(EntranceGoodsDetail.class), l, a -> a);
    }

    public void routePickingJob(Context context, DefaultJobRequest request, OnRequestListener l) {
        // The list is passed on in the order received, which is the route order.
        call(RequestType.ROUTE_PICKING_JOB, request, listOf(PickingItem.class), l, a -> a);
    }

    public void loadJobDetails(Context context, DefaultJobRequest request, OnRequestListener l) {
        call(RequestType.LOAD_JOB_DETAILS, request, listOf(JobDetail.class), l, a -> a);
    }

    public void saveJob(Context context, Job job, OnRequestListener l) {
        call(RequestType.SAVE_JOB, job, DefaultResult.class, l, State::done);
    }

    public void loadProductContainer(Context context, String barcode, OnRequestListener l) {
        call(RequestType.LOAD_PRODUCT_CONTAINER, args("barcode", barcode), ProductContainer.class, l, a -> a);
    }

    public void loadContainerDetails(Context context, List<ProductContainerDetail> details, OnRequestListener l) {
        call(RequestType.LOAD_CONTAINER_DETAILS, args("details", details), listOf(WSBarcodeInfo.class), l, a -> a);
    }

    //****************************************************** EDIT SCREENS, DOCUMENTS, INVOICES ******************************************************
    public void saveContact(Context context, Contact contact, OnRequestListener l) {
        // The listener gets the server's version of the contact as a new object, not the instance
        // that was sent.
        call(RequestType.SAVE_CONTACT, contact, Contact.class, l, a -> a);
    }

    public void loadCities(Context context, OnRequestListener l) {
        call(RequestType.LOAD_CITIES, args(), listOf(City.class), l, a -> a);
    }

    public void saveAppointment(Context context, Appointment appointment, OnRequestListener l) {
        call(RequestType.SAVE_APPOINTMENT, appointment, DefaultResult.class, l, State::done);
    }

    public void loadDocumentTypes(Context context, OnRequestListener l) {
        call(RequestType.LOAD_DOCUMENT_TYPES, args(), listOf(DocumentType.class), l, a -> a);
    }

    public void addDocument(Context context, Attachment attachment, OnRequestListener l) {
        call(RequestType.ADD_DOCUMENT, attachment, DefaultResult.class, l, State::done);
    }

    public void loadReceipt(Context context, String receiptId, OnRequestListener l) {
        // TransactionStatusActivity treats a null receipt here the same way as an error.
        call(RequestType.LOAD_RECEIPT, args("receiptId", receiptId), Receipt.class, l, a -> a);
    }

    public void createInvoice(Context context, InvoiceRequest request, OnRequestListener l) {
        call(RequestType.CREATE_INVOICE, request, InvoiceData.class, l, a -> a);
    }

    //****************************************************** REQUEST HELPER ******************************************************
    private <T> void call(RequestType type, Object body, Type answerType, OnRequestListener l, AnswerHandler<T> handler) {
        // dataSourceUrl runs on the calling thread, before any worker thread exists, so a null
        // Settings.Instance throws to the caller instead of reaching onError.
        request(type, dataSourceUrl(type), body, answerType, TIMEOUT, l, handler);
    }

    /**
     * POSTs body (a String is sent as text/xml, anything else as JSON) to url on a background thread, reads the answer
     * as answerType (null: the text itself) and hands it to handler, then to l, on the UI thread.
     */
    @SuppressWarnings("unchecked")
    private <T> void request(RequestType type, String url, Object body, Type answerType, int timeout, OnRequestListener l, AnswerHandler<T> handler) {
        // Bound to the main looper, so both outcomes below run on the UI thread whichever thread
        // called request.
        Handler ui = new Handler(Looper.getMainLooper());
        // A new thread per request, with no queue, so concurrent calls can finish in any order,
        // for example two paged loads started back to back.
        Thread thread = new Thread(() -> {
            T answer;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The choice depends only on the runtime type: any String body is sent as XML
                // text, so a JSON body must be passed as an object, not as an already serialized
                // String.
                boolean isXml = body instanceof String;
                connection.setRequestProperty("Content-Type", (isXml ? "text/xml" : "application/json") + "; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    // Objects are serialized by Parser.parse and sent as UTF-8, which matches the
                    // charset declared in the header.
                    out.write((isXml ? (String) body : Parser.parse(body)).getBytes(StandardCharsets.UTF_8));
                }
                // This sends the request and waits; a connect or read timeout throws here and
                // reaches onError through the catch.
                int code = connection.getResponseCode();
                // For codes of 400 and above getInputStream would throw, so the error stream is
                // read instead; it can be null, which the check below covers.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String text = "";
                if (in != null) {
                    // The \A delimiter makes the whole stream one token; an empty stream leaves
                    // text as "".
                    try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                        text = scanner.hasNext() ? scanner.next() : "";
                    }
                }
                connection.disconnect();
                // Any code from 300 up fails. The message is the trimmed body, or for example
                // "HTTP 404" when the body is blank.
                if (code >= 300)
                    throw new IOException(text.trim().isEmpty() ? "HTTP " + code : text.trim());
                // A null answerType hands over the raw text through an unchecked cast. A blank
                // body parses to null, and malformed JSON throws into the catch.
                answer = answerType == null ? (T) text : Parser.gson.fromJson(text, answerType);
            } catch (Exception e) {
                // Failures are posted to the UI thread as well, and the return skips the success
                // path.
                ui.post(() -> l.onError(messageOf(e)));
                return;
            }
            ui.post(() -> {
                Object result;
                try {
                    // Handlers run on the UI thread, so they can change shared fields and lists
                    // without synchronization against other handlers.
                    result = handler.use(answer);
                } catch (Exception e) {
                    l.onError(messageOf(e));
                    return;
                }
                // Compared by identity; any other value, null included, goes to
                // onSuccessfulResponse. The listener call sits outside the try, so it is not
                // turned into onError.
                if (result != HANDLED)
                    l.onSuccessfulResponse(result, type);
            });
        }, "State." + type.operation());
        // As a daemon thread it does not keep the process's VM from exiting while the request is
        // still open.
        thread.setDaemon(true);
        thread.start();
    }

    private static String dataSourceUrl(RequestType type) {
        // Settings.dataSource is read at each call, so a changed setting applies from the next
        // request on.
        return base(Settings.Instance.dataSource) + "/" + type.operation();
    }

    private static String printerUrl(String address) {
        return base(address) + "/cgi-bin/fpmate.cgi";
    }

    // adds "http://" when there is no scheme, drops trailing '/'
    private static String base(String address) {
        // A null address becomes "" and ends up as a URL with only a scheme; any failure opening
        // it then reaches onError.
        String url = address == null ? "" : address.trim();
        // The test is for "://" anywhere, so an address that already has a scheme such as https
        // keeps it.
        if (!url.contains("://"))
            url = "http://" + url;
        // Every trailing slash is removed, so an address ending in "//" still joins "/" +
        // operation with exactly one slash.
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    // {storeId, cashRegister, userId} from Settings, then the given key/value pairs
    private static JsonObject args(Object... keysAndValues) {
        JsonObject body = new JsonObject();
        // Without Settings the body holds only the given pairs.
        if (Settings.Instance != null) {
            body.add("storeId", Parser.gson.toJsonTree(Settings.Instance.storeId));
            body.add("cashRegister", Parser.gson.toJsonTree(Settings.Instance.cashRegister));
            body.add("userId", Parser.gson.toJsonTree(Settings.Instance.userId));
        }
        // Arguments come in key/value pairs, so the count must be even and every key must be a
        // String. Otherwise this throws on the caller's thread, since args runs before request.
        for (int i = 0; i < keysAndValues.length; i += 2)
            body.add((String) keysAndValues[i], Parser.gson.toJsonTree(keysAndValues[i + 1]));
        return body;
    }

    private static Type listOf(Class<?> c) {
        // The parameterized type makes Gson build typed elements; a plain List type would give
        // map-like elements instead.
        return TypeToken.getParameterized(List.class, c).getType();
    }

    private static <E> Boolean fill(List<E> list, List<E> answer, int skip) {
        // Skip 0 clears the list even when the answer is null, so an empty first page leaves the
        // list empty.
        if (skip == 0)
            list.clear();
        if (answer != null)
            list.addAll(answer);
        // With skip 40 and an empty answer, the list stays as it was and false is returned.
        return answer != null && !answer.isEmpty();
    }

    private static <A> A needed(A answer) throws Exception {
        // Turns a blank body, which Gson parses to null, into an error with a fixed message.
        if (answer == null)
            throw new Exception("The server gave no answer");
        return answer;
    }

    private static DefaultResult done(DefaultResult result) throws Exception {
        // A null ResultCode counts as success. A ResultCode of 3 with no ResultMessage fails with
        // the generic message.
        if (needed(result).ResultCode != null && result.ResultCode != 0)
            throw new Exception(result.ResultMessage != null ? result.ResultMessage : "The server refused the request");
        return result;
    }

    private static String messageOf(Exception e) {
        // Some exceptions, such as NullPointerException, can have no message; toString then at
        // least gives the class name.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
