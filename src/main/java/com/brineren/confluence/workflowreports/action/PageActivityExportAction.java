/*
 * Produces one page's activity history as CSV: execute loads the page by id, checks that the
 * current user may view its drafts, fetches the activity report and turns it into CSV text.
 * Depending on the type parameter, that text either goes straight to the view through
 * getOutputText or is written out by the export service, whose returned path the view reads
 * through getReportFilePath. The pageId and type request parameters are set through setters before
 * execute runs.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.CsvExportService;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvService;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvServiceImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for page activity export for a single page
 */
public class PageActivityExportAction extends ConfluenceActionSupport {
	private static final Logger log = LoggerFactory.getLogger(PageActivityExportAction.class);

	private String reportFilePath;
	private long pageId;
	/**
	 * Defaults to csv, so a request without a type parameter is exported as a file.
	 */
	private String type= "csv";
	private AbstractPage page;
	private String outputText;
	
	private ActivityManager activityManager;
	private PageManager pageManager;
	private WorkflowPermissionManager workflowPermissionManager;

	private PageActivityCsvService pageActivityCsvService;
	private CsvExportService csvExportService;


	@Override
	public String execute() throws Exception {
			
		page = pageManager.getAbstractPage(pageId);
		// A missing page and a user who cannot view drafts both give ERROR, and no report is
		// built.
		if (page == null || !workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get())) {
			return ERROR;
		}

		ActivityReportOptions exportOptions = new ActivityReportOptions(false,false,false,false,false,false,Integer.MAX_VALUE);
		List<ActivityReportEntry> activityReportEntries = activityManager.getActivityReport(page, exportOptions);

		// Other versions are kept, and the locale is left unset.
		PageActivityCsvConfig pageActivityCsvConfig = PageActivityCsvConfig.builder().skipOtherVersion(false).build();

		outputText = pageActivityCsvService.getPageActivityFileContent(activityReportEntries, page, pageActivityCsvConfig);

		// Only the exact value csvtext returns the text itself; any other type takes the export
		// path.
		if (type.equals("csvtext"))	{
			return "csvtext";
		} else {
			reportFilePath = csvExportService.export(outputText, page);
			log.debug("Generated page workflow csv report: "+reportFilePath);
			return SUCCESS;
		}
	}

	public String getOutputText() {
		return outputText;
	}

	public String getReportFilePath() {
		return reportFilePath;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setActivityManager(ActivityManager activityManager) {
		this.activityManager = activityManager;
	}
	
	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	public void setWorkflowPermissionManager(WorkflowPermissionManager workflowPermissionManager) {
		this.workflowPermissionManager = workflowPermissionManager;
	}

    /**
     * The parameter is the concrete implementation class, though the field holds the interface.
     */
    public void setPageActivityCsvService(PageActivityCsvServiceImpl pageActivityCsvService) {
        this.pageActivityCsvService = pageActivityCsvService;
    }

    public void setCsvExportService(CsvExportService csvExportService) {
        this.csvExportService = csvExportService;
    }
}
