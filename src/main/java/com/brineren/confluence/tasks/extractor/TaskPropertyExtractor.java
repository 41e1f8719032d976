/*
 * Builds the JSON text by walking the states of the page's history in the order StateAccessor
 * returns them and flattening each state's tasks into one list, so a task's position follows its
 * state. Each task becomes an insertion-ordered map, written through a shared mapper that writes
 * dates as text rather than epoch numbers. A second method gives the version number of this task
 * model as a small JSON object.
 */
package com.brineren.confluence.tasks.extractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * The page tasks of a page's workflow history as a JSON content property: {"tasks": [...]}, each with its name, type,
 * the state it was created in, its current assignee and due date, and whether and by whom it was completed.
 */
public class TaskPropertyExtractor {
    public static final int TASK_MODEL_VERSION = 1;

    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS, false);

    private final StateAccessor stateAccessor;

    public TaskPropertyExtractor(StateAccessor stateAccessor) {
        this.stateAccessor = stateAccessor;
    }

    public String getJsonOf(AbstractPage page) {
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (PageState state : stateAccessor.getStates(page)) {
            for (PageTask task : state.getTasks()) {
                // LinkedHashMap keeps the keys in the order they are put, so every entry's JSON
                // fields come out in the same order.
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", task.getName());
                entry.put("type", task.getType());
                entry.put("state", state.getName());
                // Only the latest assignment counts; an assignment that unassigned the task
                // carries an empty assignee, which is written as it is.
                entry.put("assignee", task.getAssignees().isEmpty() ? null : task.getAssignees().get(task.getAssignees().size() - 1).getAssignee());
                // A latest record that removed the due date holds null, so a removed due date and
                // one never set both write null.
                entry.put("dueDate", task.getCurrentDueDate() == null ? null : task.getCurrentDueDate().getDueDate());
                entry.put("completed", task.getCompletion() != null);
                entry.put("completedBy", task.getCompletion() == null ? null : task.getCompletion().getPerformer());
                tasks.add(entry);
            }
        }
        try {
            // A page with no states or no tasks writes {"tasks":[]}.
            return JSON.writeValueAsString(Map.of("tasks", tasks));
        } catch (IOException e) {
            throw new IllegalStateException("The tasks of " + page + " cannot be written as JSON", e);
        }
    }

    public String getCurrentTaskModelVersionJson() {
        return "{\"version\":" + TASK_MODEL_VERSION + "}";
    }
}
