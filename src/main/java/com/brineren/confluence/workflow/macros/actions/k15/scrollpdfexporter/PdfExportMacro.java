/*
 * Queues a PDF export of the current page when the pdf-export macro runs in execute mode. execute
 * first resolves the page and checks that the plugin keyed by TrackedPluginsEnum.SCROLL_PDF is
 * installed and enabled. It then looks up the template id for the template parameter in the page's
 * space and hands a PdfExportActionModel to QueuedJobManager. Problems are reported in three ways:
 * the server log, a message stored under USER_MESSAGE_KEY or LOG_KEY in the render context, and a
 * PdfExportErrorEvent on the EventPublisher. All collaborators arrive through setters.
 */
package com.brineren.confluence.workflow.macros.actions.k15.scrollpdfexporter;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfTemplateExportIntegrationModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service.DefaultPdfTemplateExportIntegrationService;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.macros.actions.AbstractActionMacro;
import com.brineren.confluence.workflow.stats.TrackedPluginsEnum;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;
import com.brineren.workflow.model.State;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action macro to trigger the pdf-generation process, it adds the pdf generation task to the queued job
 */
public class PdfExportMacro extends AbstractActionMacro {

    private static final Logger log = LoggerFactory.getLogger(PdfExportMacro.class);

    public static final String MACRO_NAME = "pdf-export";

    public static final String TEMPLATE_KEY = "template";

    private QueuedJobManager queuedJobManager;

    private PluginAccessor pluginAccessor;

    private DefaultPdfTemplateExportIntegrationService defaultPdfTemplateExportIntegrationService;

    private EventPublisher eventPublisher;

    private StateAccessor stateAccessor;

    @SuppressWarnings("unchecked")
    public String execute(Map macroParams, String body, RenderContext renderContext) throws MacroException {
        // Outside execute mode, as decided by inExecuteMode, the macro renders nothing and queues
        // nothing.
        if (!inExecuteMode(renderContext)) {
            return "";
        }

        // Throws MacroException when no page is found, before the state lookup, so the state
        // accessor never receives a null page.
        AbstractPage page = getPageFrom(renderContext);
        // The latest state is read up front only so it can be attached to any error event.
        final State pageState = stateAccessor.getLatestState(page);

        if (isPdfExportAvailable(page, renderContext)) {
            try {
                // Template problems only set a user message inside getTemplateId. Queuing still
                // goes ahead with the returned id, which stays null after an IOException.
                String templateId = getTemplateId(macroParams, renderContext, page);
                queuedJobManager.addToQueue(QueuedJobEntityAccessor.JobType.PDF_EXPORT_ACTION,
                        new PdfExportActionModel(page.getId(), AuthenticatedUserThreadLocal.getUsername(), templateId));
            } catch (Exception ex) {
                log.error("Error while adding pdf job to the queue", ex);
                logMessage(renderContext, "There has been an error adding the pdf generation action to the queue for page: " + page.getId());
                eventPublisher.publish(new PdfExportErrorEvent(this, page, pageState, ex));
            }
        } else {
            // When the plugin is missing or disabled, nothing is queued. The user gets the
            // localized not-found text, and the event carries that same text instead of an
            // exception.
            final String k15tNotFoundMessage = ConfluenceActionSupport.getTextStatic("com.brineren.macro.k15t.error.pdf-export-plugin-not-found");
            setUserMessage(renderContext, k15tNotFoundMessage);
            eventPublisher.publish(new PdfExportErrorEvent(this, page, pageState, k15tNotFoundMessage));
        }

        return "";
    }

    /**
     * A null page is reported to the user and published as an event with null page and state; the
     * macro is then aborted with MacroException.
     */
    private AbstractPage getPageFrom(RenderContext renderContext) throws MacroException {
        AbstractPage abstractPage = getAbstractPage(renderContext);
        if (abstractPage == null) {
            final String errorMsg = ConfluenceActionSupport.getTextStatic("com.brineren.macro.k15t.error.pdf-export-page-not-found");
            setUserMessage(renderContext, errorMsg);
            eventPublisher.publish(new PdfExportErrorEvent(this, null, null, errorMsg));
            throw new MacroException(
                    "Pdf-export action macro failed. The page associated to the macro could not be found in the context");
        }
        return abstractPage;
    }

    /**
     * The export counts as available only when the lookup by key returns a plugin whose state
     * equals ENABLED. An absent plugin and a disabled one are both treated as unavailable.
     */
    private boolean isPdfExportAvailable(AbstractPage page, RenderContext renderContext) {
        final Plugin k15tPlugin = pluginAccessor.getPlugin(TrackedPluginsEnum.SCROLL_PDF.getKey());
        return k15tPlugin != null && k15tPlugin.getPluginState().equals(PluginState.ENABLED);
    }

    /**
     * Resolves the template name the user typed against the page's space key. An IOException
     * leaves the id null and sets a user message naming the page id. The availability check still
     * runs afterwards and may set its own not-found message naming the typed template.
     */
    private String getTemplateId(Map macroParams, RenderContext renderContext, AbstractPage page) {

        String templateId = null;
        final String userTypedTemplate = (String) macroParams.get(TEMPLATE_KEY);

        try {
            templateId = defaultPdfTemplateExportIntegrationService.getTemplateId(userTypedTemplate, page.getSpaceKey());
        } catch (IOException e) {
            log.error("Error while retrieving template id for: {}. Error message: {}", userTypedTemplate, e.getMessage());
            setUserMessage(renderContext, ConfluenceActionSupport.getTextStatic("com.brineren.macro.k15t.error.pdf-export-template-not-retrieved",
                    new String[]{String.valueOf(page.getId())}));
        }

        if (!isTemplateAvailable(templateId, userTypedTemplate)) {
            setUserMessage(renderContext, ConfluenceActionSupport.getTextStatic("com.brineren.macro.k15t.error.pdf-export-template-not-found",
                    new String[]{userTypedTemplate}));
        }

        return templateId;
    }

    /**
     * Leaves the decision to PdfTemplateExportIntegrationModel, built from the same two values it
     * is then asked about.
     */
    private boolean isTemplateAvailable(String templateId, String userTypedTemplate) {
        final PdfTemplateExportIntegrationModel pdfTemplateExportIntegrationModel = new PdfTemplateExportIntegrationModel(templateId, userTypedTemplate);
        return pdfTemplateExportIntegrationModel.isTemplateAvailable(templateId, userTypedTemplate);
    }

    /**
     * Unlike the inherited logMessage, this stores the text under LOG_KEY directly, without
     * escaping it or appending to earlier entries.
     */
    private void logMessage(RenderContext renderContext, String message) {
        renderContext.addParam(AbstractActionMacro.LOG_KEY, message);
    }

    /**
     * The message is escaped with javaScriptBlock before being stored under USER_MESSAGE_KEY.
     */
    private void setUserMessage(RenderContext renderContext, String message) {
        renderContext.addParam(AbstractActionMacro.USER_MESSAGE_KEY, RenderUtils.javaScriptBlock(message));
    }

    public void setQueuedJobManager(QueuedJobManager queuedJobManager) {
        this.queuedJobManager = queuedJobManager;
    }

    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public void setDefaultPdfTemplateExportIntegrationService(
            DefaultPdfTemplateExportIntegrationService defaultPdfTemplateExportIntegrationService) {
        this.defaultPdfTemplateExportIntegrationService = defaultPdfTemplateExportIntegrationService;
    }

    public void setEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void setStateAccessor(final StateAccessor stateAccessor) {
        this.stateAccessor = stateAccessor;
    }

    @Override
    protected String getName() {
        return MACRO_NAME;
    }
}
