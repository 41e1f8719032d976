package com.brineren.workflow.audit;

import java.util.List;

/**
 * Keeps the workflow audit log.
 */
public interface WorkflowAuditService
{
    void addRecord(AuditRecord record);

    /**
     * @param spaceKey the space whose records are wanted, or null for every record
     * @return the records, newest first
     */
    List<AuditRecord> getRecords(String spaceKey);
}
