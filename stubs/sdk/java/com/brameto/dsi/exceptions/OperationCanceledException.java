/* Stand-in for the host framework: the error thrown when an operation was cancelled. */
package com.brameto.dsi.exceptions;

import com.brameto.support.exceptions.ErrorException;

/** Thrown when an operation was cancelled; the message key is the class name. */
public class OperationCanceledException extends ErrorException
{
    /** Creates the error with the given text. */
    public OperationCanceledException(String message)
    {
        super("OperationCanceledException", message, null);
    }
}
