/*
 * Checks the audit log screen viewauditlog. A confirmed advanced-configuration save made as admin
 * shows up as one record with its user, type and changed value while audit logging is enabled.
 * Nothing is recorded once the workflow configuration is replaced by a default one with logging
 * off. Records are listed newest first, a hundred per page, with links that move the start index
 * by a hundred. Only administrators may view the log.
 */
package com.brineren.confluence.workflow.audit.action;

import com.brineren.confluence.workflow.WorkflowConfiguration;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.workflow.audit.AuditRecord;
import com.brineren.workflow.audit.WorkflowAuditService;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class GlobalWorkflowsViewAuditLogActionTest
{
    private static final String ACTIONS = "/admin/plugins/workflows/";

    private Host host;

    @BeforeEach
    void boot() throws Exception
    {
        host = TestHost.boot();
    }

    private String auditLog(String... parameters) throws Exception
    {
        return TestHost.action(host, "admin", ACTIONS + "viewauditlog", parameters).body();
    }

    @Test
    void advancedConfigurationChangeShowsWithItsUserWhileAuditLoggingIsOn() throws Exception
    {
        // Only cacheGlobalWorkflows is posted, so the record shows it changing from its default.
        TestHost.action(host, "admin", ACTIONS + "saveadvancedconfig", "confirm", "true", "cacheGlobalWorkflows", "77");
        String log = auditLog();
        assertTrue(log.contains("<span class=\"aui-lozenge aui-lozenge-success\">Enabled</span>"), log);
        assertTrue(log.contains("<td class=\"user\">admin</td>"));
        assertTrue(log.contains("<td class=\"type\">Advanced configuration updated</td>"));
        // The arrow appears HTML-escaped in the page.
        assertTrue(log.contains("cacheGlobalWorkflows: 50 -&gt; 77"));
        // One save makes one record, numbered from 1 in the range text.
        assertTrue(log.contains("Records 1 to 1 of 1"));
        assertEquals(403, TestHost.action(host, "bob", ACTIONS + "viewauditlog").status());
    }

    @Test
    void nothingIsRecordedWhileAuditLoggingIsOff() throws Exception
    {
        // A new WorkflowConfiguration has logging off, as the Disabled lozenge below shows, and
        // saving it replaces the seeded one.
        host.context.getBean(WorkflowConfigurationManager.class).saveConfiguration(new WorkflowConfiguration());
        TestHost.action(host, "admin", ACTIONS + "saveadvancedconfig", "confirm", "true", "cacheGlobalWorkflows", "77");
        String log = auditLog();
        // The lozenge class keeps a trailing space where the success class would otherwise be.
        assertTrue(log.contains("<span class=\"aui-lozenge \">Disabled</span>"), log);
        assertFalse(log.contains("class=\"record\""));
    }

    @Test
    void hundredRecordsPerPageNewestFirstFromTheStartIndex() throws Exception
    {
        WorkflowAuditService audit = host.context.getBean(WorkflowAuditService.class);
        // Records are added straight through the service, numbered 1 to 101 in the order added.
        for (int i = 1; i <= 101; i++)
            audit.addRecord(new AuditRecord("advanced.configuration.updated", "alice", new Date(), null, "change " + i));
        String first = auditLog();
        // Splitting on the record class yields one piece more than there are records.
        assertEquals(100, first.split("class=\"record\"").length - 1);
        // The < after the number keeps change 1 from also matching change 10 or change 101.
        assertTrue(first.contains("change 101<") && !first.contains("change 1<"), "newest first");
        // With 101 records, the first page links to the next start index, 100.
        assertTrue(first.contains("href=\"viewauditlog.action?startIndex=100\""));
        String second = auditLog("startIndex", "100");
        assertEquals(1, second.split("class=\"record\"").length - 1);
        // The range counts from 1, so index 100 shows as record 101 of 101, which is the oldest.
        assertTrue(second.contains("change 1<") && second.contains("Records 101 to 101 of 101"));
        // The last page links back to index 0 and has no Next link.
        assertTrue(second.contains("href=\"viewauditlog.action?startIndex=0\"") && !second.contains("Next"));
    }
}
