// Stand-in for the shared access layer's I18nResolver: texts of the plug-in's i18n resources, with MessageFormat arguments.
package com.atlassian.sal.api.message;

import com.atlassian.confluence.core.ConfluenceActionSupport;

import java.io.Serializable;
import java.util.Locale;

public class I18nResolver
{
    /** The text of the key, or the key itself when no resource has it. */
    public String getText(String key, Serializable... arguments)
    {
        return ConfluenceActionSupport.getTextStatic(key, (Object[]) arguments);
    }

    /** The plug-in ships one language, so every locale gets its texts. */
    public String getText(Locale locale, String key, Serializable... arguments)
    {
        return getText(key, arguments);
    }
}
