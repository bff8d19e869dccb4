/*
 * Represents a person or company contact and derives display text and validation results from its
 * fields. A new instance gets a random ContactId and the current time as CreateTime. Country
 * lookups read the shared list in State.Instance.countries, and the invoicing checks read options
 * from Settings.Instance, so those objects must be populated before these methods run. Most text
 * builders join the non-empty pieces with ", " and return null when none is present.
 */
package com.example.bbc.dataModels;

import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Contact implements Serializable {

    public UUID ContactId;
    public Boolean IsLegalPerson;
    public String FiscalCode;
    public String VatCode;
    public String EIDestinationCode;
    public String PublicAdministrativeCode;
    public Date PublicAdministrativeActivationDate;
    public String FirstName;
    public String LastName;
    public String StreetName;
    public String StreetNumber;
    public String PostalCode;
    public String City;
    public String RegionCode;
    public Integer CountryId;
    public String ExternalCode;
    public Date BirthDate;
    public String BirthCity;
    public String Gender;
    public Integer CreateStoreId;
    public Date CreateTime;
    public Integer CountryVatId;
    public String Address;
    public int DefaultDeliveryAlternativeAddressId;
    public Boolean IsUE;
    public Boolean Lift;
    public Boolean RestrictedTrafficZone;
    public Boolean AuthMarketingNotifications;
    public Boolean AuthSensitiveData;
    public Boolean AuthMarketingAnalysis;
    public String ApartmentNumber;
    public String Notes;
    public String FullName;
    public String Tel;
    public String Fax;
    public String Mobile;
    public String Email;
    public FidelityCard FidelityCard;
    public String FacebookId;
    public int NumericId;
    public Date LastPurchaseDate;

    public Contact()
    {
        ContactId = UUID.randomUUID();
        CreateTime = Calendar.getInstance().getTime();
    }

    /**
     * For a legal person, FirstName is returned as it is, even when it is null. Otherwise the
     * first and last names are joined with a space, either one is used alone, or the result is
     * null when both are empty.
     */
    public String getFullName()
    {
        if(IsLegalPerson != null && IsLegalPerson)
            return FirstName;

        String full_name = null;
        if(FirstName != null && !FirstName.isEmpty())
            full_name = FirstName;
        if(LastName != null && !LastName.isEmpty()){
            if(full_name != null) full_name += " " + LastName;
            else full_name = LastName;
        }
        return full_name;
    }

    /**
     * Returns null for legal persons. For others, it joins the gender, the short birth date and
     * the birth city in parentheses with ", ". Gender F with city C gives "F, (C)", but the city
     * alone gives "C" without parentheses.
     */
    public String getBirthInfo()
    {
        String info = null;

        if(IsLegalPerson == null || !IsLegalPerson) {

            if(Gender != null && !Gender.isEmpty())
                info = Gender;

            if(BirthDate != null) {
                String birth_date = Util.dateToShortDateString(BirthDate);
                if(info != null) info += ", " + birth_date;
                else info = birth_date;
            }

            if(BirthCity != null && !BirthCity.isEmpty())
            {
                if(info != null) info += ", (" + BirthCity + ")";
                else info = BirthCity;
            }
        }
        return info;
    }

    /**
     * The street number is used only after a present street name, so a number alone yields null.
     */
    public String getStreetInfo()
    {
        String info = null;
        if(StreetName != null && !StreetName.isEmpty())
        {
            info = StreetName;
            if(StreetNumber != null && !StreetNumber.isEmpty())
                info += ", "+ StreetNumber;
        }
        return info;
    }

    /**
     * Order is postal code, city, then region code, each skipped when empty.
     */
    public String getAddressInfo()
    {
        String info = null;
        if(PostalCode != null && !PostalCode.isEmpty()) info = PostalCode;
        if(City != null && !City.isEmpty())
        {
            if(info != null) info += ", " + City;
            else info = City;
        }

        if(RegionCode != null && !RegionCode.isEmpty())
        {
            if(info != null) info += ", " + RegionCode;
            else info = RegionCode;
        }
        return info;
    }

    /**
     * Searches the shared country list by id and returns the name. It returns null when the id or
     * the list is missing, or when no entry matches.
     */
    public String getCountry()
    {
        if(CountryId != null && State.Instance.countries != null) {
            for(Country country : State.Instance.countries) {
                if(country.CountryId.equals(CountryId))
                    return country.Name;
            }
        } else return null;
        return null;
    }

    /**
     * Does the same search as getCountry but returns the Country object itself.
     */
    public Country Country()
    {
        if(CountryId != null && State.Instance.countries != null) {
            for(Country country : State.Instance.countries) {
                if(country.CountryId.equals(CountryId))
                    return country;
            }
        } else return null;
        return null;
    }

    /**
     * Maps a list index back to a country id. A null position, a position at or beyond the list
     * size, or a missing list gives null.
     */
    public Integer getCountryIdAtPosition(Integer position)
    {
        if(State.Instance.countries != null && (position != null && State.Instance.countries.size() > position))
            return State.Instance.countries.get(position).CountryId;
        else return null;
    }

    /**
     * Does the reverse of getCountryIdAtPosition and returns the index of this contact's country
     * in the shared list. It falls back to 0 when the id or the list is missing or nothing
     * matches, so the first entry acts as the default.
     */
    public Integer getCountryPosition() {
        if(CountryId != null && State.Instance.countries != null) {
            for (int i = 0; i < State.Instance.countries.size(); i++) {
                if(CountryId.equals(State.Instance.countries.get(i).CountryId)) {
                    return i;
                }
            }
        } else return 0;
        return 0;
    }

    /**
     * Legal persons return City alone. Others join the gender, the age text from Util.getAge and
     * the city with ", ", skipping any missing part.
     */
    public String getMainInfo()
    {
        String info = null;
        if(IsLegalPerson != null && IsLegalPerson) return City;

        if(Gender != null && !Gender.isEmpty()) info = Gender;

        String age = Util.getAge(BirthDate);
        if(age != null) {
            if (info != null) info += ", " + age;
            else
                info = age;
        }

        if(City != null && !City.isEmpty()) {
            if(info != null) info += ", "+ City;
            else info = City;
        }

        return info;
    }

    /**
     * Returns false whenever IsLegalPerson is null. A legal person needs a first name, a non-null
     * IsUE and a VAT code. It also needs an EI destination code when the store setup marks that
     * code mandatory and both the user's and the contact's country id are 1. A natural person
     * needs first and last names and a non-null IsUE and FiscalCode; since && binds tighter than
     * ||, an empty fiscal code fails only when IsUE is true. Both kinds then need a city and a
     * country id.
     */
    public boolean isValidForInvoicing() {
        if(IsLegalPerson != null) {
            //azienda
            if(IsLegalPerson == true) {
                if (FirstName == null || FirstName.isEmpty()) {
                    return false;
                }
                else if (IsUE == null || VatCode == null || VatCode.isEmpty()) {
                    return false;
                }
                else if (Settings.Instance.storeSetup.IsEIDestinationCodeMandatory && Settings.Instance.userSettings.CountryId == 1)
                {
                    if (CountryId != null && CountryId == 1) {
                        if (EIDestinationCode == null || EIDestinationCode.isEmpty()) {
                            return false;
                        }
                    }
                }
            }
            //part
            else {
                if (FirstName == null || FirstName.isEmpty()) {
                    return false;
                }
                else if (LastName == null || LastName.isEmpty()) {
                    return false;
                }
                else if (IsUE == null || FiscalCode == null || FiscalCode.isEmpty() && IsUE == true) {
                    return false;
                }
            }
            if (City == null || City.isEmpty()) {
                return false;
            }
            else if (CountryId == null) {
                return false;
            }
            return true;
        } else
            return false;
    }



    /**
     * Unlike the invoicing check, this ignores the store's mandatory flag. It returns true only
     * when the user's and the contact's country ids are both 1 and the code is null or empty.
     */
    public boolean isEIDestinationCodeMissing()
    {
        if(Settings.Instance.userSettings.CountryId == 1) {
            if(CountryId != null && CountryId == 1) {
                if (EIDestinationCode == null || EIDestinationCode.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

}
