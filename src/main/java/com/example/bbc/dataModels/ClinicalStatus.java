/*
 * Holds one eye prescription record: identifiers, the linked contact read from the "Contacts" key,
 * several timestamps, and measurements for each eye at distance, near and intermediate range,
 * prefixed R_ for the right eye and L_ for the left. Every measurement is a string and is only
 * tested for null or empty, never parsed. The helper methods turn these into display text: which
 * ranges are filled in, the prescription kind from a two-letter code, and a compact summary for
 * each eye built from the distance values and the near addition.
 */
package com.example.bbc.dataModels;

import android.content.Context;

import com.example.bbc.ipos.R;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class ClinicalStatus implements Serializable, Cloneable  {

    public String ClinicalStatusId;
    public Integer ClinicalStatusNumber;
    public UUID ContactId;
    @SerializedName("Contacts")
    public Contact Contact;
    public Date CreateTime;
    public String CreateUserId;
    public Date ExpiryDate;

    // OD
    public String R_DIST_ACUITY;
    public String R_DIST_ACUITYAIDED;
    public String R_DIST_SPHERE;
    public String R_DIST_CYLINDER;
    public String R_DIST_AXIS;
    public String R_DIST_PD;
    public String R_DIST_PRISM1;
    public String R_DIST_PRISM2;
    public String R_DIST_BASE1;
    public String R_DIST_BASE2;
    public String R_DIST_RB;
    public String R_DIST_DIAMETER;
    public String R_HORZ_DECENTRATION;

    public String R_NEAR_ACUITY;
    public String R_NEAR_ACUITYAIDED;
    public String R_NEAR_SPHERE;
    public String R_NEAR_CYLINDER;
    public String R_NEAR_AXIS;
    public String R_NEAR_PD;
    public String R_NEAR_PRISM1;
    public String R_NEAR_PRISM2;
    public String R_NEAR_BASE1;
    public String R_NEAR_BASE2;
    public String R_NEAR_RB;
    public String R_NEAR_DIAMETER;
    public String R_NEAR_ADD;

    public String R_INTER_ACUITY;
    public String R_INTER_ACUITYAIDED;
    public String R_INTER_SPHERE;
    public String R_INTER_CYLINDER;
    public String R_INTER_AXIS;
    public String R_INTER_PD;
    public String R_INTER_PRISM1;
    public String R_INTER_PRISM2;
    public String R_INTER_BASE1;
    public String R_INTER_BASE2;
    public String R_INTER_RB;
    public String R_INTER_DIAMETER;
    public String R_INTER_ADD;
    public String R_INTER_SEG_HEIGHT;

    public String NOTES;
    public Date ModifyTime;

    /**
     * getPrescriptionsType compares this with "CL" and "GL", and any other value gives an empty
     * label.
     */
    public String PrescriptionType;

    // OS
    public String L_DIST_ACUITY;
    public String L_DIST_ACUITYAIDED;
    public String L_DIST_SPHERE;
    public String L_DIST_CYLINDER;
    public String L_DIST_AXIS;
    public String L_DIST_PD;
    public String L_DIST_PRISM1;
    public String L_DIST_PRISM2;
    public String L_DIST_BASE1;
    public String L_DIST_BASE2;
    public String L_DIST_RB;
    public String L_DIST_DIAMETER;
    public String L_HORZ_DECENTRATION;

    public String L_NEAR_ACUITY;
    public String L_NEAR_ACUITYAIDED;
    public String L_NEAR_SPHERE;
    public String L_NEAR_CYLINDER;
    public String L_NEAR_AXIS;
    public String L_NEAR_PD;
    public String L_NEAR_PRISM1;
    public String L_NEAR_PRISM2;
    public String L_NEAR_BASE1;
    public String L_NEAR_BASE2;
    public String L_NEAR_RB;
    public String L_NEAR_DIAMETER;
    public String L_NEAR_ADD;

    public String L_INTER_ACUITY;
    public String L_INTER_ACUITYAIDED;
    public String L_INTER_SPHERE;
    public String L_INTER_CYLINDER;
    public String L_INTER_AXIS;
    public String L_INTER_PD;
    public String L_INTER_PRISM1;
    public String L_INTER_PRISM2;
    public String L_INTER_BASE1;
    public String L_INTER_BASE2;
    public String L_INTER_RB;
    public String L_INTER_DIAMETER;
    public String L_INTER_ADD;
    public String L_INTER_SEG_HEIGHT;
    public String PERFORMED_BY_TYPE;
    public String PERFORMED_BY_NAME;
     public Date ReceiveTime;
     public Date TransferTime;
     public  Date FirstTransferTime;
    public Date DisableTime;
    public String MeasurementMethod;
    public Integer StoreId;

    /**
     * Lists the ranges that have a sphere value for either eye, always in the order far, near,
     * intermediate, separated by " - ". For example, if only the near and intermediate spheres are
     * set, the result is the near and intermediate labels joined by " - ". A range is counted only
     * through its sphere field, so a cylinder or axis alone does not add it, and the result is an
     * empty string when no sphere is set.
     */
    public String getDistanceType(Context context) {
        String types = "";

        if((R_DIST_SPHERE != null && !R_DIST_SPHERE.equals("")) || (L_DIST_SPHERE != null && !L_DIST_SPHERE.equals("")))
        {
            // The separator is added only after an earlier range has written text, so the result
            // never starts with " - ".
            if(!types.equals(""))
                types += " - ";
            types += context.getString(R.string.GeneralFar);
        }
        if((R_NEAR_SPHERE != null && !R_NEAR_SPHERE.equals("")) || (L_NEAR_SPHERE != null && !L_NEAR_SPHERE.equals("")))
        {
            if(!types.equals(""))
                types += " - ";
            types += context.getString(R.string.GeneralNear);
        }
        if((R_INTER_SPHERE != null && !R_INTER_SPHERE.equals("")) || (L_INTER_SPHERE != null && !L_INTER_SPHERE.equals("")))
        {
            if(!types.equals(""))
                types += " - ";
            types += context.getString(R.string.GeneralInter);
        }
        return types;
    }

    /**
     * equals is called on the literal, so a null PrescriptionType simply falls through to the
     * empty string.
     */
    public String getPrescriptionsType(Context context)
    {
        String type = "";
        if("CL".equals(PrescriptionType))
            type = context.getString(R.string.GeneralContactLens);
        if("GL".equals(PrescriptionType))
            type = context.getString(R.string.GeneralGlasses);
        return type;
    }

    /**
     * Builds "OD: " followed by the sphere, then " " and the cylinder, " x " and the axis, and "
     * ADD " and the near addition, skipping each one that is null or empty. For example, sphere
     * -1.25, cylinder -0.50, axis 90 and add 2.00 give "OD: -1.25 -0.50 x 90 ADD 2.00".
     */
    public String getRightEyeValues()
    {
        String right_eye = "";
        if(R_DIST_SPHERE != null && !R_DIST_SPHERE.isEmpty())
            right_eye = R_DIST_SPHERE;
        if(R_DIST_CYLINDER != null && !R_DIST_CYLINDER.isEmpty())
            right_eye += " " + R_DIST_CYLINDER;
        if(R_DIST_AXIS != null && !R_DIST_AXIS.isEmpty())
            right_eye += " x " + R_DIST_AXIS;
        if(R_NEAR_ADD != null && !R_NEAR_ADD.isEmpty())
            right_eye += " ADD " + R_NEAR_ADD;
        return "OD: "+ right_eye;
    }

    /**
     * Uses the same layout as the right-eye summary, built from the L_ fields with an "OS: "
     * prefix.
     */
    public String getLeftEyeValues()
    {
        String left_eye = "";
        if(L_DIST_SPHERE != null && !L_DIST_SPHERE.isEmpty())
            left_eye = L_DIST_SPHERE;
        if(L_DIST_CYLINDER != null && !L_DIST_CYLINDER.isEmpty())
            left_eye += " " + L_DIST_CYLINDER;
        if(L_DIST_AXIS != null && !L_DIST_AXIS.isEmpty())
            left_eye += " x "+L_DIST_AXIS;
        if(L_NEAR_ADD != null && !L_NEAR_ADD.isEmpty())
            left_eye += " ADD "+L_NEAR_ADD;
        return "OS: ".concat(left_eye);
    }

    /**
     * Returns a shallow copy, so the contact and the Date objects are shared with the original. If
     * cloning fails, it returns null instead of throwing.
     */
    @Override
    public ClinicalStatus clone()
    {
        try {
            return (ClinicalStatus) super.clone();
        } catch (Exception e)
        {
            return null;
        }
    }
}
