/*
 * Holds store configuration as one result: receipt texts, login and client data, POS switches,
 * printer and terminal settings, privacy consent texts, lot options and other flags. Strings
 * default to empty and flags and counts to fixed values, so a newly built object holds null only
 * in its date fields.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;
import java.util.Date;

public class StoreSetup_Result implements Serializable {

    /**
     * Receipt texts default to empty, so printing code gets no null from a new object.
     */
    public String ReceiptHeader = "";
    public String ReceiptFooter = "";
    public String SecurityKey = "";

    public String CustomerNumber = "";
    public String LoginName = "";
    public String LoginPassword = "";
    public Boolean IsOpticalClient = false;
    public String ClientName = "";
    public Integer AdvanceRequiredValue = 0;
    public String AdvanceMessageLine1 = "";
    public String AdvanceMessageLine2 = "";

    //POS
    public Boolean IsEditingProductsEnabled = true;
    public Boolean IsAddingNewUserEnabled = false;
    public Boolean PrintWorkOrderLabel = true;
    /**
     * Each of the four consent topics has a requirements, report type and description string, all
     * empty by default.
     */
    public String AuthSensitiveDataRequirements = "";
    public String AuthMarketingNotificationsRequirements = "";
    public String AuthMarketingAnalysisRequirements = "";
    public String AuthThirdPartiesAnalysisRequirements = "";
    public String AuthSensitiveDataReportType = "";
    public String AuthMarketingNotificationsReportType = "";
    public String AuthMarketingAnalysisReportType = "";
    public String AuthThirdPartiesAnalysisReportType = "";

    public Boolean PosAllowModifyWorkOrder = false;
    /**
     * Connection settings, the port included, are kept as strings and default to empty.
     */
    public String PrinterEthernetIp = "";
    public String PrinterManufacturer = "";
    public String PrinterModel = "";
    public String TerminalId = "";
    public String TerminalIp = "";
    public String TerminalPort = "";
    public Boolean AssembleCanTakePhoto = true;
    public Integer WorkOrderGlassesMaxCount = 1;
    public Boolean UseGlassesVatOnComponents = true;
    public String WorkOrderDefaultState = "MAN";
    public String SMSProvider = "";

    public Boolean ECRMPrintPreviousPointsBalance = true;
    public String ECRMFidelityMessage = "";

    /**
     * RTStartingDate and LotteryStartingDate are the only fields that default to null.
     */
    public Date RTStartingDate = null;
    public String AuthSensitiveDataDescription = "";
    public String AuthMarketingNotificationsDescription = "";
    public String AuthMarketingAnalysisDescription = "";
    public String AuthThirdPartiesAnalysisDescription = "";
    public String PrivacySignedExternally = "N";
    public Boolean IsSearchContactOnHQEnabled = false;
    public Boolean IsLogisticWarehouse = false;
    public String DefaultPackingLocation = "";

    // Lot numbers
    public Boolean IsLotManagementEnabled = false;
    /**
     * Lot options default to off, labels to allowed.
     */
    public Boolean IsLotManagedAutomatically = false;
    public Integer DefaultLabelTypeId = 0;
    public Boolean AllowPrintLabels = true;
    public Boolean PosSalesContactRequired = false;
    public Boolean RequestOpenDayCash = true;

    //Lottery Ticket
    public Date LotteryStartingDate = null;

    /// <summary>
    /// Detecta daca este nevoie de completarea Cod destinatie la vanzarea cu AWB
    /// </summary>
    public Boolean IsEIDestinationCodeMandatory = false;

    /// <summary>
    /// Get or set the switch that is used to enable or disable isolation of contacts created in stores when synchronizing contacts from HQ
    /// </summary>
    public Boolean EnableContactsIsolation = false;
}
