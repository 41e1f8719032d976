/*
 * Base for workflow action macros. It pulls the per-render ValueStore out of the RenderContext,
 * decides whether a render should actually carry out actions, and turns failures into output the
 * user can see. Errors build up as wiki text under LOG_KEY in the render context, and workflow or
 * argument errors are also posted as a page message through the injected PageMessageManager.
 * Subclasses supply getName and depend on the setters being called to inject ValueStoreManager,
 * UsersListResolver and PageMessageManager before execution. getPagesFromParams turns the optional
 * page parameter into the list of pages an action targets.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.macros.templates.BaseMacro;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractActionMacro extends BaseMacro {
    
    private static final Logger log = LoggerFactory.getLogger(AbstractActionMacro.class);
    
    /**
     * Render-context key whose presence marks a workflow action run, as tested by
     * inWorkflowAction.
     */
    public final static String EXECUTE_KEY="com.brineren.execute";

    private static final String IPC="ipc";
    
    /**
     * Render-context key holding the wiki-markup log that logMessage builds up.
     */
    public final static String LOG_KEY="com.brineren.log";

    /**
     * Rendered markup that contains this attribute counts as failed rendering in hasError.
     */
    public final static String ERROR_SEGMENT = "class=\"error\"";
    
    /**
     * Render-context key under which subclasses leave an escaped message for the user.
     */
    public static final String USER_MESSAGE_KEY="com.brineren.user.message";

    protected static final String PAGE_PARAM = "page";

    /**
     * Special values of the page parameter, resolved in getPagesFromParams.
     */
    protected static final String PAGE_PARAM_PARENT = "@parent";
    protected static final String PAGE_PARAM_CHILDREN = "@children";

    protected ValueStoreManager valueStoreManager;

    protected PageMessageManager pageMessageManager;

    /**
     * Limits on the stack trace printed for unexpected exceptions, applied in
     * appendExceptionLines.
     */
    private static final int MAX_STACK_LINES = 20;

    private static final int MAX_PRECEDING_LINES = 3;
    
    protected abstract String getName();

    /**
     * Reads the store placed in the render context under "valueStore". A missing store becomes a
     * WorkflowException, so callers can report it like any other workflow error.
     */
    protected ValueStore getValueStore(RenderContext renderContext) throws WorkflowException {
        ValueStore valueStore = (ValueStore)renderContext.getParam("valueStore");
        if( valueStore == null ) {
            throw new WorkflowException("Value store not set");
        }
        return valueStore;
    }

    /**
     * Broader than inWorkflowAction: it is also true when the "ipc" parameter is present, so
     * macros answering those requests act too.
     */
    protected boolean inExecuteMode(RenderContext renderContext) {
        return inWorkflowAction(renderContext) || renderContext.getParam(IPC)!=null;
    }

    protected boolean inWorkflowAction(RenderContext renderContext) {
        return renderContext.getParam(EXECUTE_KEY)!=null;
    }

    /**
     * Appends rather than replaces, so several macros in one render share a single log. The
     * message is escaped with javaScriptBlock first. Example: with an existing log "X", type
     * "Error" and message "m", the stored value becomes "Xh4. Error\nm\n\n".
     */
    protected void logMessage(RenderContext renderContext, String type, String message) {
        message = RenderUtils.javaScriptBlock(message);
        StringBuilder sb = new StringBuilder();
        String log = (String)renderContext.getParam(LOG_KEY);
        if( log != null ) {
            sb.append(log);
        }
        sb.append("h4. ").append(type).append("\n");
        sb.append(message).append("\n\n");
        renderContext.addParam(LOG_KEY, sb.toString());
    }

    private void logMessage(RenderContext renderContext, WorkflowException exception ) {
        logMessage(renderContext, "Workflow error:", exception.getMessage());
    }
    
    /**
     * WorkflowException and IllegalArgumentException contribute only their message, both to the
     * log and as a page message. Any other exception contributes its class name, message and a
     * trimmed stack trace in a code block, with no page message. The heading shows the frame count
     * when there are at least MAX_STACK_LINES frames, e.g. "Exception ( 35 lines)".
     */
    protected void logMessage(RenderContext renderContext, Exception exception ) {
        if( log.isDebugEnabled()) {
            log.debug("Error", exception);
        }
        // common errors get no fancy output
        if( exception instanceof WorkflowException ) {
            logMessage(renderContext, (WorkflowException)exception);
            setPageMessage(renderContext, exception.getMessage());
        } else if(exception instanceof IllegalArgumentException) {
            logMessage(renderContext, "IllegalArgumentException:", exception.getMessage());
            setPageMessage(renderContext, exception.getMessage());
        } else {
            StringBuilder sb = new StringBuilder(exception.getClass().getName()+": "+exception.getMessage());
            StackTraceElement[] stacktrace = exception.getStackTrace();
            appendExceptionLines(stacktrace, sb);
            String message = "{code}\n"
                           + sb
                           + "\n{code}\n";
            logMessage(renderContext, "Exception "+(stacktrace.length>=MAX_STACK_LINES?"( "+stacktrace.length+" lines)":""), message);
        }
    }

    /**
     * Needs a PageContext because the message is attached to its entity, which is cast to
     * AbstractPage. Any other context only gets a line in the server log. The text is escaped,
     * wrapped in the approvalsworkflow.workflow.error message and posted with level "error".
     */
    private void setPageMessage(RenderContext renderContext, String message) {
        if( ! (renderContext instanceof PageContext)) {
            log.error("invalid render context "+renderContext+" when logging "+message);
            return;
        }

        message = ConfluenceActionSupport.getTextStatic("approvalsworkflow.workflow.error", new String[]{ RenderUtils.javaScriptBlock(message)});
        pageMessageManager.setMessage((AbstractPage) ((PageContext) renderContext).getEntity(), null, message, "error", 60L);
    }

    private void appendExceptionLines(StackTraceElement[] stacktrace, StringBuilder sb) {
        int lines=0, start=0;
        for( int i=0; i<stacktrace.length; ++i ) {
            StackTraceElement stackTraceElement = stacktrace[i];
            // Output starts MAX_PRECEDING_LINES frames before the first frame whose class name
            // contains "brineren", so the calling frames stay visible. A match at index 10
            // starts at 7, and a match at index 2 starts at 0. With no match, output starts at 0.
            if( stackTraceElement.getClassName().contains("brineren") ) {
                start = i>MAX_PRECEDING_LINES?i-MAX_PRECEDING_LINES:0;
                break;
            }
        }

        // lines and i advance together, so at most MAX_STACK_LINES frames are printed. With 50
        // frames and a match at index 10, frames 7 to 26 are shown.
        for( int i=start; i<stacktrace.length && lines < MAX_STACK_LINES; ++lines,++i ) {
            StackTraceElement element = stacktrace[i];
            sb.append("\n at ").append(element.toString());
        }
    }
    
    protected List<AbstractPage> getPagesFromParams(Map parameters, RenderContext renderContext) throws MacroException
    {
        List<AbstractPage> pages = new ArrayList<>();
        String pageParam = MapUtils.getString(parameters, PAGE_PARAM);
        if (TextUtils.stringSet(pageParam))
        {
            if (pageParam.equals(PAGE_PARAM_PARENT))
            {
                AbstractPage parentPage = getPage(renderContext).getParent();
                if (parentPage != null)
                    pages.add(parentPage);
            }
            else if (pageParam.equals(PAGE_PARAM_CHILDREN))
            {
                pages.addAll(getPage(renderContext).getChildren());
            }
        }
        else
        {
            pages.add(getAbstractPage(renderContext));
        }
        return pages;
    }

    @Override
    public boolean isInline() {
        return false;
    }

    public boolean hasBody() {
        return false;
    }
    
    /**
     * Plain substring test on rendered output. AbstractMessageMacro uses it to turn rendering
     * errors into a WorkflowException.
     */
    public static boolean hasError(String wiki) {
        return wiki.contains(ERROR_SEGMENT);
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }
    
    public void setValueStoreManager(ValueStoreManager valueStoreManager) {
        this.valueStoreManager = valueStoreManager;
    }
    
    protected UsersListResolver usersListResolver;

    public void setUsersListResolver(UsersListResolver usersListResolver){
        this.usersListResolver = usersListResolver;
    }

    public void setPageMessageManager(PageMessageManager pageMessageManager) {
        this.pageMessageManager = pageMessageManager;
    }
}
