package com.example.bbc.dataModels;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class PromoCartItem {
    String Barcode;
    Integer StyleId;
    String ProductId;
    String ProductCode;
    UUID RowIdentifier;
    Integer RowNumber;
    Double Quantity;
    Integer RowType;       //2 pt stornare
    Double GrossUnitValueVatIncluded;   // brut
    Double OriginalUnitValueVatIncluded;
    Double DiscountPercentage;
    Double RowDiscountValue;   // valoare reducere
    Double DistributedDiscount;
    Double NetRowValueVatIncluded;    // valoare cu reducere
    Double OriginalVatRate;
    Double NewVatRate;
    Integer VatId;
    List<Effect> Effects = new ArrayList<>();
    Integer FiscalExpenseTypeId;
    UUID ReturnProductMovementId; //id-ul line-ului de retur pentru productul de retur
    Integer ReturnProductReasonId;  //id reason
    Boolean CanApplyPromotions;
    Boolean HasLotNumber;
    Lot Lot;
}
