// Stand-in for the Atlassian renderer's RenderMode: the set of renderings allowed, as bit flags.
package com.atlassian.renderer.v2;

public class RenderMode
{
    public static final long ALL = ~0L;
    /** Wrapping the first paragraph of the text in its own paragraph element. */
    public static final long F_FIRST_PARA = 1L << 6;

    private final long flags;

    private RenderMode(long flags)
    {
        this.flags = flags;
    }

    /** Every rendering except the given ones. */
    public static RenderMode suppress(long flags)
    {
        return new RenderMode(ALL & ~flags);
    }

    public boolean allows(long flag)
    {
        return (flags & flag) == flag;
    }

    /** No rendering: the text is taken as it is (e.g. a macro body its macro reads itself). */
    public static final RenderMode NO_RENDER = new RenderMode(0L);
}
