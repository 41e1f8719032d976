package com.brineren.confluence.readack.model;

/**
 * Where reading confirmations stand.
 */
public final class ReadAckStatusType
{
    private ReadAckStatusType()
    {
    }

    /** A page's confirmations: some readers still have to confirm, or all have. */
    public enum PageStatusType
    {
        PENDING, COMPLETED
    }
}
