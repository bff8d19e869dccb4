/*
 * Serializable goods-entrance document with its source, supplier, dates and detail rows;
 * getProductCount looks up one style's quantity among those rows.
 */
package com.example.bbc.dataModels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class EntranceGoods implements Serializable {
    public Integer                      SourceStoreId;
    public Integer                      StoreId;
    public Integer                      SourceSupplierId;
    /**
     * Gson fills SourceSupplier from the JSON key Companies.
     */
    @SerializedName("Companies")
    public Company                      SourceSupplier;
    public List<EntranceGoodsDetail>    EntranceGoodsDetails;
    public String                       DocumentNumber;
    public UUID                         DeliveryDocumentId;
    public Date                         DocumentDate;
    public Date                         ReceiveTime;
    public UUID                         EntranceGoodsId;
    public UUID                         CertifyUserId;
    public Date                         CreateTime;
    public Date                         CertifyTime;
    public String                       EntranceNumber;
    public String                       Notes;
    public String                       EntranceGoodsType;
    public UUID                         InvoiceId;
    public Date                         TransferTime;

    /**
     * Scans EntranceGoodsDetails in order and returns the first row whose StyleId matches,
     * truncating its Double quantity toward zero, e.g. 2.9 gives 2. With no match, or an empty
     * list, it returns 0, and later rows for the same style are not added in.
     */
    public int getProductCount(int styleId) {
        for (EntranceGoodsDetail detail : EntranceGoodsDetails) {
            if (styleId == detail.StyleId) {
                return detail.Quantity.intValue();
            }
        }
        return 0;
    }
}
