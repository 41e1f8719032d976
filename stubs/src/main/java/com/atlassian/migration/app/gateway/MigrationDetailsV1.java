// Stand-in for the Cloud Migration Assistant's app API: what a migration is (its id and name).
package com.atlassian.migration.app.gateway;

public class MigrationDetailsV1
{
    private final String migrationId;
    private final String name;

    public MigrationDetailsV1(String migrationId, String name)
    {
        this.migrationId = migrationId;
        this.name = name;
    }

    public String getMigrationId()
    {
        return migrationId;
    }

    public String getName()
    {
        return name;
    }
}
