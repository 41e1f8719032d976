/*
 * Backs a space report page whose view reads everything through getters: JSON for column settings,
 * for the state, workflow and read-acknowledgement filters, the storage key names, and flags for
 * the read-ack tab and space-admin rights. execute only returns SUCCESS, so each value is computed
 * when its getter is called, and every call recomputes it from the injected services. Access runs
 * through isPermitted, which combines the base space check with the history visibility set for the
 * space. The services arrive through setters and must be set before the getters and permission
 * checks that use them run.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.adhoc.dao.SpaceUIConfigDao;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.readack.reports.model.ReadAckSpaceReportSettings;
import com.brineren.confluence.readack.service.ReadAckSearchService;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.restv2.model.report.RestSpaceReportFilterWorkflow;
import com.brineren.confluence.workflow.service.ApprovalsSearchService;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.model.Workflow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewWorkflowReportAction extends AbstractSpaceAction implements SpaceAware {
	private static final Logger log = LoggerFactory.getLogger(NewWorkflowReportAction.class);
	/**
	 * Key names handed to the view unchanged through the matching get...Key getters.
	 */
	public static final String REPORT_SETTINGS_KEY = "reportColumnSettings";
	public static final String REPORT_FILTER_STATES_KEY = "filterStates";
	public static final String REPORT_FILTER_WORKFLOWS_KEY = "filterWorkflows";
	public static final String READACK_REPORT_SETTINGS_KEY = "readAckReportColumnSettings";
	public static final String READACK_REPORT_FILTER_STATUS_KEY = "readAckFilterStatus";
	public static final String READACK_REPORT_SHOW_READACK_TAB_KEY = "showReadAckReport";

	private AccessModeService accessModeService;
	private WorkflowConfigurationManager workflowConfigurationManager;

	private SpaceUIConfigDao spaceUIConfigDao;
	private ApprovalsSearchService approvalsSearchService;
	private WorkflowService workflowService;
	private WorkflowsFeatureManager workflowsFeatureManager;
	private DataExtractorManager dataExtractorManager;
	private ReadAckSearchService readAckSearchService;
	private DarkFeatureManager darkFeatureManager;



	@Override
	public String execute() {
		return SUCCESS;
	}

	/**
	 * Serializes the REST settings of the space's UI config with Jackson; on an IOException the
	 * message is logged and null is returned, so getReportColumnSettings can yield null.
	 */
	private String buildReportColumnSettingsJSON() {
		String columnSettings = null;

		try {
			columnSettings = (new ObjectMapper()).writeValueAsString(spaceUIConfigDao.getSpaceUIConfig(getSpaceKey()).getRestSettings());
		} catch (IOException e) {
			log.error(e.getMessage());
		}

		return columnSettings;
	}

	/**
	 * Escaping each state keeps a quote or backslash in a state name inside its own JSON string.
	 */
	private String buildReportStateFilterJSON() {
		// This builds a JSON array by quoting each escaped state and using List.toString. For
		// example, states A and B give ["A", "B"], and no states give [].
		return approvalsSearchService.getSpaceStates(getSpaceKey()).stream().map(state -> "\"" + StringEscapeUtils.escapeJson(state) + "\"").collect(Collectors.toList()).toString();
	}

	/**
	 * Returns an empty string, not an empty JSON array, when the workflows-app check fails, so the
	 * view can receive either form; otherwise each active workflow becomes its name plus its state
	 * names, serialized with Jackson.
	 */
	private String buildReportWorkflowFilterJSON() {
		if (!workflowsFeatureManager.isWorkflowsApp()) return "";
		List<Workflow> workflows = workflowService.getWorkflows(getSpaceKey());
		List<RestSpaceReportFilterWorkflow> restWorkflows = new ArrayList<RestSpaceReportFilterWorkflow>();
		// Inactive workflows are skipped, so a space whose workflows are all inactive gives [].
		for (Workflow workflow: workflows) {
			if (workflow.isActive()) {
				RestSpaceReportFilterWorkflow restWorkflow = new RestSpaceReportFilterWorkflow();
				restWorkflow.name = workflow.getName();
				restWorkflow.states = workflow.getStateNames();
				restWorkflows.add(restWorkflow);
			}
		}

		String filters = null;

		// On an IOException the error is logged and null is returned instead of JSON.
		try {
			filters = (new ObjectMapper()).writeValueAsString(restWorkflows);
		} catch (IOException e) {
			log.error(e.getMessage());
		}

		return filters;
	}

	/**
	 * Uses a freshly built ReadAckSpaceReportSettings rather than any space config, and returns
	 * null after logging if serialization fails.
	 */
	private String buildReadAckColumnSettingsJSON() {
		String columnSettings = null;

		try {
			columnSettings = (new ObjectMapper()).writeValueAsString(new ReadAckSpaceReportSettings().getRestSettings());
		} catch (IOException e) {
			log.error(e.getMessage());
		}

		return columnSettings;
	}

	/**
	 * Quotes each PageStatusType constant's toString and joins them with List.toString, giving a
	 * JSON array in declaration order; two constants X and Y give ["X", "Y"].
	 */
	private String buildReadAckStatusFilterJSON() {
		return Arrays.stream(ReadAckStatusType.PageStatusType.values()).map(status -> "\"" + status.toString() + "\"").collect(Collectors.toList()).toString();
	}

	public String getReportStateFilter() {
		return buildReportStateFilterJSON();
	}

	public String getReportColumnSettings() {
		return buildReportColumnSettingsJSON();
	}

	public String getReportWorkflowFilter() {
		return buildReportWorkflowFilterJSON();
	}

	public String getReportColumnSettingsId() {
		return REPORT_SETTINGS_KEY;
	}

	public String getReportFilterStatesKey() {
		return REPORT_FILTER_STATES_KEY;
	}

	public String getReportFilterWorkflowsKey() {
		return REPORT_FILTER_WORKFLOWS_KEY;
	}

	public String getReadackReportSettingsKey() {
		return READACK_REPORT_SETTINGS_KEY;
	}
	public String getReadackReportFilterStatesKey() {
		return READACK_REPORT_FILTER_STATUS_KEY;
	}

	public String getReadackReportShowReadAckTabKey() {
		return READACK_REPORT_SHOW_READACK_TAB_KEY;
	}

	public String getReadackReportColumnSettings() {
		return buildReadAckColumnSettingsJSON();
	}

	public String getReadackStatusFilter() {
		return buildReadAckStatusFilterJSON();
	}

	/**
	 * If the dark feature is not on for all users this returns false without touching read-ack
	 * data; otherwise it reports whether the current space has read acknowledgements.
	 */
	public boolean showReadAckReport() {
		//Dark feature flag
		if (!darkFeatureManager.isFeatureEnabledForAllUsers("brineren.workflows.readack.report.show")) {
			return false;
		}

		return readAckSearchService.spaceHasReadAck(space.getKey());
	}

	@Override
	public boolean isPermitted() {
		// The base check is taken before the exemption block and captured by the lambda.
		final boolean superIsPermitted = super.isPermitted();

		// The visibility lookup runs inside withReadOnlyAccessExemption, and the lambda's boolean
		// becomes the method's result.
		return accessModeService.withReadOnlyAccessExemption(() -> {
			final WorkflowVisibilityInternal visibility = workflowConfigurationManager.getHistoryVisibility(getSpaceKey());
			// equals is called on the constant, so a null visibility matches neither case and
			// falls through to the base check alone; CONTRIBUTORS also requires EDITSPACE for the
			// current user.
			if (WorkflowVisibilityInternal.CONTRIBUTORS.equals(visibility)) {
				return superIsPermitted && spacePermissionManager.hasPermission("EDITSPACE", space, AuthenticatedUserThreadLocal.get());
			}
			// ANY also requires VIEWSPACE; any other visibility relies on the base check only.
			if (WorkflowVisibilityInternal.ANY.equals(visibility)) {
				return superIsPermitted && spacePermissionManager.hasPermission("VIEWSPACE", space, AuthenticatedUserThreadLocal.get());
			} else {
				return superIsPermitted;
			}
		});
	}

	/**
	 * Either permission suffices: the right to set space permissions here, or being a Confluence
	 * administrator.
	 */
	public boolean isSpaceAdmin() {
		return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, getAuthenticatedUser()) || permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
	}

	/**
	 * Both overrides return true unconditionally, telling the base action that this page needs a
	 * space and view permission on it.
	 */
	@Override
	public boolean isSpaceRequired() {
		return true;
	}

	@Override
	public boolean isViewPermissionRequired() {
		return true;
	}

	/**
	 * Setters for injected services; a service that a getter uses and that was never set fails
	 * with a NullPointerException at that getter.
	 */
	public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
		this.workflowConfigurationManager = workflowConfigurationManager;
	}

	public void setAccessModeService(AccessModeService accessModeService) {
		this.accessModeService = accessModeService;
	}

	public void setSpaceUIConfigDao(SpaceUIConfigDao spaceUIConfigDao) {
		this.spaceUIConfigDao = spaceUIConfigDao;
	}

	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	public void setApprovalsSearchService(ApprovalsSearchService approvalsSearchService) {
		this.approvalsSearchService = approvalsSearchService;
	}

	public void setDataExtractorManager(DataExtractorManager dataExtractorManager) {
		this.dataExtractorManager = dataExtractorManager;
	}

	public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
		this.workflowsFeatureManager = workflowsFeatureManager;
	}

	public void setReadAckSearchService(ReadAckSearchService readAckSearchService) {
		this.readAckSearchService = readAckSearchService;
	}

	public void setDarkFeatureManager(DarkFeatureManager darkFeatureManager) {
		this.darkFeatureManager = darkFeatureManager;
	}

}
