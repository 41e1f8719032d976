package com.brineren.confluence.adhoc.dao;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

/**
 * The space's settings of the workflow report page, kept in the space's Bandana context.
 */
public class SpaceUIConfigDao
{
    /** The report columns shown, in order, as a comma separated list of column names. */
    public static final String REPORT_COLUMNS_KEY = "com.brineren.workflow.report.columns";

    private final BandanaManager bandanaManager;

    public SpaceUIConfigDao(BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
    }

    /** The space's stored settings; nothing stored gives the defaults. */
    public SpaceUIConfig getSpaceUIConfig(String spaceKey)
    {
        return new SpaceUIConfig((String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), REPORT_COLUMNS_KEY));
    }
}
