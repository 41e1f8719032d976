// Stand-in for the Shared Access Layer's DarkFeatureManager: the dark features of the site (no caller here reads one yet).
package com.atlassian.sal.api.features;

public class DarkFeatureManager
{
}
