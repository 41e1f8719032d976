/*
 * Runs workflow trigger actions on Confluence pages, either straight away or by handing them to a
 * job queue. doAction first asks the loop watchdog about the current user and page and throws if
 * the threshold is passed. Otherwise executeAction splits the action text at add-restriction
 * macros and renders each piece as wiki markup through one shared RenderContext. It stops at the
 * first piece that leaves an error, posts any user message to the page and publishes a follow-up
 * event. The queue methods only package the action, page id, username and property maps into a job
 * model. Spring must call setApplicationContext before afterPropertiesSet, and doAction and both
 * queueAction methods need the fields that afterPropertiesSet fills.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.messaging.Message;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;
import com.brineren.confluence.workflow.tasks.model.WorkflowActionModel;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DefaultWorkflowActionManager implements WorkflowActionManager, InitializingBean, ApplicationContextAware
{
    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowActionManager.class);

    /**
     * Kept only so afterPropertiesSet can look up the queue bean by name.
     */
    private ApplicationContext applicationContext;
    private final WikiStyleRenderer wikiStyleRenderer;
    private final PageMessageManager pageMessageManager;
    private final EventPublisher eventPublisher;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    /**
     * Neither this nor queuedJobManager is injected; both stay null until afterPropertiesSet runs.
     */
    private InfiniteLoopWatchdog infiniteLoopWatchdog;
    private QueuedJobManager queuedJobManager;

    /**
     * Macro openings at which executeAction cuts an action into separately rendered pieces; each
     * call copies this array into a fresh list, because splitActionMacros removes entries from the
     * list it is given.
     */
    public static final String[] ACTIONS_TO_SPLIT = {"{add-restriction"};

    public DefaultWorkflowActionManager(final WikiStyleRenderer wikiStyleRenderer,
                                        final PageMessageManager pageMessageManager,
                                        final EventPublisher eventPublisher,
                                        final WorkflowConfigurationManager workflowConfigurationManager)
    {
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.pageMessageManager = pageMessageManager;
        this.eventPublisher = eventPublisher;
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        this.infiniteLoopWatchdog = new InfiniteLoopWatchdog(workflowConfigurationManager);

        // Fetched by bean name rather than taken as a constructor argument; this needs
        // applicationContext already set, which Spring does before calling afterPropertiesSet.
        this.queuedJobManager = applicationContext.getBean("queuedJobManager", QueuedJobManager.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
    }

    @Override
    public void executeAction(ValueStore valueStore, String action, String newEventName, RenderContext renderContext)
    {
        if (log.isDebugEnabled())
            log.debug(valueStore.getPage() + " action " + action.trim().replace("\n", " "));

        // Every piece below is rendered with this same context, so these params, and any params a
        // piece sets, carry over to the later pieces.
        renderContext.addParam("com.brineren.execute", "yes");
        renderContext.addParam("valueStore", valueStore);

        List<String> splitActions = Lists.newLinkedList();
        // For "{set-state:A}{add-restriction:x}{add-restriction:y}" this yields three pieces:
        // "{set-state:A}", "{add-restriction:x}" and "{add-restriction:y}". An empty action yields
        // no pieces, so nothing is rendered and any event goes out with success true and a null
        // message.
        splitActionMacros(action, Lists.newArrayList(ACTIONS_TO_SPLIT), splitActions);

        boolean success = true;
        String message = null;
        for (String splitAction : splitActions)
        {
            // Each piece is wrapped by RenderUtils.javaScriptBlock before rendering; when no error
            // occurs, message ends up holding the output of the last piece only.
            message = wikiStyleRenderer.convertWikiToXHtml(renderContext, RenderUtils.javaScriptBlock(splitAction));

            // The first piece whose rendering leaves a non-empty com.brineren.log param stops
            // the loop. Later pieces are not rendered, and the error text replaces the rendered
            // output as the event message.
            String errorMessages = (String) renderContext.getParam("com.brineren.log");

            if (!TextUtils.stringSet(errorMessages))
                continue;

            log.error("Error Processing Workflow Trigger action page: " + valueStore.getPage() + "   trigger action: " + action + "   Error Message: " + errorMessages);
            valueStore.setErrorMessage(errorMessages);
            message = errorMessages;
            success = false;
            break;
        }

        // Read after the loop ends, whether it ran through or broke on an error, so a user message
        // set by any rendered piece is posted as a warning-style page message for the current
        // user.
        String userMessage = (String) renderContext.getParam("com.brineren.user.message");

        if (TextUtils.stringSet(userMessage))
            pageMessageManager.setMessage(valueStore.getPage(), null, AuthenticatedUserThreadLocal.get(), userMessage, Message.MacroParamStyle.WARNING.toString(), 0L);

        // With a null event name nothing is published, and the outcome is kept only in the log
        // and, on error, in the value store.
        if (newEventName != null)
        {
            eventPublisher.publish(new WorkflowCustomEvent(this, valueStore.getPage(), newEventName, success, message));
        }
    }

    // Splits the actions at each splitter in turn; the piece before the first splitter is split further.
    @Deprecated
    protected void splitActionMacros(String actions, List<String> splitters, List<String> actionsList)
    {
        // remove(0) changes the caller's list, so each splitter is applied once as the recursion
        // goes deeper, and the list is used up afterwards.
        if (splitters.isEmpty())
            actionsList.add(actions);
        else
        {
            String splitter = splitters.remove(0);
            // Only a leading piece that no splitter opened goes on without the splitter before it.
            boolean leading = !actions.startsWith(splitter);
            // omitEmptyStrings drops the empty piece before a leading splitter and between
            // back-to-back splitters, e.g. "{add-restriction:x}" splits to ":x}" alone, which is
            // then re-prefixed to "{add-restriction:x}".
            for (String splitAction : Splitter.on(splitter).omitEmptyStrings().split(actions))
            {
                if (leading)
                    splitActionMacros(splitAction, splitters, actionsList);
                else
                    actionsList.add(splitter + splitAction);
                leading = false;
            }
        }
    }

    @Override
    public void doAction(Workflow workflow, ValueStore valueStore, Trigger trigger) throws WorkflowException
    {
        String macroName = "code";

        RenderContext renderContext = valueStore.getPage().toPageContext();

        // This only queries the watchdog; the action is stopped by throwing below, with the
        // trimmed action wrapped in {code} macro markup inside the message.
        if (disableWorkflowIfExceededThreshold(valueStore.getPage()))
        {
            String unrenderedMessage = "Disabling workflow: "
                    + " detected a loop while processing the following action on page [" + valueStore.getPage().getTitle() + "]:\n"
                    + "{" + macroName + "}" + trigger.getTrimmedAction(valueStore.getEvent()) + "{" + macroName + "}";
            throw new WorkflowException(unrenderedMessage);
        }

        // The action is trimmed for the current event here, whereas queueAction sends
        // trigger.getAction(null) as is.
        executeAction(valueStore, trigger.getTrimmedAction(valueStore.getEvent()), trigger.getNewEvent(), renderContext);
    }

    @Override
    public void queueAction(Workflow workflow, ValueStore valueStore, Trigger trigger)
    {
        if (log.isDebugEnabled())
            log.debug(valueStore.getPage() + " action " + trigger.getAction(null).trim().replaceAll("\n", " "));

        // The job carries the page id, the current username and both property maps rather than the
        // page or value store objects.
        queueTask(trigger.getAction(null), trigger.getNewEvent(), valueStore.getPage().getId(),
                AuthenticatedUserThreadLocal.getUsername(),
                valueStore.getPropertiesMap(),
                workflow.getProperties());
    }

    private void queueTask(String action, String newEventName, long pageId, String userName, Map valueStoreProperties, Map workflowProperties)
    {
        queuedJobManager.addToQueue(QueuedJobEntityAccessor.JobType.WORKFLOW_ACTION,
                new WorkflowActionModel(
                        pageId,
                        action,
                        userName,
                        newEventName,
                        workflowProperties,
                        valueStoreProperties));
    }

    /**
     * Queue a workflow action for the given page, without workflow or value store properties.
     */
    @Override
    public void queueAction(AbstractPage page, String action)
    {
        queueTask(action, null, page.getId(), AuthenticatedUserThreadLocal.getUsername(),
                Collections.emptyMap(), Collections.emptyMap());
    }

    /**
     * A convenience method for checking if the infinite loop watchdog has exceeded the configured threshold
     * for the current user and the given page.
     *
     * @return true if the loop watchdog has exceeded the configured threshold
     */
    public boolean disableWorkflowIfExceededThreshold(final AbstractPage updatedPage)
    {
        // Passes the current user's name and the page id in string form; the threshold comes from
        // the configuration manager handed to the watchdog in afterPropertiesSet.
        return infiniteLoopWatchdog.hasExceededThreshold(AuthenticatedUserThreadLocal.getUsername(),
                updatedPage.getIdAsString());
    }
}
