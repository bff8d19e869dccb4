/*
 * Links one ProductContainer to a job through JobId; Job creates these when adding containers.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class JobContainer implements Serializable {
    public Integer JobContainerId;
    public Integer JobId;
    public ProductContainer ProductContainer;
}
