package com.brineren.confluence.workflowreports;

import bucket.core.actions.PaginationSupport;

import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.workflow.ContentReportingService;
import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.randombits.confluence.support.MacroInfo;

/**
 * Workflow reports: the pages in a workflow, chosen by a macro's parameters. Parameters: spaces (space keys, comma
 * separated; the page's own space when not given), workflow (the name of an active workflow of those spaces: its
 * states only), states (state names, comma separated) and maxResults (at most that many pages, 100 when not given).
 */
public class WorkflowReportManager
{
    public static final int DEFAULT_MAX_ENTRIES = 100;

    private final ContentReportingService contentReportingService;
    private final WorkflowService workflowService;

    public WorkflowReportManager(ContentReportingService contentReportingService, WorkflowService workflowService)
    {
        this.contentReportingService = contentReportingService;
        this.workflowService = workflowService;
    }

    public WorkflowReportOptions makeOptions(MacroInfo macroInfo)
    {
        Map<String, String> params = macroInfo.getMacroParamsMap();
        List<String> spaceKeys = list(params.get("spaces"));
        if (spaceKeys.isEmpty() && macroInfo.getPageContext() != null && macroInfo.getPageContext().getSpaceKey() != null)
            spaceKeys = List.of(macroInfo.getPageContext().getSpaceKey());
        return new WorkflowReportOptions(spaceKeys, StringUtils.trimToNull(params.get("workflow")), list(params.get("states")),
                NumberUtils.toInt(params.get("maxResults"), DEFAULT_MAX_ENTRIES));
    }

    /** The pages of each space in turn, by title; the pagination support keeps them all and gives the first page. */
    public WorkflowReport createReport(WorkflowReportOptions options, PaginationSupport paginationSupport)
    {
        List<WorkflowReportEntry> entries = new ArrayList<>();
        for (String spaceKey : options.getSpaceKeys())
        {
            List<String> states = options.getStates();
            if (options.getWorkflow() != null)
            {
                Workflow workflow = workflowService.getWorkflows(spaceKey).stream()
                        .filter(candidate -> candidate.isActive() && options.getWorkflow().equals(candidate.getName())).findFirst().orElse(null);
                if (workflow == null)
                    continue;
                states = states.isEmpty() ? workflow.getStateNames()
                        : states.stream().filter(workflow.getStateNames()::contains).collect(Collectors.toList());
                if (states.isEmpty())
                    continue;
            }
            contentReportingService.getPagesInStates(spaceKey, states).forEach(page -> entries.add(new WorkflowReportEntry(page)));
        }
        paginationSupport.setItems(entries);
        return new WorkflowReport(paginationSupport.getPage().stream().map(WorkflowReportEntry.class::cast).collect(Collectors.toList()));
    }

    private static List<String> list(String value)
    {
        return value == null ? List.of() : Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
