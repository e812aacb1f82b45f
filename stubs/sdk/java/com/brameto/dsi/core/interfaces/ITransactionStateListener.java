/* Stand-in for the host framework: told when a transaction starts or ends. */
package com.brameto.dsi.core.interfaces;

import com.brameto.support.exceptions.ErrorException;

/** Hears the transaction changes a connection reports. */
public interface ITransactionStateListener
{
    /** A transaction has started. */
    void notifyBeginTransaction() throws ErrorException;

    /** The transaction was committed. */
    void notifyCommit() throws ErrorException;

    /** The transaction was rolled back. */
    void notifyRollback() throws ErrorException;
}
