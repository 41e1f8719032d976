// Stand-in for the Atlassian renderer's BaseMacro: a wiki macro that the renderer runs with its parameters, body and render context.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;

import java.util.Map;

public abstract class BaseMacro
{
    /**
     * The macro's output. Parameters are named by their keys; those written without a key by their position ("0",
     * "1", ...). The body is null for a macro without one.
     */
    public abstract String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;

    /** Whether the macro is written {name:params}body{name} rather than {name:params} alone. */
    public abstract boolean hasBody();

    public boolean isInline()
    {
        return false;
    }
}
