// Stand-in for the support library's MacroInfo: the parameters and body a reporter macro was given.
package com.servicerocket.confluence.randombits.support.confluence;

import java.util.Map;

public class MacroInfo
{
    private final Map<String, String> macroParams;
    private final String macroBody;

    public MacroInfo(Map<String, String> macroParams, String macroBody)
    {
        this.macroParams = macroParams;
        this.macroBody = macroBody;
    }

    public Map<String, String> getMacroParamsMap()
    {
        return macroParams;
    }

    public String getMacroBody()
    {
        return macroBody;
    }
}
