/*
 * Backs a space-level workflows page in Confluence. Setters inject the collaborators, and execute
 * must run before the view reads its getters. execute asks for the jQuery and AJS web resources,
 * then copies the welcome flag and URL, the license status HTML and the version number and name
 * into fields. isPermitted decides who may reach the action, and render turns wiki markup into
 * XHTML in the current space's context.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.compat.struts2.actioncontext.ActionContextCompatManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class SpaceWorkflowsAction extends AbstractSpaceAction implements SpaceAware {
    private static final Logger log = LoggerFactory.getLogger(SpaceWorkflowsAction.class);
    private WorkflowConfigurationManager workflowConfigurationManager;
    private WikiStyleRenderer wikiStyleRenderer;
    private WebResourceManager webResourceManager;
    private AdhocWorkflowsLicenseManager licenseManager;
    private ActionContextCompatManager actionContextCompatManager;
    private String workflowName;
    private boolean showWelcome;
    private String welcomeUrl;
    private String licenseStatusMessage;
    private String workflowsVersionNumber;
    private String workflowsVersionName;
    /**
     * Static and per thread, so the value is shared by every instance handling requests on the
     * same thread rather than held by this action.
     */
    private static ThreadLocal<String> errorMessageThreadLocal = new ThreadLocal<>();
    private String docoUrl = "https://docs.example/doc/workflows";

    @Override
    public String execute() throws Exception {
        // Both resources are requested inside execute, so they only reach pages rendered after
        // this action has run.
        webResourceManager.requireResource("confluence.web.resources:jquery");
        webResourceManager.requireResource("confluence.web.resources:ajs");
        // These values are copied once per execute, so the getters return null or false if the
        // view reads them before execute has run.
        showWelcome = workflowConfigurationManager.getConfiguration().isShowWelcome();
        welcomeUrl = workflowConfigurationManager.getConfiguration().getWelcomeUrl();
        // The message is HTML. Its getter is marked HtmlSafe so the view outputs it as markup
        // instead of escaping it.
        licenseStatusMessage = licenseManager.getLicenseStatus().getMessageHtml();
        workflowsVersionNumber = workflowConfigurationManager.getConfiguration().getWorkflowVersionNumber();
        workflowsVersionName = workflowConfigurationManager.getConfiguration().getWorkflowVersionName();
        return SUCCESS;
    }

    private boolean isConfluenceAdministrator() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    private void clearErrorMessage() {
        errorMessageThreadLocal.remove();
    }

    /**
     * Reads and then removes the value, so a second call on the same thread returns null unless
     * something stores a new message in between.
     */
    public String getErrorMessage() {
        String message = errorMessageThreadLocal.get();
        clearErrorMessage();
        return message;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void setWebResourceManager(WebResourceManager webResourceManager) {
        this.webResourceManager = webResourceManager;
    }

    /**
     * The PageContext is built from the current space key, so the wiki body is converted as if it
     * were content of this space, using the render mode pushed on the next line.
     */
    public String render(String body) {
        PageContext context = new PageContext(getSpaceKey());
        context.pushRenderMode(RenderMode.suppress(1L));
        return wikiStyleRenderer.convertWikiToXHtml(context, body);
    }

    public boolean isSpaceRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    public boolean isShowWelcome() {
        return showWelcome;
    }

    public String getWelcomeUrl() {
        return welcomeUrl;
    }

    public String getWorkflowsVersionNumber() {
        return workflowsVersionNumber;
    }

    public String getWorkflowsVersionName() {
        return workflowsVersionName;
    }

    /**
     * All three checks must pass: the base space checks, space administration rights and, only for
     * the action named promoteSpaceWorkflow, application administration. For example, a space
     * admin who is not a Confluence admin passes for every other action name but is refused for
     * promoteSpaceWorkflow. The literal comes first, so a null action name counts as a different
     * action.
     */
    @Override public boolean isPermitted() {
        return super.isPermitted()
                && permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getSpace())
                && (!"promoteSpaceWorkflow".equals(actionContextCompatManager.getName()) || isConfluenceAdministrator());
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public WorkflowConfigurationManager getWorkflowConfigurationManager() {
        return workflowConfigurationManager;
    }

    @HtmlSafe
    public String getLicenseStatusMessage() {
        return licenseStatusMessage;
    }

    /**
     * The qualifier selects the license manager bean by the name adhocWorkflowsLicenseManager.
     */
    public void setLicenseManager(@Qualifier("adhocWorkflowsLicenseManager") AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public String getDocoUrl() {
        return docoUrl;
    }

    /**
     * The action name used by isPermitted comes from this manager, so it must be injected before
     * any permission check runs.
     */
    public void setActionContextCompatManager(@Qualifier("actionContextCompatManager") ActionContextCompatManager actionContextCompatManager) {
        this.actionContextCompatManager = actionContextCompatManager;
    }
}
