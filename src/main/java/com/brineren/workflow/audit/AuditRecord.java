package com.brineren.workflow.audit;

import java.util.Date;

/**
 * One entry of the workflow audit log: what happened (a type, with an i18n text under
 * "com.brineren.workflow.audit.type." + type), who did it (a user key), when, in which space (null for a global
 * change) and the details.
 */
public class AuditRecord
{
    private final String type;
    private final String userKey;
    private final Date date;
    private final String spaceKey;
    private final String details;

    public AuditRecord(String type, String userKey, Date date, String spaceKey, String details)
    {
        this.type = type;
        this.userKey = userKey;
        this.date = date;
        this.spaceKey = spaceKey;
        this.details = details;
    }

    public String getType()
    {
        return type;
    }

    public String getUserKey()
    {
        return userKey;
    }

    public Date getDate()
    {
        return date;
    }

    public String getSpaceKey()
    {
        return spaceKey;
    }

    public String getDetails()
    {
        return details;
    }
}
