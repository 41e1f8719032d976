package com.brineren.confluence.adhoc.dao;

import com.atlassian.bandana.BandanaContext;

/**
 * The one Bandana context that holds the app's global settings, apart from the per-space contexts.
 */
public class BrinerenBandanaContext implements BandanaContext
{
    public static final BrinerenBandanaContext BRINEREN_CONTEXT = new BrinerenBandanaContext();

    private static final String CONTEXT_KEY = "com.brineren.workflow";

    private BrinerenBandanaContext()
    {
    }

    @Override
    public String getContextKey()
    {
        return CONTEXT_KEY;
    }
}
