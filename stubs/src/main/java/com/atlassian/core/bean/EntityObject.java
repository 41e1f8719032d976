// Stand-in for Atlassian Core's EntityObject: the type of the host's stored objects (content is one).
package com.atlassian.core.bean;

public interface EntityObject
{
}
