/*
 * The whole audit log is one list stored under a single key. Adding a record reads that list, puts
 * the new record in front and writes the list back, so readers see the records newest first.
 * Filtering by space happens in memory after the list is read.
 */
package com.brineren.confluence.workflow.audit;

import com.atlassian.bandana.BandanaManager;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.workflow.audit.AuditRecord;
import com.brineren.workflow.audit.WorkflowAuditService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Keeps the audit records in Bandana, under the app's global context, newest first.
 */
public class DefaultWorkflowAuditService implements WorkflowAuditService
{
    private static final String RECORDS_KEY = "com.brineren.workflow.audit.records";

    private final BandanaManager bandanaManager;

    public DefaultWorkflowAuditService(BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
    }

    @Override
    public synchronized void addRecord(AuditRecord record)
    {
        // The new record goes in first and the stored ones follow it, which keeps the list newest
        // first. The synchronized method covers this read and write only within this instance.
        List<AuditRecord> records = new ArrayList<>();
        records.add(record);
        records.addAll(getRecords(null));
        bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, RECORDS_KEY, records);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AuditRecord> getRecords(String spaceKey)
    {
        Object stored = bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, RECORDS_KEY);
        // Nothing stored, or anything that is not a List, counts as no records.
        List<AuditRecord> records = stored instanceof List ? (List<AuditRecord>) stored : new ArrayList<>();
        // Null asks for every space. A record with no space key matches only here, because the
        // filter compares it with a non-null key.
        if (spaceKey == null)
        {
            return records;
        }
        return records.stream().filter(record -> Objects.equals(spaceKey, record.getSpaceKey())).collect(Collectors.toList());
    }
}
