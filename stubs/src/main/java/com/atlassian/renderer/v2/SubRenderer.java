// Stand-in for the Atlassian renderer's SubRenderer: renders wiki text inside a macro.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;

public interface SubRenderer
{
    String renderAsText(String wiki, RenderContext renderContext);
}
