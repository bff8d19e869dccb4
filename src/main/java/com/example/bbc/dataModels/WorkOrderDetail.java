/*
 * One serializable order row identified by a random OrderDetailId. A child row points at its
 * parent through ParentOrderDetailId, and getNumberOfChildren counts the children by scanning the
 * current work order held in State.
 */
package com.example.bbc.dataModels;

import com.example.bbc.modules.State;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class WorkOrderDetail implements Serializable, Cloneable {
    public String ParentOrderDetailId;
    public String OrderDetailId;
    public String Barcode;
    public Double GrossUnitValueVatIncluded;
    public Integer PurchaseState;
    public String RowType;
    public String ProductName;
    public String UnitOfMeasureName;
    public Double OrderedQuantity;
    public Double ReturnedQuantity;
    public String SN;
    public String PrintType;
    public Double VatValue;
    public Double ApprovedQuantity;
    public Double VatRate;
    public Double Notes;
    public Integer StyleId;
    public Double DeliveredQuantity;
    public Date ProcessTime;
    public Double OriginalPrice;
    public Double NetRowValueVatIncluded;
    public Integer VatId;
    public Double DiscountValue;
    public Date ApproveTime;
    public Date CloseTime;
    public Boolean IsOriginalPriceChanged;
    public Integer OrderDetailRowNumber;
    public String OrderId;
    public Boolean MedicalDevice;
    public String ProductCode;
    public Integer SaleState;
    public String OperationType;
    public Double WorkApprovedQuantity;

    /**
     * Gson maps this field to the JSON key FiscalExpenseTypes.
     */
    @SerializedName("FiscalExpenseTypes")
    public FiscalExpenseType FiscalExpenseType;

    public Integer FiscalPrinterDepartment;

    public Integer FiscalExpenseTypeId;

    /**
     * Local flag that is left out of JSON when Gson honors Expose.
     */
    @Expose(deserialize = false, serialize = false)
    public Boolean IsChecked = false;

    /**
     * Each row gets a new OrderDetailId and a random OrderId, which WorkOrder.addItem replaces,
     * plus StyleId 0 and quantity 0.
     */
    public WorkOrderDetail(){
        this.OrderDetailId = UUID.randomUUID().toString();
        this.OrderId = UUID.randomUUID().toString();
        this.StyleId = 0;
        this.OrderedQuantity = 0.0;
    }

    /**
     * A child row always returns 0. A parent counts the rows in State.Instance.currentWorkOrder
     * whose parent id equals its OrderDetailId.
     */
    public int getNumberOfChildren(){

        int nrChildren = 0;

        if(this.ParentOrderDetailId == null){
            for(WorkOrderDetail detail : State.Instance.currentWorkOrder.OrderDetails)
                if(detail.ParentOrderDetailId != null && detail.ParentOrderDetailId.equals(this.OrderDetailId))
                    nrChildren++;
        }
        return nrChildren;
    }

    @Override
    public WorkOrderDetail clone() {
        // Shallow copy, so the clone keeps the same OrderDetailId and shares FiscalExpenseType and
        // the dates. Returns null if cloning throws.
        try {
            return (WorkOrderDetail) super.clone();
        } catch (Exception e) {
            return null;
        }
    }
}
