// Stand-in for the Cloud Migration Assistant's app API: the kinds of container a transfer moves.
package com.atlassian.migration.app;

public enum ContainerType
{
    ConfluenceSpace
}
