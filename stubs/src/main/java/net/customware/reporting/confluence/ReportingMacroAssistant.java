// Stand-in for the reporting plug-in's ReportingMacroAssistant: the service reporter macros use to read their parameters.
package net.customware.reporting.confluence;

import com.servicerocket.confluence.randombits.support.confluence.MacroInfo;

import java.util.Map;

public class ReportingMacroAssistant
{
    public MacroInfo getMacroInfo(Map<String, String> parameters, String body)
    {
        return new MacroInfo(parameters == null ? Map.of() : parameters, body);
    }
}
