/*
 * Models a sales order as a serializable cart whose rows are WorkOrderDetail objects in
 * OrderDetails, numbered from 1, with child rows expected right after their parent. addItem
 * appends a row built from barcode data, and removeItem drops a row with its children and then
 * renumbers. recalculate zeroes the totals and hands a promo cart built from the rows to
 * State.Instance.applyPromoEngine. The ShoppingCartListener callback copies the promo values back
 * by position and sums the top-level rows into the totals.
 */
package com.example.bbc.dataModels;

import android.app.Activity;

import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.ShoppingCartListener;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class WorkOrder implements ShoppingCartListener, Serializable {
    public Date CancelTime;
    public String Name;
    public String TrackingNumber;
    public String ExternalCode;
    public Integer PaymentTypeId;
    public Date TransferTime;
    public Date ModifyTime;
    public Integer OrderTypeId;
    public Double GrossValueVatIncluded;
    public Date CloseTime;
    public Integer DestinationStoreId;
    public Integer AlternativeAddressId;
    public Integer DeliveryStoreId;
    public Double DiscountValue;
    public String Barcode;
    public Double VoucherValue;
    public Double AdvanceRequiredValue;
    public String Notes;
    public Double NetValueVatIncluded;
    public Date ExpireTime;
    public String CreateUserId;
    public Integer LastActionIndex;
    public Integer SaleState;
    public Double AdvancePayedValue;
    public Integer VatId;
    public String CreateContactId;
    public Date ReceivedTime;
    public Date CertifyTime;
    public String CurrencyId;
    /**
     * Gson reads and writes this list under the JSON key WorkOrderDerails, not under the field
     * name.
     */
    @SerializedName("WorkOrderDerails")
    public List<WorkOrderDetail> OrderDetails;
    /**
     * The JSON key is Contacts, although the field holds a single Contact.
     */
    @SerializedName("Contacts")
    public Contact Contact;
    public Date CreateTime;
    public Integer SupplierCompanyId;
    public Integer CreateStoreId;
    public Date DeliveryDate;
    public Integer CreateCompanyId;
    public Integer ReceivedState;
    public String OrderId;
    public Boolean PrintInvoice;
    public Boolean IsInvoiceMandatory;

    public Boolean AllowSendToHealthInsurance;
    public Integer OrderNumber;
    public Double TotalGrossValueVatExcluded;

    /**
     * Gson also uses this no-args constructor and then overwrites any field present in the JSON.
     */
    public WorkOrder(){
        this.OrderId = UUID.randomUUID().toString();
        this.OrderDetails = new ArrayList<WorkOrderDetail>();
        this.OrderNumber = 1;
        this.CreateTime = Calendar.getInstance().getTime();
    }

    /**
     * Appends a sale row of quantity 1 that shares this order's OrderId. Both the gross unit value
     * and the net row value start at SalePrice, and the row number is size+1, so with 2 existing
     * rows the new row is 3.
     */
    public void addItem(WSBarcodeInfo barcodeInfoModel){
        WorkOrderDetail workOrderDetail = new WorkOrderDetail();
        workOrderDetail.OrderId = this.OrderId;
        workOrderDetail.OrderedQuantity = 1.0;
        workOrderDetail.SaleState = 1;
        workOrderDetail.OrderDetailRowNumber = OrderDetails.size() + 1;
        workOrderDetail.RowType = "OTH";
        workOrderDetail.OperationType = "V";
        workOrderDetail.PrintType = "F";
        workOrderDetail.UnitOfMeasureName = barcodeInfoModel.UnitOfMeasure;
        workOrderDetail.StyleId = barcodeInfoModel.StyleId;
        workOrderDetail.GrossUnitValueVatIncluded = barcodeInfoModel.SalePrice;
        workOrderDetail.NetRowValueVatIncluded = barcodeInfoModel.SalePrice;
        workOrderDetail.ProductName = barcodeInfoModel.Name;
        workOrderDetail.ProductCode = barcodeInfoModel.Code;
        workOrderDetail.Barcode = barcodeInfoModel.Barcode;
        workOrderDetail.VatId = barcodeInfoModel.VatId;
        workOrderDetail.FiscalExpenseTypeId = barcodeInfoModel.FiscalExpenseTypeId;
        workOrderDetail.MedicalDevice = barcodeInfoModel.MedicalDevice;
        OrderDetails.add(workOrderDetail);
    }

    /**
     * An index at or past the end does nothing, and a negative index throws from get.
     */
    public void removeItem(int index){

        if(OrderDetails.size() > index){
            WorkOrderDetail workOrderDetail = OrderDetails.get(index);
            // The children are counted in State.Instance.currentWorkOrder, so this order must be
            // that one. For a parent at index 1 with 2 children, the loop removes index 1 three
            // times.
            int numberOfChildren = workOrderDetail.getNumberOfChildren();
            if(numberOfChildren > 0){
                // the parent and its children follow each other, so each removal shifts the next one to index
                for(int i = index; i <= index + numberOfChildren; i++){
                    OrderDetails.remove(index);
                }
            }
            else{
                OrderDetails.remove(index);
            }

            // Renumbers from 1 so that row numbers stay contiguous, because they become the promo
            // cart's RowNumber.
            for(int i = 0 ; i < OrderDetails.size() ; i++){
                OrderDetails.get(i).OrderDetailRowNumber = i + 1;
            }
        }

    }

    /**
     * Set true once promo results are imported. It is left out of JSON only when Gson is built to
     * honor Expose.
     */
    @Expose(deserialize = false, serialize = false)
    public Boolean IsRecalculated = false;
    /**
     * Both totals are zeroed first because importPromoShoppingCart adds to them rather than
     * assigning them.
     */
    public void recalculate(Activity context, OnRequestListener listener){

        //reset totals
        this.NetValueVatIncluded = 0.0;
        this.GrossValueVatIncluded = 0.0;
        PromoShoppingCart promoShoppingCart = createPromoShoppingCart();
        //send shopping cart to promo engine
        State.Instance.applyPromoEngine(context, this, promoShoppingCart, listener);
    }

    /**
     * Copies values back by index, so the promo cart must keep the row order and must hold no more
     * items than OrderDetails. Only parentless rows count toward the totals: a row with unit value
     * 10.0, quantity 2 and net value 18.0 adds 20.0 to gross and 18.0 to net.
     */
    private void importPromoShoppingCart(PromoShoppingCart promoShoppingCart) {

        for(int i = 0 ; i < promoShoppingCart.Items.size() ; i++) {

            WorkOrderDetail workOrderDetail = OrderDetails.get(i);
            PromoCartItem promoCartItem = promoShoppingCart.Items.get(i);
            workOrderDetail.GrossUnitValueVatIncluded = promoCartItem.GrossUnitValueVatIncluded;
            workOrderDetail.DiscountValue = promoCartItem.RowDiscountValue;
            workOrderDetail.NetRowValueVatIncluded = promoCartItem.NetRowValueVatIncluded;

            if(workOrderDetail.ParentOrderDetailId == null){
                this.GrossValueVatIncluded += (workOrderDetail.GrossUnitValueVatIncluded * workOrderDetail.OrderedQuantity);
                this.NetValueVatIncluded += workOrderDetail.NetRowValueVatIncluded;
            }
        }
    }

    /**
     * Builds one promo item per row, in row order. Each item's original and current unit price are
     * both set from the row's gross unit value, and promotions are allowed on every item.
     */
    private PromoShoppingCart createPromoShoppingCart() {
        PromoShoppingCart promoShoppingCart = new PromoShoppingCart();
        promoShoppingCart.StoreId = Settings.Instance.storeId;
        promoShoppingCart.CashRegister = Settings.Instance.cashRegister;

        for(WorkOrderDetail workOrderDetail : OrderDetails){
            PromoCartItem promoCartItem = new PromoCartItem();
            promoCartItem.RowNumber = workOrderDetail.OrderDetailRowNumber;
            promoCartItem.ProductCode = workOrderDetail.ProductCode;
            promoCartItem.StyleId = workOrderDetail.StyleId;
            promoCartItem.Barcode = workOrderDetail.Barcode;
            promoCartItem.OriginalUnitValueVatIncluded = workOrderDetail.GrossUnitValueVatIncluded;
            promoCartItem.GrossUnitValueVatIncluded = workOrderDetail.GrossUnitValueVatIncluded;
            promoCartItem.RowDiscountValue = workOrderDetail.DiscountValue;
            promoCartItem.NetRowValueVatIncluded = workOrderDetail.NetRowValueVatIncluded;
            promoCartItem.Quantity = workOrderDetail.OrderedQuantity;
            promoCartItem.CanApplyPromotions = true;
            promoShoppingCart.Items.add(promoCartItem);
        }

        return promoShoppingCart;
    }

    /**
     * Returns false when the contact is a legal person or has no fiscal code. Otherwise it returns
     * true if the row, or any row whose parent id is this row's OrderDetailId, has a fiscal
     * expense type. Contact must be non-null.
     */
    public boolean isValidForSendingToHI(WorkOrderDetail workOrderDetail) {
        if(this.Contact.IsLegalPerson || (this.Contact.FiscalCode == null || this.Contact.FiscalCode.isEmpty()))
            return false;

        if(workOrderDetail.FiscalExpenseTypeId != null)
            return true;

        for(WorkOrderDetail detail : OrderDetails)
            if(detail.ParentOrderDetailId != null && detail.ParentOrderDetailId.equals(workOrderDetail.OrderDetailId) && detail.FiscalExpenseTypeId != null)
                return true;

        return false;
    }

    @Override
    public void onRecalculateListener(OnRequestListener listener, PromoShoppingCart promoShoppingCart) {
        importPromoShoppingCart(promoShoppingCart);
        this.IsRecalculated = true;
        listener.onSuccessfulResponse(this, State.RequestType.RECALCULATE_WORK_ORDER);
    }

    @Expose(deserialize = false, serialize = false)
    public String PaymentType;
}
