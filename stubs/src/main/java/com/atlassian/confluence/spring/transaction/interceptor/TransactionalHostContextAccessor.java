// Stand-in for Confluence's TransactionalHostContextAccessor: runs a callback in a Spring transaction on the stand-in store.
package com.atlassian.confluence.spring.transaction.interceptor;

import java.util.concurrent.Callable;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

public class TransactionalHostContextAccessor
{
    public enum Propagation { REQUIRES_NEW }

    public enum Permission { READ_ONLY, READ_WRITE }

    private final PlatformTransactionManager transactionManager;

    public TransactionalHostContextAccessor(PlatformTransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
    }

    public <T> T doInTransaction(Propagation propagation, Permission permission, Callable<T> callback)
    {
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        // The propagation argument is ignored, so every call starts a new transaction, whereas
        // Confluence applies the propagation passed in.
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        template.setReadOnly(permission == Permission.READ_ONLY);
        return template.execute(status -> {
            try
            {
                return callback.call();
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
    }
}
