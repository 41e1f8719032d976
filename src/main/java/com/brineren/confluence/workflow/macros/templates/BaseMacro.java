package com.brineren.confluence.workflow.macros.templates;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

/**
 * Base of the plug-in's wiki macros: the page the render context is for.
 */
public abstract class BaseMacro extends com.atlassian.renderer.v2.macro.BaseMacro {

    protected SubRenderer subRenderer;

    /** The page or blog post the render context is for, or null when it is for none. */
    protected AbstractPage getAbstractPage(RenderContext renderContext) {
        if (renderContext instanceof PageContext && ((PageContext) renderContext).getEntity() instanceof AbstractPage) {
            return (AbstractPage) ((PageContext) renderContext).getEntity();
        }
        return null;
    }

    /** The page the render context is for; a MacroException when it is for no page (or for a blog post). */
    protected Page getPage(RenderContext renderContext) throws MacroException {
        AbstractPage page = getAbstractPage(renderContext);
        if (!(page instanceof Page)) {
            throw new MacroException("This macro needs a page");
        }
        return (Page) page;
    }

    public void setSubRenderer(SubRenderer subRenderer) {
        this.subRenderer = subRenderer;
    }
}
