package com.brineren.confluence.documentActivity.upgrade.service;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheck;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Upgrade;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The document activity upgrade: its report, the spaces' pre-checks and their support packages.
 */
public interface DocumentActivityUpgradeService {
    Upgrade getUpgradeData();

    /** The space's pre-check; a space never checked has one with the NOT_RUN status. */
    PreCheck getSpacePreCheck(Space space);

    void saveSpacePreCheck(Space space, PreCheck preCheck);

    /** A new zip of the space's support files. */
    Path getSupportFile(Space space) throws IOException;
}
