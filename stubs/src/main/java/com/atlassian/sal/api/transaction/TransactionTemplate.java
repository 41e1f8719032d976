// Stand-in for the Shared Access Layer's TransactionTemplate: runs a callback in a transaction of the stand-in store.
package com.atlassian.sal.api.transaction;

import java.util.function.Supplier;

import org.springframework.transaction.PlatformTransactionManager;

public class TransactionTemplate
{
    private final org.springframework.transaction.support.TransactionTemplate template;

    public TransactionTemplate(PlatformTransactionManager transactionManager)
    {
        this.template = new org.springframework.transaction.support.TransactionTemplate(transactionManager);
    }

    public <T> T execute(Supplier<T> callback)
    {
        return template.execute(status -> callback.get());
    }
}
