/*
 * Adds a JobDetail list, empty by default, to DefaultResult's fields.
 */
package com.example.bbc.dataModels;

import java.util.ArrayList;
import java.util.List;

public class JobDetailsResponse extends DefaultResult {
    public List<JobDetail> JobDetails = new ArrayList<>();
}
