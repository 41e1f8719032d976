// Stand-in for Atlassian core's EntityObject: the base type of stored entities, named by the data extractor's interface.
package com.atlassian.core.bean;

public class EntityObject
{
}
