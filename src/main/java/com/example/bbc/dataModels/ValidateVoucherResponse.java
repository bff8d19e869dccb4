/*
 * Voucher check result: the voucher's details plus result code, message and error details.
 */
package com.example.bbc.dataModels;

public class ValidateVoucherResponse {
    public VoucherInfo VoucherInfo;
    public String ResultMessage;
    public String ResultCode;
    public String ResultErrorDetails;
}
