package com.brineren.confluence.documentActivity.upgrade.resources;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.restv2.resources.AbstractRestResource;

/**
 * Base of the document activity upgrade resources: the workflow REST base with its RestCommand and RestSpaceCommand
 * (app and permission checks; a space command answers 400 without a key and 404 for an unknown space). These
 * resources use neither pages nor workflow markup.
 */
public abstract class AbstractSpaceUpgradeResource extends AbstractRestResource {

    protected AbstractSpaceUpgradeResource(PermissionManager permissionManager, SpaceManager spaceManager,
                                           WorkflowsFeatureManager workflowsFeatureManager) {
        super(permissionManager, spaceManager, null, null, workflowsFeatureManager);
    }
}
