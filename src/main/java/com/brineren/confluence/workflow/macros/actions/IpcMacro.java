package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Collections;

/**
 * An action macro that also answers ipc requests: renderings that carry the "ipc" parameter, asked for outside a
 * workflow action (by another plug-in, or through the host's render endpoint).
 */
public abstract class IpcMacro extends AbstractActionMacro {

    /**
     * The macro runs only in a workflow action or an ipc request. A request that brings no value store gets one of
     * the page it renders.
     */
    protected void checkRunMode(RenderContext renderContext) throws MacroException {
        if (!inExecuteMode(renderContext)) {
            throw new MacroException(getName() + " runs only in a workflow action or an ipc request");
        }
        AbstractPage page = getAbstractPage(renderContext);
        if (renderContext.getParam("valueStore") == null && page != null) {
            renderContext.addParam("valueStore", valueStoreManager.getValueStore(page, null, Collections.emptyMap()));
        }
    }
}
