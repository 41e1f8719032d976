package com.brineren.confluence.adhoc.dao;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of a space's workflow report: those chosen for the space, in their order, or all of them.
 */
public class SpaceUIConfig
{
    public static final List<String> REPORT_COLUMNS = List.of("title", "state", "workflow", "assignees", "dueDate", "lastModified");

    private final String shownColumns;

    public SpaceUIConfig(String shownColumns)
    {
        this.shownColumns = shownColumns;
    }

    /** Each report column and whether it shows: the chosen ones first, in their order, then the others, hidden. */
    public Map<String, Boolean> getRestSettings()
    {
        Map<String, Boolean> settings = new LinkedHashMap<>();
        if (shownColumns != null && !shownColumns.isBlank())
        {
            Arrays.stream(shownColumns.split(",")).map(String::trim).filter(REPORT_COLUMNS::contains)
                    .forEach(column -> settings.put(column, true));
        }
        boolean chosen = !settings.isEmpty();
        REPORT_COLUMNS.forEach(column -> settings.putIfAbsent(column, !chosen));
        return settings;
    }
}
