/*
 * Holds a barcode-decoding response and turns its generic result payload into one typed field.
 * getResultType maps the numeric ResultType to an enum. deserializeResultObject uses that enum to
 * pick the class the payload text is parsed into. The header fields must therefore be set before
 * the raw payload is passed in.
 */
package com.example.bbc.dataModels;

import com.example.bbc.utility.Parser;
import com.google.gson.annotations.SerializedName;

public class DecodeBarcodeResult {

    public String ResultCode;
    public String ResultMessage;
    /**
     * Gson reads the JSON key ResultType into this field, leaving the name free for getResultType.
     */
    @SerializedName("ResultType")
    public Integer OriginalResultType;
    public Object ResultObject;

    public VoucherInfo VoucherInfo;
    public Contact Contact;
    public FidelityCard FidelityCard;
    public WSBarcodeInfo BarcodeInfo;
    public Receipt Receipt;
    public DecodedFiscalCode DecodedFiscalCode;

    /**
     * Codes 0 to 7 follow the enum order, e.g. 4 gives FidelityCard; any other code gives None.
     */
    public ResultTypes getResultType() {
        if (OriginalResultType == 0)
            return ResultTypes.None;

        if (OriginalResultType == 1)
            return ResultTypes.Product;

        if (OriginalResultType == 2)
            return ResultTypes.Voucher;

        if (OriginalResultType == 3)
            return ResultTypes.Contact;

        if (OriginalResultType == 4)
            return ResultTypes.FidelityCard;
        if (OriginalResultType == 5)
            return ResultTypes.Receipt;

        if (OriginalResultType == 6)
            return ResultTypes.WorkOrder;

        if (OriginalResultType == 7)
            return ResultTypes.FiscalCode;

        return ResultTypes.None;
    }

    public void deserializeResultObject(String object) {
        // Any code other than OK leaves every typed field untouched.
        if (!ResultCode.equals("OK"))
            return;

        // None has no case and parses nothing; each other type fills exactly one field.
        switch (getResultType()) {
            // Voucher and WorkOrder share one layout, so both fill VoucherInfo.
            case Voucher:
            case WorkOrder:
                Parser<VoucherInfo> voucherParser = new Parser<>();
                VoucherInfo = voucherParser.parse(object, VoucherInfo.class);
                break;
            case Contact:
                Parser<Contact> cParser = new Parser<>();
                Contact = cParser.parse(object, Contact.class);
                break;
            case Product:
                Parser<WSBarcodeInfo> bParser = new Parser<>();
                BarcodeInfo = bParser.parse(object, WSBarcodeInfo.class);
                break;
            case Receipt:
                Parser<Receipt> rParser = new Parser<>();
                Receipt = rParser.parse(object, Receipt.class);
                break;
            case FidelityCard:
                Parser<FidelityCard> fParser = new Parser<>();
                FidelityCard = fParser.parse(object, FidelityCard.class);
                break;
            case FiscalCode:
                Parser<DecodedFiscalCode> dParser = new Parser<>();
                DecodedFiscalCode = dParser.parse(object, DecodedFiscalCode.class);
                break;
        }
    }

    public enum ResultTypes {
        None,
        Product,
        Voucher,
        Contact,
        FidelityCard,
        Receipt,
        WorkOrder,
        FiscalCode
    }
}
