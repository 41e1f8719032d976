package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the value store a workflow action runs with on a page.
 */
public class ValueStoreManager
{
    private final StateAccessor stateAccessor;

    public ValueStoreManager(StateAccessor stateAccessor)
    {
        this.stateAccessor = stateAccessor;
    }

    /**
     * The page's own values: "page" (its title), "state" (its current state, when it has one), "user" (the signed-in
     * user) and "event" (when given); then the given values (e.g. the workflow's parameters), which win.
     */
    public ValueStore getValueStore(AbstractPage page, String event, Map<String, String> properties)
    {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("page", page.getTitle());
        PageState state = stateAccessor.getLatestPageState(page);
        if (state != null)
            values.put("state", state.getName());
        if (AuthenticatedUserThreadLocal.getUsername() != null)
            values.put("user", AuthenticatedUserThreadLocal.getUsername());
        if (event != null)
            values.put("event", event);
        values.putAll(properties);
        return new ValueStore(page, event, values);
    }
}
