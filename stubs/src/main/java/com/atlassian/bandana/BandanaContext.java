// Stand-in for Confluence's Bandana API: a scope of settings, named by its context key.
package com.atlassian.bandana;

public interface BandanaContext
{
    String getContextKey();
}
