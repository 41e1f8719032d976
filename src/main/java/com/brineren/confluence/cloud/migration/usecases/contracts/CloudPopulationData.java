package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;

import java.util.Map;

/**
 * Puts cloud ids in place of server ids in an activity.
 */
public interface CloudPopulationData {
    /** The activity, its server ids replaced by their cloud ids from the mapping (server id to cloud id). */
    Activity populateCloudData(Activity activity, Map<String, String> mapping);
}
