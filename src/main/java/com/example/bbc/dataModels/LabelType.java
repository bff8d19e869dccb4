package com.example.bbc.dataModels;

import java.io.Serializable;

public class LabelType implements Serializable {
    public Integer IdLabelType;                 // Unique identifier of the labels
    public String Description;                  // Description of the label
    public Boolean AutoPrintable;               // If true the label can be printed without asking for parameters
    public Boolean PrePrintable;                // If true will pre print on the save event
    public Character LabelTypeCode;             // Value to uniquely identify the type of document that call the label
    public String FormType;                     // Additional value to uniquely identify the document type
    public String FormDefinition;               // Field list to be sent to the form
    public Integer LabelsOnPage;                // Number of labels on a page
    public Byte Vars;                           // Indicate how many string variables must be used

    public String Var0;
    public String Var1;
    public String Var2;
    public String Var3;
    public String Var4;
    public String Var5;
    public String Var6;
    public String Var7;
    public String Var8;
    public String Var9;
    public String Var10;
    public String Var11;
    public String Var12;
    public String Var13;
    public String Var14;
    public String Var15;
    public String Var16;
    public String Var17;
    public String Var18;
    public String Var19;
    public String Var20;
    public String Var21;
    public String Var22;
    public String Var23;
    public String Var24;
    public String Var25;
    public String Var26;
    public String Var27;
    public String Var28;
    public String Var29;
}
