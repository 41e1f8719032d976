// Stand-in for the Atlassian renderer's RenderMode: the rendering steps that are on, as bit flags.
package com.atlassian.renderer.v2;

public class RenderMode
{
    /** Wrapping the first paragraph of the text in its own paragraph element. */
    public static final long F_FIRST_PARA = 1L << 6;

    private final long flags;

    private RenderMode(long flags)
    {
        this.flags = flags;
    }

    /** Every step except the given ones. */
    public static RenderMode suppress(long flags)
    {
        return new RenderMode(~flags);
    }
}
