// Stand-in for the Zebra EMDK class com.symbol.emdk.EMDKResults (EMDK is not served by any registry): the
// result of an EMDK call, called members only.
package com.symbol.emdk;

public class EMDKResults {
    public enum STATUS_CODE { SUCCESS, FAILURE }

    public STATUS_CODE statusCode;

    EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
