package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a workflow action runs with: the page, the event that started it, the named values its text may refer to as
 * {@code @name@}, and the error that stopped it.
 */
public class ValueStore
{
    private static final Pattern REFERENCE = Pattern.compile("@([^@\\n]+)@");

    private final AbstractPage page;
    private final String event;
    private final Map<String, String> propertiesMap;
    private String errorMessage;

    public ValueStore(AbstractPage page, String event, Map<String, String> properties)
    {
        this.page = page;
        this.event = event;
        this.propertiesMap = new LinkedHashMap<>(properties);
    }

    public AbstractPage getPage()
    {
        return page;
    }

    /** The event that started the action, or null. */
    public String getEvent()
    {
        return event;
    }

    public Map<String, String> getPropertiesMap()
    {
        return propertiesMap;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /** Each @name@ of one of its values gives way to the value; other text, unknown names included, stays as written. */
    public String replaceReferences(String text)
    {
        StringBuilder replaced = new StringBuilder();
        Matcher reference = REFERENCE.matcher(text);
        int done = 0;
        int from = 0;
        while (reference.find(from))
        {
            String value = propertiesMap.get(reference.group(1));
            if (value == null)
            {
                // the closing @ may open the next reference
                from = reference.start() + 1;
                continue;
            }
            replaced.append(text, done, reference.start()).append(value);
            done = from = reference.end();
        }
        return replaced.append(text.substring(done)).toString();
    }
}
