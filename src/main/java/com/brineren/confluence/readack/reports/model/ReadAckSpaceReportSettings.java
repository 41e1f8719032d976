package com.brineren.confluence.readack.reports.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of a space's read confirmation report; all of them show.
 */
public class ReadAckSpaceReportSettings
{
    public static final List<String> REPORT_COLUMNS = List.of("title", "version", "status", "confirmed", "pending");

    /** Each report column and whether it shows, in order. */
    public Map<String, Boolean> getRestSettings()
    {
        Map<String, Boolean> settings = new LinkedHashMap<>();
        REPORT_COLUMNS.forEach(column -> settings.put(column, true));
        return settings;
    }
}
