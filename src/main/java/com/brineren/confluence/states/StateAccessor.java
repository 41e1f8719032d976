package com.brineren.confluence.states;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.readack.service.ReadAckSearchService;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflowreports.model.ReadAckActivity;
import com.brineren.workflow.model.State;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Reads and writes a page's workflow history. The history is kept on the current page as the text content property
 * {@value #HISTORY_KEY}: a JSON array of its states, oldest first. The name of the latest state is kept beside it as
 * the string content property {@value #CURRENT_STATE_KEY}, which the plug-in's queries read. Dates are written as
 * ISO 8601 texts (e.g. "2026-03-10T09:00:00.000+0000"); empty values are left out.
 */
public class StateAccessor {
    public static final String HISTORY_KEY = "com.brineren.states";
    public static final String CURRENT_STATE_KEY = "metadata.awpState";

    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS, false)
            .setSerializationInclusion(JsonSerialize.Inclusion.NON_EMPTY);

    private final ContentPropertyManager contentPropertyManager;

    public StateAccessor(ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }

    /**
     * The states of the page's history, oldest first, each knowing its page; empty when the page has no history. An old
     * version of a page gives the history of its current page.
     */
    public List<PageState> getStates(AbstractPage page) {
        String json = contentPropertyManager.getTextProperty(current(page), HISTORY_KEY);
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            List<PageState> states = new ArrayList<>(Arrays.asList(JSON.readValue(json, PageState[].class)));
            states.forEach(state -> state.setPage(page));
            return states;
        } catch (IOException e) {
            throw new IllegalStateException("The workflow history of page " + page.getId() + " cannot be read", e);
        }
    }

    /**
     * The read confirmations of the page, as kept beside its history in the text content property
     * {@value ReadAckSearchService#READ_ACK_KEY}: a JSON array of {"username", "version", "date"}; empty when it has none.
     */
    public List<ReadAckActivity> getReadAcks(AbstractPage page) {
        String json = contentPropertyManager.getTextProperty(current(page), ReadAckSearchService.READ_ACK_KEY);
        List<ReadAckActivity> readAcks = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return readAcks;
        }
        try {
            for (JsonNode confirmation : JSON.readTree(json)) {
                readAcks.add(new ReadAckActivity(confirmation.path("username").getTextValue(),
                        JSON.readValue(confirmation.path("date"), Date.class), confirmation.path("version").getIntValue()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("The read confirmations of page " + page.getId() + " cannot be read", e);
        }
        return readAcks;
    }

    /** The state the page is in: the latest of its history, or null when it has none. */
    public PageState getLatestPageState(AbstractPage page) {
        List<PageState> states = getStates(page);
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    /** The workflow state the page is in (by its name), or null when it has no history. */
    public State getLatestState(AbstractPage page) {
        PageState latest = getLatestPageState(page);
        if (latest == null) {
            return null;
        }
        State state = new State();
        state.setName(latest.getName());
        return state;
    }

    /** Stores the page's history and its current state's name; an empty history removes both. */
    public void saveStates(AbstractPage page, List<PageState> states) {
        ContentEntityObject content = current(page);
        if (states.isEmpty()) {
            contentPropertyManager.removeProperty(content, HISTORY_KEY);
            contentPropertyManager.removeProperty(content, CURRENT_STATE_KEY);
            return;
        }
        try {
            contentPropertyManager.setTextProperty(content, HISTORY_KEY, JSON.writeValueAsString(states));
        } catch (IOException e) {
            throw new IllegalStateException("The workflow history of page " + page.getId() + " cannot be written", e);
        }
        contentPropertyManager.setStringProperty(content, CURRENT_STATE_KEY, states.get(states.size() - 1).getName());
    }

    /** Adds the state to the end of the page's history: the page is now in it. */
    public void addState(AbstractPage page, PageState state) {
        List<PageState> states = getStates(page);
        states.add(state);
        saveStates(page, states);
        state.setPage(page);
    }

    private static ContentEntityObject current(AbstractPage page) {
        return page.getLatestVersion();
    }
}
