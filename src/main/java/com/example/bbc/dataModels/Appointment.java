/*
 * Holds a calendar appointment as Gson maps it, with the linked contact read from the "Contacts"
 * key, and builds display strings from it. The title joins the subject and the contact name. The
 * duration formats the start and end dates through Util, choosing date-only or date-time formats
 * by the AllDay flag.
 */
package com.example.bbc.dataModels;

import com.example.bbc.utility.Util;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Appointment implements Serializable, Cloneable {
    public Integer StoreId;
    public Integer UniqueID;
    public String Subject;
    public Date StartDate;
    public Date EndDate;
    public String Location;
    public String Description;
    public Integer Label;
    public Integer Status;
    public Boolean AllDay;
    public String ContactId;
    @SerializedName("Contacts")
    public Contact Contact;

    /**
     * Joins the subject and the contact's full name with " - ", so subject S and name N give "S -
     * N". Either part is used alone when the other is missing or empty, and the result is null
     * when both are.
     */
    public String getTitleAndContactFullName() {
        String titleAndContactName = null;
        if(Subject != null && !Subject.isEmpty())
            titleAndContactName = Subject;
        if(Contact != null) {
            String contactFullName = Contact.getFullName();
            if(contactFullName != null) {
                if(titleAndContactName != null)
                    titleAndContactName = titleAndContactName + " - " + contactFullName;
                else
                    titleAndContactName = contactFullName;
            }
        }
        return titleAndContactName;
    }

    /**
     * Returns null without a start date. When the end is on the same day, a timed appointment
     * appends only the end time and an all-day one appends nothing. Across days, the full end date
     * is appended after " - ", with its time unless the appointment is all-day.
     */
    public String getDurationString() {
        String durationString = null;

        if(StartDate != null) {
            if(AllDay != null && AllDay == true)
                durationString = Util.dateToCompleteDateString(StartDate);
            else
                durationString = Util.dateToCompleteDateTimeString(StartDate);
            if(EndDate != null) {
                if(Util.areDatesInTheSameDay(StartDate, EndDate) == true){
                    if(AllDay != null && AllDay == true) {

                    } else
                        durationString += " - " + Util.dateToTimeString(EndDate);
                } else {
                    if(AllDay != null && AllDay == true) {
                        durationString += " - " + Util.dateToCompleteDateString(EndDate);
                    } else
                        durationString += " - " + Util.dateToCompleteDateTimeString(EndDate);
                }
            }
        }

        return durationString;
    }

    /**
     * super.clone copies field references, so the copy shares the same Date and Contact objects
     * with the original.
     */
    @Override
    public Appointment clone() throws CloneNotSupportedException {
        return (Appointment) super.clone();
    }
}
