// Stand-in for Confluence's Permission: the kinds of permission the plug-in asks for.
package com.atlassian.confluence.security;

public enum Permission
{
    VIEW, EDIT, ADMINISTER;

    /** The permission of that name, e.g. "ADMINISTER". */
    public static Permission forName(String name)
    {
        return valueOf(name);
    }
}
