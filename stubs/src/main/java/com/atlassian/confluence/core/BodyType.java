// Stand-in for Confluence's content model: the markup a body is written in.
package com.atlassian.confluence.core;

public enum BodyType
{
    XHTML, WIKI
}
