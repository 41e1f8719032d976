package com.brineren.confluence.workflow.accesor.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A page or blog post with workflow history.
 */
@Data
@AllArgsConstructor
public class PageActivityRecord {
    private Long pageId;
}
