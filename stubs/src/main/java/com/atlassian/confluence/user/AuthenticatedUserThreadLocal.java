// Stand-in for Confluence's AuthenticatedUserThreadLocal: the user of the request this thread serves.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal
{
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    public static ConfluenceUser get()
    {
        return USER.get();
    }

    /** The name of that user, or null when no one is signed in. */
    public static String getUsername()
    {
        ConfluenceUser user = USER.get();
        return user == null ? null : user.getName();
    }

    public static void set(ConfluenceUser user)
    {
        USER.set(user);
    }

}
