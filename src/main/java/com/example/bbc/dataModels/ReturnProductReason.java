/*
 * Holds one reason a product may be returned; toString yields only Name, so any list showing these
 * objects shows the name.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class ReturnProductReason implements Serializable {
    public String Code;
    public Boolean IsEnabled;
    public Integer MovementCauseId;
    public String Name;
    public Integer ReturnProductReasonId;
    public String Type;

    @Override
    public String toString() {
        return Name;
    }
}
