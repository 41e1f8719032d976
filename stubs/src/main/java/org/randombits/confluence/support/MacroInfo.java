// Stand-in for the older support library's MacroInfo: a macro's parameters and body with the page context it runs in.
package org.randombits.confluence.support;

import com.atlassian.confluence.renderer.PageContext;

import java.util.Map;

public class MacroInfo
{
    private final Map<String, String> macroParams;
    private final String macroBody;
    private final PageContext pageContext;

    public MacroInfo(Map<String, String> macroParams, String macroBody, PageContext pageContext)
    {
        this.macroParams = macroParams;
        this.macroBody = macroBody;
        this.pageContext = pageContext;
    }

    public Map<String, String> getMacroParamsMap()
    {
        return macroParams;
    }

    public PageContext getPageContext()
    {
        return pageContext;
    }
}
