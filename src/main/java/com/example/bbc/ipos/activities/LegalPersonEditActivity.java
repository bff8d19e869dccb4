package com.example.bbc.ipos.activities;

import android.content.Intent;
import android.widget.EditText;

import com.example.bbc.dataModels.EIContact;
import com.example.bbc.ipos.R;
import com.google.gson.Gson;

/**
 * Creates or edits a legal person: the individual person's screen with the company's fields
 * (name in FirstName, VAT number, e-invoicing destination code).
 */
public class LegalPersonEditActivity extends IndividualPersonEditActivity {

    @Override
    int getLayoutId() {
        return R.layout.activity_legal_person_edit;
    }

    @Override
    void loadPersonData() {
        etVatCode.setText(contact.VatCode);
        etEIDestinationCode.setText(contact.EIDestinationCode);
    }

    @Override
    void readPersonData() {
        contact.IsLegalPerson = true;
        contact.VatCode = getText(etVatCode);
        contact.EIDestinationCode = getText(etEIDestinationCode);
    }

    @Override
    String getScannerParent() {
        return "LegalPersonEditEIDestinationCode";
    }

    // the code scanned is the company's e-invoicing QR code (EIContact) or the bare destination code
    @Override
    void handleScanResult(Intent data) {
        String barcode = data.getStringExtra("LegalPersonEditEIDestinationCode");
        EIContact eiContact = null;
        try {
            eiContact = new Gson().fromJson(barcode, EIContact.class);
        } catch (Exception e) {
            // not a QR code with the company's data
        }

        if (eiContact == null || eiContact.SDI == null || eiContact.anag == null) {
            etEIDestinationCode.setText(barcode);
            return;
        }

        etEIDestinationCode.setText(eiContact.SDI.cod);
        setIfEmpty(etFirstName, eiContact.anag.denom);
        setIfEmpty(etVatCode, eiContact.anag.piva);
        setIfEmpty(etFiscalCode, eiContact.anag.cf);
        if (eiContact.anag.domFisc != null) {
            setIfEmpty(etStreetName, eiContact.anag.domFisc.ind);
            setIfEmpty(etPostalCode, eiContact.anag.domFisc.cap);
            setIfEmpty(etCity, eiContact.anag.domFisc.com);
            setIfEmpty(etRegionCode, eiContact.anag.domFisc.prov);
        }
    }

    private static void setIfEmpty(EditText editText, String value) {
        if (getText(editText) == null) {
            editText.setText(value);
        }
    }
}
