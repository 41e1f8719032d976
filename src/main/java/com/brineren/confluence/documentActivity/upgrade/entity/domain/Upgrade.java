package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The upgrade report: the spaces with workflow history and the figures over them.
 */
@Data
@AllArgsConstructor
public class Upgrade {
    private List<SpaceUpgrade> spaceUpgrades;
    private UpgradeMetadata upgradeMetadata;
}
