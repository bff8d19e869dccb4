/*
 * Models a container of products: a list of ProductContainerDetail rows, an optional location and
 * a content type code. create and duplicate give a new container a random id, the current time,
 * the store from Settings.Instance and a name from Util.getUDCName; duplicate also clones each row
 * so the copy's rows are separate objects. The addProduct overloads merge scans into existing rows
 * or append new ones, while isProductAllowed and getMinContentType check products against the
 * content type and find the narrowest type fitting the rows. Type ids resolve against
 * State.Instance.productContainerTypes, and the plus and minus handlers edit the cart in
 * State.Instance.
 */
package com.example.bbc.dataModels;

import android.content.Context;

import com.example.bbc.adapters.ShoppingCartAdapter;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ProductContainer implements Serializable, Cloneable {
    public UUID ProductContainerId;
    public Integer ProductContainerTypeId;
    public Date CreateTime;
    public String Barcode;
    public String ProductContainerName;
    public Integer CauseId;
    public Integer StoreId;
    public String Notes;
    public UUID EntranceGoodsId;
    public List<ProductContainerDetail> ProductContainerDetails = new ArrayList<>();
    public Integer DeliveryStoreId;
    public Date TransferTime;
    /**
     * Both cart handlers call notifyDataSetChanged on this, so it must be assigned before either
     * runs.
     */
    ShoppingCartAdapter adapter;
    /**
     * Gson maps the JSON key Locations onto this field.
     */
    @SerializedName("Locations")
    public Location Location;
    public String LocationBarcode;
    public String LocationName;

    @Expose(deserialize = false, serialize = false)
    public boolean IsWorkingContainer = false;
    /**
     * SS - Single size
     * MS - Multiple sizes
     * MP - Multiple products
     * EP - Extra Products
     */
    @Expose(deserialize = false, serialize = false)
    public String ContentType = "MP";

    /**
     * Each value maps to a type code in ProductContainerType.getCodeForType, for example Picking
     * to PIL.
     */
    public enum Types {
        Default,
        Inventory,
        Picking,
        Packing,
        Storage,
        IndivisibleStorage
    }

    public static ProductContainer create(String code, Types type) {
        ProductContainer container = new ProductContainer();
        container.Barcode = code;
        container.ProductContainerName = Util.getUDCName(code);
        container.CreateTime = Calendar.getInstance().getTime();
        container.ProductContainerId = UUID.randomUUID();
        container.StoreId = Settings.Instance.storeId;
        container.setProductContainerType(type);
        return container;
    }

    /**
     * Stores the id of the loaded type whose Code matches the enum's code; with no match, for
     * example before the type list is loaded, the id becomes 1.
     */
    public void setProductContainerType(Types type) {
        ProductContainerType pct = ProductContainerType.getProductContainerType(type);
        if (pct != null) {
            ProductContainerTypeId = pct.ProductContainerTypeId;
        } else {
            ProductContainerTypeId = 1;
        }
    }

    /**
     * Linear search by id; null for a null id or an id absent from the loaded list.
     */
    public ProductContainerType getProductContainerType() {
        if (ProductContainerTypeId == null) {
            return null;
        } else {
            for (ProductContainerType pct : State.Instance.productContainerTypes) {
                if (ProductContainerTypeId.equals(pct.ProductContainerTypeId)) {
                    return pct;
                }
            }
        }
        return null;
    }

    /**
     * Falls back to the raw id when the type is not loaded, e.g. id 7 gives "7", or an empty
     * string when the id is null.
     */
    public String getTypeString(Context context) {
        ProductContainerType pct = getProductContainerType();
        if (pct != null) {
            return pct.getCodeString(context);
        } else {
            return ProductContainerTypeId != null ? Integer.toString(ProductContainerTypeId) : "";
        }
    }

    /**
     * Merges by exact barcode: a repeat scan raises that row's Quantity by one, otherwise a new
     * processed row with quantity 1 is appended. barcode must not be null.
     */
    public void addProduct(String barcode) {
        for (ProductContainerDetail detail : ProductContainerDetails) {
            if (barcode.equals(detail.Barcode)) {
                detail.Quantity++;
                return;
            }
        }
        ProductContainerDetail p = new ProductContainerDetail();
        p.Quantity = 1;
        p.Barcode = barcode;
        p.IsProcessed = true;
        ProductContainerDetails.add(p);
    }

    /**
     * Merges by StyleId, so different barcodes of one style share a row; the row keeps its first
     * barcode but takes the latest BarcodeInfo.
     */
    public void addProduct(WSBarcodeInfo wsBarcodeInfo) {
        for (ProductContainerDetail detail : ProductContainerDetails) {
            if (wsBarcodeInfo.StyleId.equals(detail.StyleId)) {
                detail.Quantity++;
                detail.BarcodeInfo = wsBarcodeInfo;
                return;
            }
        }
        ProductContainerDetail p = new ProductContainerDetail();
        p.Quantity = 1;
        p.Barcode = wsBarcodeInfo.Barcode;
        p.StyleId = wsBarcodeInfo.StyleId;
        p.BarcodeInfo = wsBarcodeInfo;
        p.IsProcessed = true;
        ProductContainerDetails.add(p);
    }

    /**
     * Never merges: each call appends a row with the item's CurrentQuantity and its picking and
     * storage detail ids.
     */
    public void addProduct(PickingItem pickingItem) {
        ProductContainerDetail p = new ProductContainerDetail();
        p.Quantity = pickingItem.CurrentQuantity;
        p.Barcode = pickingItem.ProductBarcode;
        p.StyleId = pickingItem.StyleId;
        p.IsProcessed = true;
        p.PickingDetailId = pickingItem.PickingDetailId;
        p.StorageDetailId = pickingItem.StorageDetailId;
        ProductContainerDetails.add(p);
    }

    /**
     * Sums row quantities, e.g. rows of 2 and 3 give 5; each Quantity must be non-null.
     */
    public int getProductsCount() {
        int count = 0;
        for (ProductContainerDetail product : ProductContainerDetails) {
            count += product.Quantity;
        }
        return count;
    }

    /**
     * Keeps the barcode and name copies in step with the location object, which must not be null.
     */
    public void addLocation(Location location) {
        this.Location = location;
        this.LocationBarcode = location.Barcode;
        this.LocationName = location.Name;
    }

    /**
     * True unless a row with this barcode already has BarcodeInfo, so rows added by barcode alone
     * still return true.
     */
    public boolean shouldLoadBarcodeInfo(String barcode) {
        ProductContainerDetail pcd = getProduct(barcode);
        return !(pcd != null && pcd.BarcodeInfo != null);
    }

    public int getProductQuantity(String barcode) {
        ProductContainerDetail pcd = getProduct(barcode);
        return pcd != null ? pcd.Quantity : 0;
    }

    /**
     * Updates every row with this barcode, whereas getProduct and getProductQuantity use only the
     * first match.
     */
    public void setProductQuantity(String barcode, int quantity) {
        for (ProductContainerDetail detail : ProductContainerDetails) {
            if (barcode.equals(detail.Barcode)) {
                detail.Quantity = quantity;
            }
        }
    }

    /**
     * Shallow copy: the clone shares the row list, Location and adapter with this container.
     */
    @Override
    public ProductContainer clone() throws CloneNotSupportedException {
        return (ProductContainer) super.clone();
    }

    /**
     * Swaps the shared list for per-row clones so edits to the copy's rows leave the source alone;
     * the rows still share their BarcodeInfo. ContentType, location and type id carry over, while
     * id, barcode, name, time and store are reset.
     */
    public ProductContainer duplicate(String code) throws Exception {
        ProductContainer container = this.clone();
        container.ProductContainerDetails = ProductContainer.cloneList(container.ProductContainerDetails);
        container.Barcode = code;
        container.CreateTime = Calendar.getInstance().getTime();
        container.ProductContainerName = Util.getUDCName(code);
        container.ProductContainerId = UUID.randomUUID();
        container.StoreId = Settings.Instance.storeId;
        return container;
    }

    public static List<ProductContainerDetail> cloneList(List<ProductContainerDetail> list) throws Exception {
        List<ProductContainerDetail> clones = new ArrayList<>(list.size());
        for (ProductContainerDetail item : list) {
            clones.add(item.clone());
        }
        return clones;
    }

    public String getContentTypeString() {
        if (ContentType == null) {
            return "";
        }
        switch (ContentType) {
            case "SS":
                return "Single Size";
            case "MS":
                return "Multiple Sizes";
            case "MP":
                return "Multiple Products";
            case "EP":
                return  "Extra Products";
            default:
                return "";
        }
    }

    public ProductContainerDetail getProduct(String barcode) {
        for (ProductContainerDetail detail : ProductContainerDetails) {
            if (barcode.equals(detail.Barcode)) {
                return detail;
            }
        }
        return null;
    }

    /**
     * EP accepts anything. Otherwise, if entrance goods with details are given, the product's
     * style must be listed. Then SS needs every row to share the product's StyleId and MS needs
     * every row with BarcodeInfo to share its ProductId; MP passes. An empty container accepts
     * whatever passes the entrance goods check. ContentType must be non-null.
     */
    public boolean isProductAllowed(WSBarcodeInfo barcodeInfo, EntranceGoods entranceGoods) {
        if (this.ContentType.equals("EP")) {
            return true;
        }

        if (entranceGoods != null) {
            if (entranceGoods.EntranceGoodsDetails != null) {
                boolean found = false;
                for (EntranceGoodsDetail egd : entranceGoods.EntranceGoodsDetails) {
                    if (egd.StyleId.equals(barcodeInfo.StyleId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
        }

        if (this.ContentType.equals("SS")) {
            for (ProductContainerDetail pcd : this.ProductContainerDetails) {
                if (!pcd.StyleId.equals(barcodeInfo.StyleId)) {
                    return false;
                }
            }
        } else if (this.ContentType.equals("MS")) {
            for (ProductContainerDetail pcd : this.ProductContainerDetails) {
                if (pcd.BarcodeInfo != null) {
                    if (!pcd.BarcodeInfo.ProductId.equals(barcodeInfo.ProductId)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks in order: no rows gives SS, a row whose style is not in the entrance goods gives EP,
     * a row whose ProductId differs from the first row's gives MP (only when both have
     * BarcodeInfo), and differing StyleIds alone give MS. Example: styles 10 and 11 of one product
     * give MS. Each row is compared only with the first.
     */
    public String getMinContentType(EntranceGoods entranceGoods) {
        if (this.ProductContainerDetails == null || this.ProductContainerDetails.size() == 0) {
            return "SS";
        }
        if (entranceGoods != null) {
            if (entranceGoods.EntranceGoodsDetails != null) {
                for (ProductContainerDetail pcd : this.ProductContainerDetails) {
                    boolean found = false;
                    for (EntranceGoodsDetail egd : entranceGoods.EntranceGoodsDetails) {
                        if (pcd.StyleId.equals(egd.StyleId)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return "EP";
                    }
                }
            }
        }
        ProductContainerDetail firstPCD = this.ProductContainerDetails.get(0);
        boolean multipleSizes = false;
        for (int i = 1; i < this.ProductContainerDetails.size(); i++){
            ProductContainerDetail pcd = this.ProductContainerDetails.get(i);
            if (firstPCD.BarcodeInfo != null && pcd.BarcodeInfo != null){
                if (!firstPCD.BarcodeInfo.ProductId.equals(pcd.BarcodeInfo.ProductId)) {
                    return "MP";
                }
            }
            if (!firstPCD.StyleId.equals(pcd.StyleId)) {
                multipleSizes = true;
            }
        }
        if (multipleSizes) {
            return "MS";
        }
        return "SS";
    }

    /**
     * Removal uses equals, which this row class does not override, so the exact row object must be
     * passed.
     */
    public void removeDetail(ProductContainerDetail detail) {
        ProductContainerDetails.remove(detail);
    }

    /**
     * Lowers the cart item's quantity by one, but 1 jumps to -1 so the step skips 0; the item is
     * then recorded as last removed.
     */
    public void onMinusButtonClick(int groupPosition) {
        ShoppingCartItem sci = State.Instance.shoppingCart.cartItems.get(groupPosition);
        if (sci.quantity == 1){
            sci.quantity = -1d;
        }
        else {
            sci.quantity--;
        }
        State.Instance.shoppingCart.lastItemRemoved = sci;
        State.Instance.shoppingCart.isItemAdded = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Raises quantity, with -1 jumping to 1 to skip 0. An item with a ReturnProductMovementId is
     * left unchanged, lastItemAdded included, when its quantity lies strictly between -1 and 0,
     * e.g. -0.5.
     */
    public void onPlusButtonClick(int groupPosition) {
        ShoppingCartItem sci = State.Instance.shoppingCart.cartItems.get(groupPosition);
        if (sci.quantity < 0 && sci.quantity+1 > 0 && sci.ReturnProductMovementId != null) {
            return;
        } else {
            if (sci.quantity == -1){
                sci.quantity=1d;
            }
            else {
                sci.quantity++;
            }
        }
        State.Instance.shoppingCart.lastItemAdded = sci;
        State.Instance.shoppingCart.isItemAdded = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * Each row takes the first info with the same StyleId, overwriting its Barcode and
     * BarcodeInfo; rows with no matching style keep theirs.
     */
    public void setWSBarcodeInfoDetails(List<WSBarcodeInfo> wsBarcodeInfos) {
        for (ProductContainerDetail detail : ProductContainerDetails) {
            for (WSBarcodeInfo wsBarcodeInfo : wsBarcodeInfos) {
                if (detail.StyleId.equals(wsBarcodeInfo.StyleId)) {
                    detail.Barcode = wsBarcodeInfo.Barcode;
                    detail.BarcodeInfo = wsBarcodeInfo;
                    break;
                }
            }
        }
    }
}
