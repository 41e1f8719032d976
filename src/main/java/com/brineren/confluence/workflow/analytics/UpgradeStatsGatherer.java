package com.brineren.confluence.workflow.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The figures the document activity upgrade gathers, kept per space in Bandana: how many document activity entries a
 * space's last passed pre-check generated.
 */
public class UpgradeStatsGatherer {
    static final String TOTAL_DOC_ACTIVITY_ENTRIES_KEY = "com.brineren.documentactivity.upgrade.total-entries";

    private final BandanaManager bandanaManager;

    public UpgradeStatsGatherer(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public void saveTotalDocActivityEntriesAsStatField(String spaceKey, long totalDocActivityEntries) {
        bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), TOTAL_DOC_ACTIVITY_ENTRIES_KEY, totalDocActivityEntries);
    }

    /** The stat of the entries of the given spaces: its processor sums what is stored for them (a Long). */
    public StatField getTotalDocActivityEntriesAsStatField(List<WorkflowActivityRecord> spaces) {
        return new StatField("totalDocActivityEntries", () -> spaces.stream()
                .filter(Objects::nonNull)
                .map(space -> (Long) bandanaManager.getValue(new ConfluenceBandanaContext(space.getSpaceKey()), TOTAL_DOC_ACTIVITY_ENTRIES_KEY))
                .filter(Objects::nonNull)
                .mapToLong(Long::longValue).sum());
    }

    /** A named figure, worked out when its processor is executed. */
    @Getter
    @AllArgsConstructor
    public static class StatField {
        private final String name;
        private final StatProcessor processor;
    }

    public interface StatProcessor {
        Object execute();
    }
}
