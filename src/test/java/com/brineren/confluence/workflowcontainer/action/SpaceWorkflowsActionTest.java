/*
 * Renders the space workflows screen for space DOC as a space administrator and checks four parts
 * of it: the welcome link, the licence notice inserted as HTML, the intro naming the space key,
 * and the version line. A user without those rights, and a space key that does not exist, both get
 * 403.
 */
package com.brineren.confluence.workflowcontainer.action;

import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SpaceWorkflowsActionTest
{
    private static final String SCREEN = "/spaces/workflows/spaceworkflows";

    @Test
    void spaceAdministratorSeesWelcomeLicenceVersionAndRenderedText() throws Exception
    {
        Host host = TestHost.boot();
        String page = TestHost.action(host, "alice", SCREEN, "key", "DOC").body();
        assertTrue(page.contains("<a id=\"welcome\" href=\"https://docs.vendor.example/workflows/welcome\">"), page);
        assertTrue(page.contains("<div class=\"license\"><strong>No valid licence</strong>"), "the licence message is HTML");
        // The asterisks around the space key appear as written in the intro.
        assertTrue(page.contains("<div class=\"intro\">The workflows of the space *DOC* guide"), page);
        assertTrue(page.contains("<p id=\"version\">Version 1.0.0 (Workflows)</p>"), page);

        assertEquals(403, TestHost.action(host, "bob", SCREEN, "key", "DOC").status());
        assertEquals(403, TestHost.action(host, "alice", SCREEN, "key", "NONE").status());
    }
}
