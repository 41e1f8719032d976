/*
 * Declares four lookups that each take a list of space keys and return
 * ContentRestrictionWorkflowRecord lists; the implementation below answers each with one fixed
 * query.
 */
package com.brineren.confluence.workflow.accesor;

import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.util.List;

public interface ContentRestrictionWorkflowRecordAccessor {
	List<ContentRestrictionWorkflowRecord> findAllContentRestrictionSpaceWorkflows(List<String> spaceKeys);
	List<ContentRestrictionWorkflowRecord> findAllContentRestrictionWorkflows(List<String> spaceKeys);
	List<ContentRestrictionWorkflowRecord> findAllContentInheritedRestrictionSpaceWorkflows(List<String> spaceKeys);
	List<ContentRestrictionWorkflowRecord> findAllContentInheritedRestrictionWorkflows(List<String> spaceKeys);
}
