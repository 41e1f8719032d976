// Stand-in for the Struts compatibility library's ServletActionContextCompatManager: the request being served, which the stand-in host knows only by its signed-in user.
package com.atlassian.confluence.compat.struts2.servletactioncontext;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public class ServletActionContextCompatManager
{
    /** The name of the request's signed-in user, or null. */
    public Object getRequest()
    {
        return AuthenticatedUserThreadLocal.getUsername();
    }
}
