package com.brineren.confluence.documentActivity.upgrade.service.mapper;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;

/**
 * Maps a space's workflow activity record to its upgrade entry: the space, its pages and blog posts with history, and
 * the count of its current pages and blog posts. The pre-check is left to the caller.
 */
public class SpaceUpgradeMapper {

    private final SpaceManager spaceManager;
    private final PageManager pageManager;

    public SpaceUpgradeMapper(SpaceManager spaceManager, PageManager pageManager) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
    }

    public SpaceUpgrade fromRecordToModel(WorkflowActivityRecord record) {
        Space space = spaceManager.getSpace(record.getSpaceKey());
        SpaceUpgrade spaceUpgrade = new SpaceUpgrade();
        spaceUpgrade.setSpace(space);
        spaceUpgrade.setTotalPagesWithActivity(record.getNumPages() == null ? 0 : record.getNumPages());
        spaceUpgrade.setTotalPages(pageManager.getPages(space, true).size() + pageManager.getBlogPosts(space, true).size());
        return spaceUpgrade;
    }
}
