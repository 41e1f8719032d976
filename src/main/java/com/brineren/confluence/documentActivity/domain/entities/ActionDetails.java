package com.brineren.confluence.documentActivity.domain.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The details of an action, in the order they were added. A type is looked up by its first detail.
 */
public class ActionDetails extends ArrayList<ActionDetail> {

    /** Adds a text detail; a null value is kept, so the detail is still found by its type. */
    public void addDetail(ActionDetail.Type type, String value) {
        add(new ActionDetail(type, value, new ArrayList<>()));
    }

    public void addDetail(ActionDetail.Type type, List<Actor> participants) {
        add(new ActionDetail(type, null, new ArrayList<>(participants)));
    }

    /** The first detail of the type, or null when there is none. */
    public ActionDetail getDetail(ActionDetail.Type type) {
        return stream().filter(detail -> detail.getType() == type).findFirst().orElse(null);
    }

    /** The value of the first detail of the type, or null. */
    public String getDetailValue(ActionDetail.Type type) {
        ActionDetail detail = getDetail(type);
        return detail == null ? null : detail.getValue();
    }

    /** The participants of the first detail of the type; empty when there is none. */
    public List<Actor> getDetailParticipants(ActionDetail.Type type) {
        ActionDetail detail = getDetail(type);
        return detail == null ? Collections.emptyList() : detail.getParticipants();
    }
}
