package com.brineren.confluence.workflowreports.action;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PageActivityExportActionTest
{
    private static final String EXPORT = "/plugins/workflows/pageactivityexport";

    @Test
    void exportsThePageWorkflowActivity() throws Exception
    {
        Host host = TestHost.boot();
        String csv = TestHost.action(host, "bob", EXPORT, "pageId", "401", "type", "csvtext").body();
        System.out.println(csv);
        String[] rows = csv.split("\\R");
        assertEquals("'Date,'User,'Contributors,'Activity,'Description,'Page version,'Page id of the version,'Comment", rows[0]);

        PageActivityExportAction action = (PageActivityExportAction) TestHost.action(host, "admin", EXPORT, "pageId", "401").action();
        assertEquals(csv, Files.readString(Path.of(action.getReportFilePath())));

        assertTrue(TestHost.action(host, "bob", EXPORT, "pageId", "402", "type", "csvtext").body().contains("class=\"error\""), "bob may not edit QA pages");
        assertTrue(TestHost.action(host, "admin", EXPORT, "pageId", "499").body().contains("class=\"error\""));
    }
}
