/*
 * Holds the result of a user login check as a serializable object whose public fields Gson fills
 * by name. The defaults describe a failed, disabled, non-administrative free-version login until
 * the response overrides them.
 */
package com.example.bbc.dataModels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

public class UserValidationResponse implements Serializable {

    /**
     * Gson maps the dotted JSON key onto this field, because a Java name cannot contain a dot.
     */
    @SerializedName("odata.metadata")
    public String OdataMetadata;
    public String Message = "";
    public Integer StoreId = null;
    public String StoreCode = "";
    public Integer UserCode = null;
    public String UserName = null;
    public UUID UserId;
    public Boolean IsUsernameOrPasswordInvalid = true;
    public Boolean IsUsernameDisabled = true;
    public Boolean IsAdministrative = false;
    public Boolean ChangePasswordOnFirstLogon = false;
    public Boolean IsFreeVersion = true;
    public String LicenseErrorMessage = "";
    public String CurrencyId = "";
    public Integer CountryId = -1;
    public String CountryCode = "";
    public Integer CompanyId = -1;
    public String CompanyCode = "";
    public String CompanyName = "";
    public StoreSetup_Result StoreSetup_Result;
    public String TwoLettersISOCultureCode = "";

}
