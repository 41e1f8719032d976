// Stand-in for Confluence's REST ExpansionsParser: a comma-separated expand parameter as expansions.
package com.atlassian.confluence.rest.api.model;

import com.atlassian.confluence.api.model.Expansion;

import java.util.Arrays;

public class ExpansionsParser
{
    public static Expansion[] parse(String expand)
    {
        return Arrays.stream(expand == null ? new String[0] : expand.split(",")).map(String::trim)
                .filter(name -> !name.isEmpty()).map(Expansion::new).toArray(Expansion[]::new);
    }
}
