/*
 * Checks WorkflowAdvancedConfigurationManager over the BandanaManager of a booted host. Unset
 * settings return fixed defaults, the minimum user-search length has a floor of 2, and a system
 * property can override that length just once. The once-only check is a static flag. restart
 * therefore builds a new manager on the same store and resets the flag by reflection to act like a
 * fresh start. Each test clears the property afterwards so it cannot leak into the next.
 */
package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaManager;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WorkflowAdvancedConfigurationManagerTest
{
    /**
     * System property that is read for the minimum search length.
     */
    private static final String MIN_QUERY_PROPERTY = "brineren.workflow.approval.minquery";

    private BandanaManager bandanaManager;
    private WorkflowAdvancedConfigurationManager manager;

    @BeforeEach
    void boot() throws Exception
    {
        bandanaManager = TestHost.boot().context.getBean(BandanaManager.class);
        restart();
    }

    /** A new manager over the same store, as after a restart: the checked flag is static and starts false. */
    private void restart() throws Exception
    {
        manager = new WorkflowAdvancedConfigurationManager(bandanaManager);
        Field checked = WorkflowAdvancedConfigurationManager.class.getDeclaredField("userSearchMinQueryPropChecked");
        checked.setAccessible(true);
        // The field is static, so the instance argument is null.
        checked.setBoolean(null, false);
    }

    @AfterEach
    void clearProperty()
    {
        System.clearProperty(MIN_QUERY_PROPERTY);
    }

    @Test
    void unstoredSettingsGiveTheirDefaults()
    {
        assertEquals(500, manager.getCacheProductionWorkflows());
        assertEquals(50, manager.getCacheGlobalWorkflows());
        assertEquals(50, manager.getCacheGlobalWorkflowNames());
        assertEquals(2, manager.getUserSearchMinCharacters());
        assertEquals(100, manager.getDataExtractorBatchSize());
        assertEquals(100, manager.getExpirationJobBatchSize());
        assertEquals(500, manager.getMaxHandledUsers());
        assertEquals(15, manager.getMaxAllowedApproversToShow());
        // The impersonators group defaults to an empty string, not null.
        assertEquals("", manager.getAdminImpersonatorsGroup());
    }

    @Test
    void minimumCharactersNeverGoBelowTwo()
    {
        manager.setUserSearchMinCharacters(1);
        // The stored 1 reads back as the floor of 2.
        assertEquals(2, manager.getUserSearchMinCharacters());
        manager.setUserSearchMinCharacters(5);
        assertEquals(5, manager.getUserSearchMinCharacters());
    }

    @Test
    void systemPropertyIsAppliedOnceEvenAcrossRestarts() throws Exception
    {
        System.setProperty(MIN_QUERY_PROPERTY, "7");
        // The first read after a start takes the property value 7.
        assertEquals(7, manager.getUserSearchMinCharacters());

        // The setter's 4 replaces the value taken from the property.
        manager.setUserSearchMinCharacters(4);
        System.setProperty(MIN_QUERY_PROPERTY, "9");
        // Resetting the static flag alone does not bring the property back into play, so having
        // applied it must also be recorded in the store.
        restart();
        assertEquals(4, manager.getUserSearchMinCharacters());
    }

    @Test
    void unparsableSystemPropertyKeepsTheStoredValueAndIsNotRetried() throws Exception
    {
        manager.setUserSearchMinCharacters(6);
        System.setProperty(MIN_QUERY_PROPERTY, "many");
        // An unparsable value is ignored, and the stored 6 stays.
        assertEquals(6, manager.getUserSearchMinCharacters());

        System.setProperty(MIN_QUERY_PROPERTY, "8");
        restart();
        // Once a bad value has been seen, even a valid 8 after a restart is ignored.
        assertEquals(6, manager.getUserSearchMinCharacters());
    }
}
