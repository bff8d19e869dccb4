/*
 * Numeric result code and message, the base of the label and lots responses.
 */
package com.example.bbc.dataModels;

public class DefaultResult {
    public Integer ResultCode;
    public String  ResultMessage;
}
