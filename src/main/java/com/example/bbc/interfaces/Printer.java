package com.example.bbc.interfaces;

import android.app.Activity;
import android.content.Context;

import com.example.bbc.dataModels.ElectronicPaymentResponse;
import com.example.bbc.dataModels.Movement;
import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.dataModels.Receipt;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.dataModels.VoucherInfo;

import java.util.List;

// Receipt printer, see EpsonFiscalPrinter and EpsonNonFiscalPrinter
public interface Printer {
    void printShoppingCartReceipt(Activity activity, ShoppingCart shoppingCart, OnPrintListener onPrintListener);

    void printShoppingCartRefund(Activity activity, ShoppingCart shoppingCart, OnPrintListener onPrintListener);

    void printShoppingCartGiftReceipt(Activity activity, Receipt receipt, List<Movement> movements, PaymentType paymentType, OnPrintListener onPrintListener);

    void printElectronicPaymentReceipt(Activity activity, ElectronicPaymentResponse electronicPaymentResponse, OnPrintListener onPrintListener);

    void printElectronicPaymentError(Activity activity, ElectronicPaymentResponse electronicPaymentResponse, Double total, OnPrintListener onPrintListener);

    void printVoucherNonFiscal(Activity activity, VoucherInfo voucherInfo, String descriptionForSecondCopy, OnPrintListener onPrintListener);

    void isPrinterIdle(Activity activity, GetPrinterStatusListener listener);

    // Reads the fiscal printer's serial number into State.Instance.fiscalPrinterSN
    void getFiscalPrinterSerialNumber(Context context);
}
