/*
 * Describes one payment method: codes, display name, two background colors, enable flags, a
 * category code and an icon read from the JSON key "Img". getPaymentType looks a code up in the
 * shared State.Instance.payments list, so that list must be filled before any lookup. The nested
 * classes hold string constants for category codes and payment type codes.
 */
package com.example.bbc.dataModels;

import android.graphics.Bitmap;

import com.example.bbc.modules.State;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentType implements Serializable {
    public Integer PaymentIndex;
    public String Code;
    public String ExternalCode;
    public String Name;
    public String BackColor1;
    public String BackColor2;
    public Integer PosPaymentTypeId;
    public Boolean IsMoneyMovementEnabled;
    public Boolean IsRefundEnabled;
    public Boolean IsEnabled;
    public String CategoryCode;

    @SerializedName("Img") //override JSON object name
    public Bitmap ImageIcon;

    public static PaymentType getPaymentType(String code)
    {
        // Linear scan returning the first entry whose Code equals the argument, or null when none
        // matches; every entry's Code must be non-null since equals is called on it.
        for(PaymentType paymentType : State.Instance.payments)
            if(paymentType.Code.equals(code))
                return paymentType;
        return null;
    }

    public static class PaymentCategory
    {
        /**
         * CASH, CHECK and TICKET hold the same strings in PaymentTypeString, so a category and a
         * type code with these names compare equal.
         */
        public static String CASH = "CASH";
        public static String EFT = "EFT";
        public static String CHECK = "CHECK";
        public static String TICKET = "TICKET";
        public static String VOUCHER = "VOUCHER";
        public static String BANK = "BANK";
        public static String DISCOUNT = "DISCOUNT";
    }

    public static class PaymentTypeString
    {
        public static String CASH = "CASH";     //Cash
        public static String CHECK = "CHECK";   //Assegno
        public static String TICKET = "TICKET"; //Ticket (BuonoPasto)

        public static String DCOFF = "DCOFF";   //Carta Cassa
        public static String CCOFF = "CCOFF";   //Carta di Credito

        public static String DC1 = "DC1";   //Carta Bancaria POS1
        public static String CC1 = "CC1";   //Carta di Credito POS1
        public static String DC2 = "DC2";   //Carta Bancaria POS2
        public static String CC2 = "CC2";   //Carta di Credito POS2
        public static String GC = "GC";     //Gift Card

        public static String EP1 = "EP1";   //Fastpay POS1
        public static String EP2 = "EP2";   //Fastpay POS2
        public static String BT = "BT";     //Bonifico
        public static String CR = "CR";     //Ricarica
        public static String GIFT = "GIFT"; //Buono Regalo
        public static String BR = "BR";     //Bancomat
        public static String BP = "BP";     //Bancomat Pay

        public static String ODC = "ODC";
        public static String CENTAX = "CENTAX";
        public static String PP = "PP";
        public static String CCO = "CCO"; //Carta Credito Servizio

        public static String ADV = "ADV"; //Anticipo
        public static String CC01 = "CC01"; //Amex
        public static String CC02 = "CC02"; //Diners
        public static String CC03 = "CC03"; //Mastercard
        public static String CC04 = "CC04"; //Visa
        public static String CC05 = "CC05";
        public static String CC06 = "CC06";
        public static String CC07 = "CC07";
        public static String CC08 = "CC08";
        public static String CC09 = "CC09";
        public static String CCV = "CCV";

        /**
         * These two field names differ from their values, so matching must use the values.
         */
        public static String SumUp = "SU";
        public static String SATISPAY = "EPSTP";

        public static String ROUNDUP = "ROUNDUP";
        public static String ROUNDDOWN = "ROUNDDOWN";
    }
}
