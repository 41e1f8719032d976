package com.brineren.confluence.tasks.model;

import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.TaskCompletion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * A task (or a question) created on a page while it was in a state: its name, who created it and when, its assignment
 * and due date history, and its completion once done.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@Data
@NoArgsConstructor
public class PageTask implements Activity {
    private String name;
    private TaskType type = TaskType.TASK;
    private String performer;
    private Date date;
    private String comment;
    private List<Assignment> assignees = new ArrayList<>();
    private List<DueDateRecord> dueDateHistory = new ArrayList<>();
    private TaskCompletion completion;

    public PageTask(String name, TaskType type, String performer, Date date) {
        this.name = name;
        this.type = type;
        this.performer = performer;
        this.date = date;
    }

    /** The latest due date record of the task (its due date, or its removal), or null when it never had one. */
    public DueDateRecord getCurrentDueDate() {
        return dueDateHistory.isEmpty() ? null : dueDateHistory.get(dueDateHistory.size() - 1);
    }

    @Override
    public String getActivityKey() {
        return "task";
    }

    public enum TaskType {
        TASK, QUESTION;

        public boolean isQuestion() {
            return this == QUESTION;
        }
    }
}
