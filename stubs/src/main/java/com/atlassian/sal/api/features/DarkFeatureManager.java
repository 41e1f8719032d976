// Stand-in for the Shared Access Layer's DarkFeatureManager: the dark features enabled site-wide by the seed data.
package com.atlassian.sal.api.features;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DarkFeatureManager
{
    private final Set<String> enabledForAllUsers = ConcurrentHashMap.newKeySet();

    /** Used by the stand-in host to load the seed data. */
    public void enableFeatureForAllUsers(String featureKey)
    {
        enabledForAllUsers.add(featureKey);
    }

    public boolean isFeatureEnabledForAllUsers(String featureKey)
    {
        return enabledForAllUsers.contains(featureKey);
    }
}
