/*
 * Backs the e-signatures admin page in Confluence, where execute only returns SUCCESS and the page
 * relies on the helper getters. The renderer, license manager and statistics manager arrive
 * through setters, so render and the license message need those setters to have run first.
 * isPermitted checks the inherited permissionManager for application-wide administer rights. The
 * two URL getters each pick one of two documentation links from an application code.
 */
package com.brineren.confluence.workflow.esignatures.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

import org.springframework.beans.factory.annotation.Qualifier;

public class ESignaturesAction extends ConfluenceActionSupport {
    private WikiStyleRenderer wikiStyleRenderer;
    private AdhocWorkflowsLicenseManager licenseManager;
    private WorkflowStatisticsManager workflowStatisticsManager;
    /**
     * The links come in pairs, one for the "cdc" application and one for every other value, and
     * the getters below choose between them.
     */
    private String docoUrlCDM="https://docs.vendor.example/cdmdc/doc/glbalconfigesignatures/l3sdBi";
    private String docoUrlCDC="https://docs.vendor.example/cdcdc/doc/globaladmin/AVMT5M";    
    private String esignatureUrlCDM="https://docs.vendor.example/cdmdc/doc/userguideesignature/5y82fH";
    private String esignatureUrlCDC="https://docs.vendor.example/cdcdc/doc/esignatures/rWJh7I";

    
    @Override
    public String execute() throws Exception {
        return SUCCESS;
    }

    public String render(String content) {
        final PageContext ctx = new PageContext();
        // Suppressing first-paragraph mode means the first paragraph of the converted markup is
        // not wrapped in its own paragraph element, which suits short inline fragments.
        ctx.pushRenderMode(RenderMode.suppress(RenderMode.F_FIRST_PARA));
        return wikiStyleRenderer.convertWikiToXHtml(ctx, content);
    }

    public String getWorkflowLicenseMessageHtml() {
        return licenseManager.getLicenseStatus().getMessageHtml();
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public boolean isPermitted(){
        // Only global ADMINISTER on the whole application passes, so space-level admins get false.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }
    public void setLicenseManager(@Qualifier("adhocWorkflowsLicenseManager")
                                  AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }
    public void setWorkflowStatisticsManager(WorkflowStatisticsManager workflowStatisticsManager) {
        this.workflowStatisticsManager=workflowStatisticsManager;
    }
    public WorkflowStatisticsManager getWorkflowStatisticsManager() {
        return workflowStatisticsManager;
    }
    public String getDocoUrl(String app) {
        // The match ignores case, so "CDC" and "cdc" both give the CDC link and any other string,
        // empty included, gives the CDM link. A null app throws NullPointerException.
        return app.equalsIgnoreCase("cdc")?docoUrlCDC:docoUrlCDM;
    }
    public String getEsignatureUrl(String app) {
        // Same selection rule as getDocoUrl, applied to the user-guide links.
        return app.equalsIgnoreCase("cdc")?esignatureUrlCDC:esignatureUrlCDM;
    }

}
