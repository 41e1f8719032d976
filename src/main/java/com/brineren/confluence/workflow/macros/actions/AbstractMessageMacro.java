/*
 * Base for action macros whose body becomes a message: the body has its value-store references
 * substituted and is then rendered to XHTML or to plain text. renderMessageBody is the checked
 * path and throws a WorkflowException when the output contains ERROR_SEGMENT, unless told to
 * ignore errors. renderMessageBodyAsText goes through the injected SubRenderer instead. Both
 * renderers must be injected through the setters before either path is used.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;

public abstract class AbstractMessageMacro extends AbstractActionMacro {
    
    private WikiStyleRenderer wikiStyleRenderer;
    private SubRenderer subRenderer;
    
    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * Escapes the body with javaScriptBlock, then lets the render context's value store substitute
     * its references.
     */
    public String replaceReferences(RenderContext renderContext, String body) {
        body = RenderUtils.javaScriptBlock(body);
        ValueStore valueStore = (ValueStore)renderContext.getParam("valueStore");
        return valueStore.replaceReferences(body);
    }
    
    public String renderMessageBody(RenderContext renderContext, RenderMode renderMode, String body)
            throws WorkflowException {
        return renderMessageBody(renderContext, renderMode, body, false);
    }
    
    /**
     * The render mode is pushed for the duration of the call and popped in finally, so the
     * context's mode stack is restored even when the error check throws. The thrown
     * WorkflowException carries the rendered XHTML as its message. With ignoreErrors set, that
     * XHTML is returned without the check.
     */
    public String renderMessageBody(RenderContext renderContext, RenderMode renderMode, String body, boolean ignoreErrors)
            throws WorkflowException {
        renderContext.pushRenderMode(renderMode);
        try {
            body = replaceReferences(renderContext, body);
            String wikiMessage = wikiStyleRenderer.convertWikiToXHtml(renderContext, body);
            if( !ignoreErrors && hasError(wikiMessage) ) {
                throw new WorkflowException(wikiMessage);
            }
            return wikiMessage;
        }
        finally {
            renderContext.popRenderMode();
        }
    }

    /**
     * No render-mode push and no error check happen here; the SubRenderer's output is returned as
     * is.
     */
    public String renderMessageBodyAsText(RenderContext renderContext, String body) 
        throws WorkflowException
    {
        body = replaceReferences(renderContext, body);
        return subRenderer.renderAsText(body, renderContext);
    }
    
    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    @Override
    public void setSubRenderer(SubRenderer subRenderer) {
        this.subRenderer = subRenderer;
    }

}
