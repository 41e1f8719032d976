// Stand-in for Confluence's LocaleManager: every user reads the site's language, the locale of the host's JVM.
package com.atlassian.confluence.languages;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Locale;

public class LocaleManager
{
    public Locale getSiteDefaultLocale()
    {
        return Locale.getDefault();
    }

    public Locale getLocale(ConfluenceUser user)
    {
        return getSiteDefaultLocale();
    }
}
