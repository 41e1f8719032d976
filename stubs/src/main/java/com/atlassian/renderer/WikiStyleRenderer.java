// Stand-in for the Atlassian wiki renderer (a renderer: plain stand-in): runs the macros the plug-in declares; other wiki text comes back HTML-escaped.
package com.atlassian.renderer;

import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class WikiStyleRenderer
{
    private static final Pattern MACRO = Pattern.compile("\\{([\\w-]+)(?::([^{}]*))?\\}");

    private final Map<String, BaseMacro> macros = new ConcurrentHashMap<>();

    /** Used by the stand-in host for each macro of atlassian-plugin.xml. */
    public void addMacro(String name, BaseMacro macro)
    {
        macros.put(name, macro);
    }

    /**
     * Each {name:params} of a known macro, or {name:params}body{name} when the macro has a body, is replaced by the
     * macro's output for the render context; a MacroException shows as an error. Other text is HTML-escaped.
     */
    public String convertWikiToXHtml(RenderContext renderContext, String wiki)
    {
        StringBuilder html = new StringBuilder();
        Matcher tag = MACRO.matcher(wiki);
        int done = 0;
        int from = 0;
        while (tag.find(from))
        {
            BaseMacro macro = macros.get(tag.group(1));
            from = tag.end();
            if (macro == null)
                continue;
            html.append(StringEscapeUtils.escapeHtml4(wiki.substring(done, tag.start())));
            String body = null;
            String closing = "{" + tag.group(1) + "}";
            int end = macro.hasBody() ? wiki.indexOf(closing, from) : -1;
            if (end >= 0)
            {
                body = wiki.substring(from, end);
                from = end + closing.length();
            }
            try
            {
                html.append(macro.execute(parameters(tag.group(2)), body, renderContext));
            }
            catch (MacroException e)
            {
                html.append("<div class=\"error\">").append(StringEscapeUtils.escapeHtml4(tag.group(1) + ": " + e.getMessage())).append("</div>");
            }
            done = from;
        }
        return html.append(StringEscapeUtils.escapeHtml4(wiki.substring(done))).toString();
    }

    /** "a|key=value|b" gives {"0": "a", "key": "value", "1": "b"}. */
    private static Map<String, String> parameters(String text)
    {
        Map<String, String> parameters = new HashMap<>();
        if (text == null)
            return parameters;
        int position = 0;
        for (String parameter : text.split("\\|"))
        {
            int equals = parameter.indexOf('=');
            if (equals > 0)
                parameters.put(parameter.substring(0, equals).trim(), parameter.substring(equals + 1));
            else if (!parameter.isEmpty())
                parameters.put(String.valueOf(position++), parameter);
        }
        return parameters;
    }
}
