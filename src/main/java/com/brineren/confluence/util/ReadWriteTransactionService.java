/*
 * Runs a Supplier inside a transaction of the requested mode. If the current thread already has an
 * actual transaction in that same mode, the callback runs directly in it. Otherwise, including
 * when no transaction is active, a new transaction is started through the host accessor with
 * REQUIRES_NEW, which suspends any outer transaction. Exceptions from the callback propagate to
 * the caller.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class ReadWriteTransactionService {

    private static final Logger log = LoggerFactory.getLogger(ReadWriteTransactionService.class);
    TransactionalHostContextAccessor transactionalHostContextAccessor;

    public ReadWriteTransactionService(TransactionalHostContextAccessor transactionalHostContextAccessor) {
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
    }

    /**
     * The existing transaction is reused only if it is real and writable. Called inside a
     * read-only transaction, the callback runs in a separate read-write transaction, which commits
     * or rolls back on its own, apart from the outer one.
     */
    public <T> T executeInReadWriteTransaction(Supplier<T> callback) {
        if (TransactionSynchronizationManager.isActualTransactionActive() &&
                !TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            log.debug("Detected existing read-write transaction");
            return callback.get();
        }
        log.debug("Running within a readonly transaction, propagating new read/write transaction");
        return wrapInTransaction(callback);
    }

    /**
     * This mirrors the read-write method: the callback reuses an active transaction only when it
     * is read-only. Called from inside a read-write transaction, it opens a new read-only
     * transaction instead.
     */
    public <T> T executeInReadOnlyTransaction(Supplier<T> callback) {
        if (TransactionSynchronizationManager.isActualTransactionActive() &&
                TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            log.debug("Detected existing read-write transaction");
            return callback.get();
        }
        log.debug("Running within a readonly transaction, propagating new read/write transaction");
        return wrapInTransactionReadOnly(callback);
    }


    private <T> T wrapInTransaction(Supplier<T> callback) {
        // callback::get adapts the Supplier to the accessor's callback type, and the callback's
        // return value is passed straight back.
        return transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW,
                TransactionalHostContextAccessor.Permission.READ_WRITE, callback::get);
    }

    private <T> T wrapInTransactionReadOnly(Supplier<T> callback) {
        return transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW,
                TransactionalHostContextAccessor.Permission.READ_ONLY, callback::get);
    }
}
