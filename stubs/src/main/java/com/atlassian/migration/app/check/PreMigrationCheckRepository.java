// Stand-in for the Cloud Migration Assistant's pre-migration check API: an app's checks, found among its components.
package com.atlassian.migration.app.check;

import java.util.Set;

public interface PreMigrationCheckRepository
{
    Set<CheckSpec> getAvailableChecks();

    CheckResult executeCheck(String checkId, MigrationPlanContext migrationPlanContext);
}
