/*
 * Serializable name and value pair keyed by a clinical parameter id.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class ClinicalParameter implements Serializable {
    public Integer ClinicalParameterId;
    public String Name;
    public String Value;
}
