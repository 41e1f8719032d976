/*
 * Runs a page's state history through StateAccessor on a booted host and back. The seeded history
 * text is read raw from the content properties, parsed into PageState objects, written back, and
 * compared to the seed as JSON trees, so key order and spacing do not matter. The test then adds a
 * state through an older version of the page and finally saves an empty list. After each step it
 * checks both the history and the current-state property kept beside it.
 */
package com.brineren.confluence.states;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StateAccessorTest
{
    /**
     * A shared parser, used only to compare stored JSON by structure.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void historyIsReadAndWrittenInTheStoredFormat() throws Exception
    {
        Host host = TestHost.boot();
        StateAccessor accessor = host.context.getBean(StateAccessor.class);
        ContentPropertyManager properties = host.context.getBean(ContentPropertyManager.class);
        AbstractPage page = host.context.getBean(PageManager.class).getAbstractPage(401);
        // Read before any write, so the seed can later be compared with what saveStates produces.
        String seeded = properties.getTextProperty(page, StateAccessor.HISTORY_KEY);

        List<PageState> states = accessor.getStates(page);
        assertEquals(5, states.size());
        PageState review = states.get(1);
        // Each parsed state refers back to the very page instance passed to getStates.
        assertSame(page, review.getPage());
        assertEquals("Review", review.getState());
        assertEquals(2, review.getApproval("Review").getVersion());
        assertFalse(review.getApproval("Review").getApprovers()[0].isApproved());
        assertNull(states.get(0).getTasks().get(0).getCurrentDueDate().getDueDate(), "the due date was removed");
        assertEquals("admin", states.get(3).getLastAssignment().getAssignee());
        assertEquals("Approved", accessor.getLatestPageState(page).getName());

        accessor.saveStates(page, states);
        // Comparing parsed trees, not strings, ignores field order and whitespace.
        assertEquals(JSON.readTree(seeded), JSON.readTree(properties.getTextProperty(page, StateAccessor.HISTORY_KEY)),
                "the plug-in writes the history in the format the seed holds");
        // A second read of the saved text gives states equal to the ones written, so PageState
        // equality survives the write and the read.
        assertEquals(states, accessor.getStates(page));

        // The change reason is not a constructor argument, so it is set afterwards.
        PageState override = new PageState("Draft", 3, "admin", new Date());
        override.setStateChangeReason(StateChangeReason.ADMIN_OVERRIDE);
        // getOtherVersion returns version 2 of the same page. Adding the state to it updates the
        // current page's properties.
        accessor.addState((AbstractPage) host.context.getBean(PageManager.class).getOtherVersion(page, 2), override);
        assertEquals("Draft", properties.getStringProperty(page, StateAccessor.CURRENT_STATE_KEY), "an old version's history is its page's");
        assertEquals(StateChangeReason.ADMIN_OVERRIDE, accessor.getLatestPageState(page).getStateChangeReason());

        // Saving an empty list empties the history and also removes the current-state property,
        // which then reads back null.
        accessor.saveStates(page, List.of());
        assertTrue(accessor.getStates(page).isEmpty());
        assertNull(properties.getStringProperty(page, StateAccessor.CURRENT_STATE_KEY));
    }
}
