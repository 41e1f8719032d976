package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;

import java.util.Map;

/**
 * Puts the cloud id of the content in place of its server id; content the mapping does not know keeps its server id.
 */
public class ContentCloudPopulationData implements CloudPopulationData {

    @Override
    public Activity populateCloudData(Activity activity, Map<String, String> mapping) {
        activity.setContentId(mapping.getOrDefault(activity.getContentId(), activity.getContentId()));
        return activity;
    }
}
