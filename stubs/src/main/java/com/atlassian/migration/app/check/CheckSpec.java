// Stand-in for the Cloud Migration Assistant's pre-migration check API: a check an app offers, with its steps-to-resolve texts by key.
package com.atlassian.migration.app.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckSpec
{
    private final String checkId;
    private final String title;
    private final Map<String, String> stepsToResolve;

    public CheckSpec(String checkId, String title, Map<String, String> stepsToResolve)
    {
        this.checkId = checkId;
        this.title = title;
        this.stepsToResolve = stepsToResolve;
    }

    public String getCheckId()
    {
        return checkId;
    }

    public String getTitle()
    {
        return title;
    }

    public Map<String, String> getStepsToResolve()
    {
        return stepsToResolve;
    }

    /** What keeps the spec from being shown: a blank id or title, a blank steps-to-resolve key or text. */
    public List<String> validate()
    {
        List<String> errors = new ArrayList<>();
        if (checkId == null || checkId.isBlank())
            errors.add("checkId is blank");
        if (title == null || title.isBlank())
            errors.add("title is blank");
        stepsToResolve.forEach((key, text) -> {
            if (key == null || key.isBlank() || text == null || text.isBlank())
                errors.add("steps to resolve '" + key + "' are blank");
        });
        return errors;
    }
}
