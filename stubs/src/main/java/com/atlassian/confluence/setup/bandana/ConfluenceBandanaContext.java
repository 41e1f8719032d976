// Stand-in for Confluence's ConfluenceBandanaContext: the Bandana scope of one space, keyed by the space key.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public class ConfluenceBandanaContext implements BandanaContext
{
    private final String spaceKey;

    public ConfluenceBandanaContext(String spaceKey)
    {
        this.spaceKey = spaceKey;
    }

    @Override
    public String getContextKey()
    {
        return spaceKey;
    }
}
