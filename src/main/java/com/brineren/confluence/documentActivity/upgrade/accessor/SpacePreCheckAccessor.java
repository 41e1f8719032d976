package com.brineren.confluence.documentActivity.upgrade.accessor;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.PreCheckRecord;

/**
 * Keeps each space's pre-check in the space's Bandana context.
 */
public class SpacePreCheckAccessor {
    static final String PRE_CHECK_KEY = "com.brineren.documentactivity.upgrade.precheck";

    private final BandanaManager bandanaManager;

    public SpacePreCheckAccessor(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    /** The stored pre-check of the space, or null when it never had one. */
    public PreCheckRecord getSpacePreCheck(Space space) {
        return (PreCheckRecord) bandanaManager.getValue(new ConfluenceBandanaContext(space.getKey()), PRE_CHECK_KEY);
    }

    /** Holds this accessor's lock while it saves, so that a caller holding the lock reads and writes in one step. */
    public synchronized void saveSpacePreCheck(Space space, PreCheckRecord preCheckRecord) {
        bandanaManager.setValue(new ConfluenceBandanaContext(space.getKey()), PRE_CHECK_KEY, preCheckRecord);
    }
}
