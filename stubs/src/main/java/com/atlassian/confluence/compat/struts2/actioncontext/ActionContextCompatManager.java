// Stand-in for Confluence's ActionContextCompatManager: the name of the action the request thread runs, set by the stand-in host.
package com.atlassian.confluence.compat.struts2.actioncontext;

public class ActionContextCompatManager
{
    private static final ThreadLocal<String> NAME = new ThreadLocal<>();

    /** Used by the stand-in host before it runs an action. */
    public static void setCurrentName(String name)
    {
        NAME.set(name);
    }

    public String getName()
    {
        return NAME.get();
    }
}
