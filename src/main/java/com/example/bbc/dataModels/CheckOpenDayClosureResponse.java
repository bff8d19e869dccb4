/*
 * Check result: the DefaultResult fields, whether an open day exists, and an amount.
 */
package com.example.bbc.dataModels;

public class CheckOpenDayClosureResponse extends DefaultResult{
    public Boolean IsOpenDayCreated;
    public Double Amount;
}
