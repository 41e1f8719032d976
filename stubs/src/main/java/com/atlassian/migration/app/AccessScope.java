// Stand-in for the Cloud Migration Assistant's app API: the kinds of data an app migration may read and send.
package com.atlassian.migration.app;

public enum AccessScope
{
    APP_DATA_OTHER, PRODUCT_DATA_OTHER, MIGRATION_TRACING_PRODUCT, MIGRATION_TRACING_IDENTITY
}
