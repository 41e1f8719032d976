// Stand-in for the Cloud Migration Assistant's pre-migration check API: the plan checked, with its containers.
package com.atlassian.migration.app.check;

import java.util.Set;

public class MigrationPlanContext
{
    private final String planName;
    private final Set<Container> containers;

    public MigrationPlanContext(String planName, Set<Container> containers)
    {
        this.planName = planName;
        this.containers = containers;
    }

    public String getPlanName()
    {
        return planName;
    }

    public Set<Container> getContainers()
    {
        return containers;
    }
}
