/*
 * Adds a scanner id and a start time to the default job request fields.
 */
package com.example.bbc.dataModels;

import java.util.Date;

public class StartJobRequest extends DefaultJobRequest {

    public Integer ScannerId;
    public Date StartTime;
}
