package com.brineren.confluence.documentActivity.domain.entities;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A user taking part in an action: the user's key (the id the cloud user mappings know) and username. An unknown user
 * is the anonymous actor, {@link #ANONYMOUS} for both.
 */
@Data
@AllArgsConstructor
public class Actor {
    public static final String ANONYMOUS = "com.brineren.anonymous";

    private String id;
    private String name;
}
