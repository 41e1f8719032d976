// Stand-in for the Cloud Migration Assistant's pre-migration check API: how a check ended.
package com.atlassian.migration.app.check;

public enum CheckStatus
{
    SUCCESS, WARNING, CHECK_EXECUTION_ERROR
}
