/*
 * Result code, message and error details from voucher creation, along with a VoucherInfo.
 */
package com.example.bbc.dataModels;

public class CreateVoucherResponse {
    public String ResultCode;
    public String ResultMessage;
    public String ResultErrorDetails;
    public VoucherInfo VoucherInfo;
}
