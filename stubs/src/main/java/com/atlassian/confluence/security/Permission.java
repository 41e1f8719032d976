// Stand-in for Confluence's Permission: the kinds of permission the plug-in asks for.
package com.atlassian.confluence.security;

public enum Permission
{
    VIEW, ADMINISTER
}
